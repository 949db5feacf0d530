package com.zalnoren.eclipse.mprm.internal.dependency;

import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.logic.BundlesList;
import com.zalnoren.eclipse.mprm.resolve.IResolveSolutionEntry;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

/**
 * Page used to select the best bundle dependency resolve solution. Actually the
 * solution entry from the analysis with the best ranking of dependency
 * resolution.
 */
public final class BundleDependenciesSelectionPage1 extends WizardPage implements
		IBundleDependenciesSelectionListener {

	/** Name of this page. */
	private final static String PAGE_NAME = "bundleDependenciesSelectionPage1"; //$NON-NLS-1$

	/** Title of the page. */
	private final static String TITLE = NLSMessages.BundleDependenciesSelectionPage1_Alternatives_Title;

	/** Viewer of the table containing the selectable bundle dependency entries. */
	private TableViewer tableViewer;

	/** All the selectable solution entries to be shown on the page. */
	private final IResolveSolutionEntry[] solutionEntries;

	/** Entry selected by the user on the page. */
	private IResolveSolutionEntry selectedEntry;
	
	/** Decorator coloring the background of table cells. */
	private IBundleDependenciesSelectionListener colorDecoratorListener;

	/**
	 * Creates a page with given solution entries to select from.
	 * 
	 * @param solutionEntries
	 *            solutions entries to be shown.
	 */
	public BundleDependenciesSelectionPage1(
			IResolveSolutionEntry[] solutionEntries) {
		// The array is kept as given and becomes the table input in createControl.
		super(PAGE_NAME);
		this.solutionEntries = solutionEntries;
	}

	/** 
	 * {@inheritDoc}
	 */
	public void createControl(Composite parent) {
		// Attaches the context help for this page to the parent composite.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(
				parent,
				"com.zalnoren.tools.mprm.eclipse.bundles_dep1_wizard"); //$NON-NLS-1$

		BundlesList alternativeSolutionsList = new BundlesList(parent, TITLE,
				null);

		// No decorator, and true makes every row show its solution's icon instead of an entry
		// icon.
		IEntryIconProvider solutionIconProvider = new EntryIconProvider(null, true);

		tableViewer = alternativeSolutionsList.getBundlesTableViewer();
		
		// set the stateReason description and table listeners.
		IBundleDependenciesSelectionListener descriptionListener = new ResolveSolutionDescriptionListener(
				alternativeSolutionsList.getDescriptionText(),
				alternativeSolutionsList.getStateReasonsTable(),
				alternativeSolutionsList.getStateReasonsTableCaption(),
				ResolveSolutionDescriptionListener.TYPE_SOLUTION);

		// Kept in a field so that dispose can release what it allocates.
		colorDecoratorListener = new TableCellColorDecoratorListener(tableViewer.getTable());
		
		// This page is one of the selection listeners, so a pick in the table reaches
		// selectionOccurred and updates page completion.
		BundleDependenciesProvider dependenciesProvider = new BundleDependenciesProvider(
				new IBundleDependenciesSelectionListener[] {colorDecoratorListener, this, descriptionListener}, tableViewer,
				solutionIconProvider, false);
		tableViewer.setContentProvider(dependenciesProvider);
		tableViewer.setLabelProvider(dependenciesProvider);
		// Set before setInput so the first rendering of the rows is already sorted.
		tableViewer.setSorter(new ViewerSorter()); // sort entries alphabetically
		tableViewer.setInput(solutionEntries);
		
		// A WizardPage must hand its top control to setControl, or the wizard has nothing to show
		// for it.
		super.setControl(alternativeSolutionsList.getContainerComposite());
	}

	/** 
	 * {@inheritDoc}
	 */
	public void selectionClear() {
		// An incomplete page keeps Next disabled until an entry is picked again.
		setPageComplete(false);
		setMessage(NLSMessages.BundleDependenciesSelectionPage1_Select_Solution_Message);
	}

	/** 
	 * {@inheritDoc}
	 */
	public void selectionOccurred(Composite composite, Label label, IResolveSolutionEntry entry) {
		// selectionClear does not reset this field, so the last picked entry stays here after a
		// clear.
		selectedEntry = entry;

		// Only changes the state when needed, since setPageComplete also refreshes the wizard
		// buttons.
		if (!isPageComplete()) {
			setPageComplete(true);
		}
		// Removes the prompt that selectionClear set.
		setMessage(""); //$NON-NLS-1$
	}

	/** 
	 * Gets the selected solution entry by the user.
	 * 
	 * @return entry selected or <code>null</code> if none selected.
	 */
	public IResolveSolutionEntry getSelectedSolutionEntry() {
		// Null until the user has picked an entry.
		return selectedEntry;
	}

	/** 
	 * {@inheritDoc}
	 */
	public void dispose() {
		// Null when createControl never ran.
		if(colorDecoratorListener != null) {
			colorDecoratorListener.dispose();
		}
		super.dispose();
	}
}
