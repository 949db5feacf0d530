package com.zalnoren.eclipse.mprm.logic;

import com.zalnoren.eclipse.mprm.internal.NLSMessages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.progress.UIJob;

/**
 * Contains reusable code to be used in wizard pages for showing list of 
 * bundles. Creates table viewer and a text area for the description.
 * 
 * Allows the description area height to be changed using
 * {@link #VERTICAL_SIZE} and the weights of the table and description
 * panes to be set with {@link #CONTROLS_WEIGHTS}.
 * 
 */
public final class BundlesList {
	// the time which has to pass from the last key pressed event in the filter
	// text before the list is being filtered(TYPING_DELAY in 1/1000 of second)
	private static final int TYPING_DELAY = 200;
	
	// the height of the description text area in dialog units
	private static final int VERTICAL_SIZE = 60;
	
	// the style of the table viewer; highlighting selected row is allowed
	protected static final int DEFAULT_TABLE_VIEWER_STYLE = SWT.SINGLE | SWT.FULL_SELECTION;
	
	// the left margin of each line of the description text
	private static final int LINE_LEFT_MARGIN = 2;
	
	// the weights of the panes in the sash form(table, description area)
	private static final int[] CONTROLS_WEIGHTS = { 66, 34 };
	
	// a {@link TableViewerColumn} object
	private TableViewerColumn tableViewerColumn;
	
	// the bundles table viewer, containing the available
	// bundles represented as BundlesData objects
	private TableViewer tableViewer;
	
	// the table which shows the reasons for the state of a bundle
	private Table stateReasonsTable;
	private Label stateReasonsTableCaption;
	
	// the description text for the currently selected bundle
	private StyledText descriptionText;
	
	// Composite in which the table viewer and the description text are created
	private final SashForm parent;
	
	// the title which displayed above for the table(it is used as column title)
	private final String title;

	// the filter text box
	private Text filterText;
	
	// the string that should be displayed as empty filter
	private final String emptyFilterText;

	// the job responsible for filtering
	private UIJob filterJob;
	
	/**
	 * Constructs new object which creates 
	 * a table viewer for listing 
	 * the available bundles and a description 
	 * area for setting a bundle's description 
	 * text when it is selected from the list
	 * 
	 * @param parent 
	 * 		The composite that contains 
	 * 		the {@link SashForm} with the components
	 * @param bundlesListTitle 
	 * 		The title of the section for the table viewer
	 * @param emptyFilterText 
	 * 		The text that should be displayed as
	 * 		empty filter in the table. The filtering is enabled if not null.
	 */
	public BundlesList(Composite parent, String bundlesListTitle, 
			String emptyFilterText) {
		// Order matters: createTable reads title and emptyFilterText, the filter steps need the
		// table and filter text, and layout needs tableViewerColumn.
		title = bundlesListTitle;
		this.emptyFilterText = emptyFilterText;
		// A null parent fails here with a NullPointerException carrying a message, before any
		// widget is created.
		this.parent = createSashForm(parent);
		createTable();
		createDescriptionArea();
		attachTableFilter();
		attachTableFilterListeners();
		layout();
	}
	
    /**
     * @return the filter text
     */
    public Text getFilterText() {
        return filterText;
    }

	/**
	 * @return the stateReasonsTable
	 */
	public Table getStateReasonsTable() {
		return stateReasonsTable;
	}

	/**
	 * @return the stateReasonsTableCaption
	 */
	public Label getStateReasonsTableCaption() {
		return stateReasonsTableCaption;
	}

	/**
	 * Returns the viewer that is in charge 
	 * of displaying the available bundles.
	 */
	public TableViewer getBundlesTableViewer() {
		return tableViewer;
	}
	
	/**
	 * Returns the column container for the table viewer.
	 */
	public TableViewerColumn getBundlesColumnViewer() {
		return tableViewerColumn;
	}
	
	/**
	 * Returns the text box that contains the description of a selected bundle.
	 */
	public StyledText getDescriptionText() {
		return descriptionText;
	}
	
	/**
	 * Returns the main composite that contains all sections in this selector.
	 */
	public Composite getContainerComposite() {
		return parent;
	}

