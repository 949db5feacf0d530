/*
 * Shows the entries of a resolve solution in a table and lets the user select among them. setData
 * wraps the solution in a BundleDependenciesResult and records the separateRoots flag.
 * createControl builds the table with a BundleDependenciesProvider as both content and label
 * provider, registering a cell-colour decorator and a description listener with it. Each time the
 * page is shown, loadData pushes the entries into the table, and getSelectedEntries reads the
 * selection back, dropping separator rows when roots are separated.
 */
package com.zalnoren.eclipse.mprm.wizard;

import com.zalnoren.eclipse.mprm.internal.Activator;
import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.internal.dependency.BundleDependenciesProvider;
import com.zalnoren.eclipse.mprm.internal.dependency.BundleDependenciesResult;
import com.zalnoren.eclipse.mprm.internal.dependency.EntryIconProvider;
import com.zalnoren.eclipse.mprm.internal.dependency.IBundleDependenciesSelectionListener;
import com.zalnoren.eclipse.mprm.internal.dependency.IEntryIconProvider;
import com.zalnoren.eclipse.mprm.internal.dependency.ResolveSolutionDescriptionListener;
import com.zalnoren.eclipse.mprm.internal.dependency.ResolveSolutionEntrySeparator;
import com.zalnoren.eclipse.mprm.internal.dependency.TableCellColorDecoratorListener;
import com.zalnoren.eclipse.mprm.internal.dependency.Utility;
import com.zalnoren.eclipse.mprm.internal.images.UIResources;
import com.zalnoren.eclipse.mprm.logic.BundlesList;
import com.zalnoren.eclipse.mprm.resolve.IResolveSolution;
import com.zalnoren.eclipse.mprm.resolve.IResolveSolutionEntry;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public final class DependenciesPage extends WizardPage {

	private static final String BUNDLES_TABLE_TITLE = NLSMessages.DependenciesPage_Bundles_Title;
	private static final String PAGE_ID = "dependenciesPage"; //$NON-NLS-1$

	/**
	 * Set by setData; while it is null, loadData shows the no-entries error.
	 */
	private BundleDependenciesResult bundleDependenciesResult;

	/**
	 * Created in initTable; getSelectedEntries treats null as controls not yet created.
	 */
	private BundleDependenciesProvider dependenciesProvider;

	private BundlesList bundlesList;

	private ResolveSolutionDescriptionListener descriptionListener;

	/**
	 * Copied in setData; tells getSelectedEntries to strip ResolveSolutionEntrySeparator rows.
	 */
	private boolean separateRoots;

	private IBundleDependenciesSelectionListener cellColorDecoratorListener;

	/**
	 *
	 * @param decorate
	 *            indicates whether title, message and image of the page
	 *            should be set
	 */
	public DependenciesPage(boolean decorate) {
		super(PAGE_ID);
		if (decorate) {
			decorate();
		}
	}

	/**
	 * Does not touch the table; the new entries appear only on the next setVisible(true).
	 */
	public void setData(IResolveSolution resolveSolution, boolean separateRoots) {
		bundleDependenciesResult = new BundleDependenciesResult(resolveSolution, separateRoots);
		this.separateRoots = separateRoots;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.WizardPage#setVisible(boolean)
	 */
	public void setVisible(boolean visible) {
		// Reloads on every show, so a setData call made while the page was hidden takes effect;
		// hiding leaves the table as it is.
		if (visible) {
			loadData();
		}
		super.setVisible(visible);
	}

	public void createControl(Composite composite) {
		// set help
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.zalnoren.tools.mprm.eclipse.depend_wizard"); //$NON-NLS-1$

		// Any failure while building the table is logged and shown as the page error message, and
		// setControl is then skipped.
		try {
			// create bundles table
			bundlesList = new BundlesList(composite, BUNDLES_TABLE_TITLE, null);

			initTable();
			// The list's container composite, not the passed composite, becomes the page control.
			super.setControl(bundlesList.getContainerComposite());
		} catch (Throwable t) {
			logError(NLSMessages.DependenciesPage_Bundles_Dependencies_Error, t);
		}
	}

	public void setWizard(IWizard newWizard) {
		// A later setWizard call leaves getWizard() unchanged even if the page is added to another
		// wizard.
		if (getWizard() != null) {
		    // keep the first assigned wizard
			return;
		}

        super.setWizard(newWizard);
	}

	public IResolveSolutionEntry[] getSelectedEntries() {
		if (dependenciesProvider == null) {
			// the page controls are not created
			return null;
		}

		List<IResolveSolutionEntry> selectedEntries = dependenciesProvider.getSelectedResolveSolutionEntries();
		// A null selection from the provider is passed through as null.
		if (selectedEntries == null) {
			return null;
		}

	    // Iterator.remove avoids the ConcurrentModificationException that removing inside a
	    // for-each loop would raise; it removes from the list object the provider returned.
	    if (separateRoots) {
	        // remove separators
	        Iterator<IResolveSolutionEntry> listIter = selectedEntries.iterator();
	        while (listIter.hasNext()) {
	            if (listIter.next() instanceof ResolveSolutionEntrySeparator) {
		                listIter.remove();
		            }
		    }
		}

	    // An exactly sized array is filled and returned by toArray; for example, three entries
	    // with one separator removed yield a two-element array.
	    IResolveSolutionEntry[] selectedEntriesArray = new IResolveSolutionEntry[selectedEntries.size()];
	    return selectedEntries.toArray(selectedEntriesArray);
	}

	public void dispose() {
	    // Both listeners are created only in initTable, so these checks cover a page whose
	    // controls were never built.
	    if (cellColorDecoratorListener != null) {
			cellColorDecoratorListener.dispose();
	    }

	    if (descriptionListener != null) {
			descriptionListener.dispose();
	    }

	    super.dispose();
	}

	private void initTable() {
	    TableViewer tableViewer = bundlesList.getBundlesTableViewer();

	    // Both listeners are handed to the provider as IBundleDependenciesSelectionListener
	    // instances; the page keeps them only to dispose them.
	    cellColorDecoratorListener = new TableCellColorDecoratorListener(tableViewer.getTable());

	    descriptionListener = new ResolveSolutionDescriptionListener(bundlesList.getDescriptionText(), bundlesList.getStateReasonsTable(), bundlesList.getStateReasonsTableCaption(), ResolveSolutionDescriptionListener.TYPE_ENTRY);

	    IEntryIconProvider entryIconProvider = new EntryIconProvider(null, false);
	    dependenciesProvider = new BundleDependenciesProvider(
	            new IBundleDependenciesSelectionListener[] {cellColorDecoratorListener, descriptionListener},
	            tableViewer, entryIconProvider, true);

	    // The same provider serves content and labels, so setInput in loadData goes through it.
	    tableViewer.setContentProvider(dependenciesProvider);
	    tableViewer.setLabelProvider(dependenciesProvider);
	}

	private void loadData() {
		IResolveSolutionEntry[] solutionEntries = null;
		if (bundleDependenciesResult != null) {
		    solutionEntries = bundleDependenciesResult.getSolutionEntries();
		    // A failed solution only adds a warning message; its entries are still loaded.
		    if (IResolveSolution.STATE_FAIL == bundleDependenciesResult.getResolveSolution().getState()) {
			    setMessage(NLSMessages.DependenciesPage_Bundle_Dependencies_Worning, IMessageProvider.WARNING);
			}
		}

		// Covers both a missing result and an empty entry array; the table input is not changed in
		// this case.
		if (Utility.isEmptyArray(solutionEntries)) {
			setErrorMessage(NLSMessages.DependenciesPage_No_Solution_Entries);
			return;
		}

		// Clears an error left by an earlier empty load.
		setErrorMessage(null);
		TableViewer tableViewer = bundlesList.getBundlesTableViewer();

		tableViewer.setInput(solutionEntries);
	}

	private void decorate() {
		setTitle(NLSMessages.DependenciesPage_Bundle_Dependencies_Title);
		setMessage(NLSMessages.DependenciesPage_Bundle_Detailed_Message);

		setImageDescriptor(UIResources.getImageDescriptor("com.zalnoren.tools.mprm.eclipse.plugins_wizard_icon")); //$NON-NLS-1$
	}

	private void logError(String message, Throwable t) {
	    // The user sees a pointer to the error log, while the throwable goes to the plugin log at
	    // ERROR severity.
	    setErrorMessage(NLS.bind(NLSMessages.DependenciesPage_See_Error_Log, message));
	    Activator.log(IStatus.ERROR, message, t);
	}
}
