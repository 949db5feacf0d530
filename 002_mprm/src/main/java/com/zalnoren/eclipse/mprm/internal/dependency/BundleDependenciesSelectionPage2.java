package com.zalnoren.eclipse.mprm.internal.dependency;

import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.internal.images.UIResources;
import com.zalnoren.eclipse.mprm.resolve.IResolveSolutionEntry;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;

/**
 * This page shows selected entries from the solutions entries to be analyzed
 * for changes when applied instead of bundle dependencies resolve. Shows the
 * entries to be removed from the original solution to obtain an alternative
 * solution and the entries to be added to the original solution.
 */
public final class BundleDependenciesSelectionPage2 extends WizardPage {

	/** Name of the page. */
	private final static String PAGE_NAME = "bundleDependenciesSelectionPage2"; //$NON-NLS-1$

	/** Sash form weights. */
	private final static int[] TABLES_WEIGHTS = new int[] { 50, 50 };

	/** Style of the table used in the wizard page to show selected entries. */
	private static final int TABLE_STYLE = SWT.BORDER | SWT.FULL_SELECTION
			| SWT.SINGLE;

	/** Title to be used for table with entries to be removed (are not selected). */
	private final static String TITLE_TABLE_REMOVE = NLSMessages.BundleDependenciesSelectionPage2_Remove_Bundle_Title;

	/** Title to be used for table with entries to be added (are selected). */
	private final static String TITLE_TABLE_ADD = NLSMessages.BundleDependenciesSelectionPage2_Add_Bundle_Title;

	/** Selected entries show in the add table. */
	private IResolveSolutionEntry[] entriesToAdd;

	/** Non-selected entries show in the remove table. */
	private IResolveSolutionEntry[] entriesToRemove;

	/** Viewer used for selected entries table. */
	private TableViewer tableViewerAdd;

	/** Viewer of not selected entries. */
	private TableViewer tableViewerRemove;

	/** Decorator coloring the background of table cells. */
	private IBundleDependenciesSelectionListener colorDecoratorListener;
	
	/**
	 * Creates wizard page for showing changes of the solution entry analyzed
	 * for changes in bundle dependencies. This page shows the entries to be
	 * removed from the original solution to obtain an alternative solution and
	 * the entries to be added to the original solution.
	 */
	protected BundleDependenciesSelectionPage2() {
		// The entry arrays stay null until the wizard calls the setters.
		super(PAGE_NAME);
	}

	/**
	 * {@inheritDoc}
	 */
	public void createControl(Composite parent) {
		// enable the help button for this wizard
		PlatformUI.getWorkbench().getHelpSystem().setHelp(
				parent,
				"com.zalnoren.tools.mprm.eclipse.bundles_dep2_wizard"); //$NON-NLS-1$

		// Horizontal sash, so the two tables are placed side by side, each as a child of the sash.
		SashForm tablesContainer = createSashForm(parent);

		// create the table with added entries
		IEntryIconProvider addDecoratorIconProvider = new EntryIconProvider(
				UIResources.getImage("com.zalnoren.tools.mprm.eclipse.decorator_add_icon"), false); //$NON-NLS-1$
		// Created first, so the added entries form the first sash child and the first weight
		// applies to it.
		tableViewerAdd = createTableViewer(tablesContainer, TITLE_TABLE_ADD,
				entriesToAdd,
				addDecoratorIconProvider);

		// create the table with removed entries
		IEntryIconProvider removeDecoratorIconProvider = new EntryIconProvider(
				UIResources.getImage("com.zalnoren.tools.mprm.eclipse.decorator_remove_icon"), false); //$NON-NLS-1$
		tableViewerRemove = createTableViewer(tablesContainer,
				TITLE_TABLE_REMOVE, entriesToRemove,
				removeDecoratorIconProvider);

		// balance the tables
		tablesContainer.setWeights(TABLES_WEIGHTS);

		// The sash is the page's top control.
		super.setControl(tablesContainer);
	}

	/**
	 * Set the selected resolve solution entries which are included in the new
	 * solution.
	 * 
	 * @param entriesToAdd
	 *            the new included solution entries.
	 */
	public void setEntriesToAdd(final IResolveSolutionEntry[] entriesToAdd) {
		// Kept so that createControl can use it when the setter runs before the tables exist. Once
		// they exist, the viewer gets the new input right away.
		this.entriesToAdd = entriesToAdd;
		if (tableViewerAdd != null) {
			tableViewerAdd.setInput(entriesToAdd);
		}
	}

	/**
	 * Set the not selected resolve solution entries which are excluded from the
	 * new solution.
	 * 
	 * @param entriesToRemove
	 *            the resolve solution entries to be removed.
	 */
	public void setEntriesToRemove(final IResolveSolutionEntry[] entriesToRemove) {
		// Same rule as setEntriesToAdd: stored for createControl, or pushed to the existing
		// viewer.
		this.entriesToRemove = entriesToRemove;
		if (tableViewerRemove != null) {
			tableViewerRemove.setInput(entriesToRemove);
		}
	}

	/**
	 * Create a sash form for the tables.
	 * 
	 * @param parent
	 *            the parent composite.
	 * @return the sash which will be parent for the tables.
	 */
	private static SashForm createSashForm(Composite parent) {
		// Weights are set by the caller only after both tables exist. SWT wants one weight per
		// child, so { 50, 50 } needs exactly two tables in this sash.
		return new SashForm(parent, SWT.HORIZONTAL);
	}

	/**
	 * Creates the table viewer for the dependencies resolve solution entries.
	 * 
	 * @param parent
	 *            the parent composite.
	 * @param title
	 *            the table name.
	 * @param entries
	 *            the resolve solution entries.
	 * @param decoratorIconProvider
	 *            the decoration icon provider.
	 * @return the created table viewer.
	 */
	private TableViewer createTableViewer(Composite parent, String title,
			IResolveSolutionEntry[] entries,
			IEntryIconProvider decoratorIconProvider) {
		// Each table gets its own composite because TableColumnLayout must be the layout of the
		// table's parent.
		Composite tableComposite = new Composite(parent, SWT.NONE);

		TableViewer tableViewer = new TableViewer(tableComposite, TABLE_STYLE);
		Table table = tableViewer.getTable();
		// The header is the only place the table title is shown.
		table.setHeaderVisible(true);

		TableViewerColumn tableViewerColumn = new TableViewerColumn(
				tableViewer, SWT.NONE);
		tableViewerColumn.getColumn().setText(title);

		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		// The only column, so weight 100 lets it take the whole width of the table.
		tableColumnLayout.setColumnData(tableViewerColumn.getColumn(),
				new ColumnWeightData(100));

		// Sets the layout on tableComposite, which is the table's parent.
		tableViewer.getTable().getParent().setLayout(tableColumnLayout);

		// The field is assigned again for each table that is created.
		colorDecoratorListener = new TableCellColorDecoratorListener(tableViewer.getTable());
		
		// The color decorator is the only listener here, so selections in these tables do not
		// change page completion.
		BundleDependenciesProvider dependenciesProvider = new BundleDependenciesProvider(
				new IBundleDependenciesSelectionListener[] { colorDecoratorListener },
				tableViewer, decoratorIconProvider, false);
		tableViewer.setContentProvider(dependenciesProvider);
		tableViewer.setLabelProvider(dependenciesProvider);

		// The sorter is set before setInput so the rows appear sorted from the start.
		tableViewer.setSorter(new ViewerSorter());
		tableViewer.setInput(entries);

		return tableViewer;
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