	/**
	 * Allows subclasses to create their version of the table viewer. 
	 * Hence this method allows a subclass to specify the style of the viewer.
	 */
	protected TableViewer createTableViewer(Composite viewerParent) {
		// With filtering, the enclosing filter composite already has SWT.BORDER, so the table
		// itself gets none; without filtering, the table draws its own border.
		if (emptyFilterText != null) {
			return new TableViewer(viewerParent, DEFAULT_TABLE_VIEWER_STYLE);
		}
		return new TableViewer(viewerParent, 
				SWT.FULL_SELECTION | SWT.SINGLE | SWT.BORDER);
	}
	
	/**
	 * Creates a table viewer and adds the title to the top.
	 */
	private void createTable() {
		// Without filtering, the table composite goes directly into the sash form; with filtering,
		// it goes into a one-column grid below the filter text, which is why GridData is set only
		// then.
		Composite parentComposite = parent;
		if (emptyFilterText != null) {
			// Create a new composite with a GridLayout for proper positioning of
			// the filter text, above the table viewer
			parentComposite = createFilterComposite(parentComposite);
			createTableFilterText(parentComposite);
		}
		Composite tableComposite = new Composite(parentComposite, SWT.NONE);
		final FillLayout tableLayout = new FillLayout();
		tableComposite.setLayout(tableLayout);
		if (emptyFilterText != null) {
			tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
					true));
		}
		tableViewer = createTableViewer(tableComposite);
		final Table table = tableViewer.getTable();
		table.setHeaderVisible(true);

		tableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		final TableColumn column = tableViewerColumn.getColumn();
		column.setText(title);
	}

	private void createTableFilterText(Composite cnt) {
		filterText = new Text(cnt, SWT.SINGLE | SWT.BORDER | SWT.SEARCH
				| SWT.ICON_CANCEL);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.horizontalIndent = 1;
		gridData.verticalIndent = 1;
		filterText.setLayoutData(gridData);
		filterText.setMessage(emptyFilterText);
	}

	private void attachTableFilter() {
		if (emptyFilterText == null) {
			return;
		}
		tableViewer.addFilter(new ViewerFilter() {
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				// get the filter text once in this method
				String textFilter = filterText.getText().trim();

				// an empty text filter should filter nothing
				if (isEmptryString(textFilter)) {
					return true;
				}
				// does the element contain the textFilter?
				if (element.toString().indexOf(textFilter) != -1) {
					return true;
				}
				return false;
			}
		});
	}

	private void attachTableFilterListeners() {
		if (emptyFilterText == null) {
			return;
		}
		filterText.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// Return is consumed instead of traversing; focus moves to the table and the
				// current selection is reapplied and scrolled into view.
				if (SWT.TRAVERSE_RETURN == e.detail) {
					e.doit = false;
					ISelection tableViewerSelection = tableViewer
							.getSelection();
					tableViewer.getTable().setFocus();
					tableViewer.setSelection(tableViewerSelection, true);
				}
			}
		});

		filterText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// One job is created and reused; each keystroke cancels the pending run and
				// reschedules it 200 ms later, so a quick burst of typing gives a single refresh.
				if (filterJob == null) {
					filterJob = new FilterJob(filterText.getDisplay(), 
							NLSMessages.BundlesList_Filter_Job);
				} else {
					filterJob.cancel();
				}
				filterJob.schedule(TYPING_DELAY);
			}
		});
	}

	/**
	 * Creates a composite that is appended to the top of the table viewer. It
	 * is needed to setup a grid layout to be able to properly position the
	 * filter text.
	 */
	private static Composite createFilterComposite(Composite cnt) {
		Composite tableComposite = new Composite(cnt, SWT.BORDER);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		tableComposite.setLayout(gridLayout);
		// Using the list background makes the filter area look like part of the table.
		tableComposite.setBackground(cnt.getDisplay().getSystemColor(
				SWT.COLOR_LIST_BACKGROUND));
		return tableComposite;
	}

	/**
	 * Creates a description area for setting a bundle's description.
	 */
	private void createDescriptionArea() {
		Composite descriptionComposite = new Composite(parent, SWT.NONE);
		// Two equal columns, filled in creation order: the captions (description, state reasons)
		// in the first row, the description text and the state reasons table in the second.
		GridLayout descriptionLayout = new GridLayout(2, true);
		descriptionLayout.marginWidth = 0;
		descriptionComposite.setLayout(descriptionLayout);
		createDescriptionLabel(descriptionComposite, NLSMessages.BundlesList_Description_Label);
		// The state reasons caption starts empty; callers set it through
		// getStateReasonsTableCaption.
		stateReasonsTableCaption = createDescriptionLabel(descriptionComposite, "");
		createDescriptionText(descriptionComposite);
		createDescriptionStateReasons(descriptionComposite);
	}
	
	/**
	 * Creates the caption displayed above the description area.
	 */
	private static Label createDescriptionLabel(Composite parent, String title) {
		Label descriptionLabel = new Label(parent, SWT.NONE);
		descriptionLabel.setText(title);
		GridData descriptionLabelData = new GridData();
		descriptionLabelData.grabExcessHorizontalSpace = true;
		descriptionLabelData.horizontalAlignment = SWT.FILL;
		descriptionLabel.setLayoutData(descriptionLabelData);
		return descriptionLabel;
	}

	private void createDescriptionStateReasons(Composite parent) {
		stateReasonsTable = new Table(parent, SWT.BORDER | SWT.SINGLE);
		stateReasonsTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
	}
	
	/**
	 * Sets some default properties of the description area.
	 */
	private void createDescriptionText(Composite parent) {
		descriptionText = new StyledText(parent, SWT.BORDER | SWT.WRAP
				| SWT.V_SCROLL | SWT.READ_ONLY);
		descriptionText.setText(NLSMessages.BundlesList_Description_Text);
		descriptionText.setLeftMargin(LINE_LEFT_MARGIN);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// descriptionText must already be assigned, because the conversion from dialog units is
		// given that widget.
		gridData.heightHint = getDescriptionHeightHint();
		descriptionText.setLayoutData(gridData);
	}
	
	/**
	 * Sets the weight of the two panes in the
	 * parent {@link SashForm}'s {@link Composite} as well as 
	 * the layout of the table viewer.
	 */
	private void layout() {
		// The number of weights must match the sash's two children (table area, description area):
		// 66 and 34 give roughly two thirds and one third of the height.
		parent.setWeights(CONTROLS_WEIGHTS);
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		// The single column takes the full table width; this layout replaces the FillLayout that
		// createTable put on the table's parent composite.
		tableColumnLayout.setColumnData(tableViewerColumn.getColumn(), new ColumnWeightData(
				100));
		tableViewer.getTable().getParent().setLayout(tableColumnLayout);
	}
	
	/**
	 * @return the default {@link SashForm} that 
	 * 		contains the bundles table viewer and description text area.
	 */
	private static SashForm createSashForm(Composite parent) {
		if (parent == null) {
			throw new NullPointerException(
				NLSMessages.BundlesList_Parent_Composite_Exception);
		}
		return new SashForm(parent, SWT.VERTICAL);
	}
	
	/**
	 * Returns the vertical 
	 * size of the bundle description text area.
	 */
	private int getDescriptionHeightHint() {
		return Utility.convertDUtoPixels(VERTICAL_SIZE, descriptionText);
	}

	private class FilterJob extends UIJob {

		public FilterJob(Display jobDisplay, String name) {
			super(jobDisplay, name);
		}

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			// A job cancelled before it starts skips the refresh.
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}

			final Table table = tableViewer.getTable();
			try {
				// use setRedraw for fixing flicking during filtering
				table.setRedraw(false);
				tableViewer.refresh();
			} finally {
				table.setRedraw(true);
			}
			return Status.OK_STATUS;
		}
	}

	/**
	 * Reached only when filtering is enabled, so emptyFilterText is non-null here.
	 */
	private boolean isEmptryString(String string) {
		if (string.length() == 0 || emptyFilterText.equals(string)) {
			return true;
		}
		return false;
	}
}
