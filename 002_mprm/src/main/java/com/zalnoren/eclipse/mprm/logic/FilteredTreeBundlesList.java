package com.zalnoren.eclipse.mprm.logic;

import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.tools.common.ui.FilteredCheckboxTree;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;

/**
 * The {@link FilteredTreeBundlesList} class creates all necessary components to initialize a bundle list
 * with filtering, a title display and option to add a description to the list item.
 */
public final class FilteredTreeBundlesList {

  /**
   * The Constant DEFAULT_FILTER_MESSAGE.
   */
  // the default filter message displayed within the filter text-box
  public static final String DEFAULT_FILTER_MESSAGE = NLSMessages.FilteredTreeBundlesList_Type_Filter_Text;

  /**
   * Vertical size.
   */
  private static final int VERTICAL_SIZE = 60;
  
  /**
   * Line left margin.
   */
  private static final int LINE_LEFT_MARGIN = 2;

  /**
   * Controls weights.
   */
  private static final int[] CONTROLS_WEIGHTS = {40 + (20 + 6), 14 + (17 + 3)};

  /**
   * Tree viewer column.
   */
  private TreeViewerColumn treeViewerColumn;

  /**
   * Tree viewer.
   */
  private TreeViewer treeViewer;

  /**
   * State reasons tree.
   */
  private Tree stateReasonsTree;

  /**
   * State reasons caption.
   */
  private Label stateReasonsCaption;

  /**
   * Description text.
   */
  private StyledText descriptionText;

  /**
   * The Sash form parent that splits the list on two - tree and description.
   */
  private final SashForm parent;

  /**
   * The Title that would be displayed within the tree column.
   */
  private final String title;

  /**
   * The text displayed within the filter text box.
   */
  private final String emptyFilterText;

  /**
   * Creates new filtered tree bundles list with description.
   * 
   * @param parentComposite
   *          The parent composite within which this area will be created
   * @param bundlesListTitle
   *          The tree bundles list title displayed on top of the tree column
   * @param filterEmptyText
   *          The text to be displayed in the filter's text-box
   */
  public FilteredTreeBundlesList(final Composite parentComposite, final String bundlesListTitle,
      final String filterEmptyText) {
    // The order matters: the sash form must exist before its two children are added, the tree is
    // created first so it sits on top, and layout() comes last because it needs both children and
    // the tree column.
    super();
    this.title = bundlesListTitle;
    this.emptyFilterText = filterEmptyText;

    this.parent = createSashForm(parentComposite);
    this.createTree();
    this.createDescriptionArea();
    this.layout();
  }

  /**
   * Gets the state reasons tree.
   *
   * @return the state reasons tree
   */
  public Tree getStateReasonsTree() {
    return stateReasonsTree;
  }

  /**
   * Gets the state reasons caption.
   *
   * @return the state reasons caption
   */
  public Label getStateReasonsCaption() {
    return stateReasonsCaption;
  }

  /**
   * Gets the bundles tree viewer.
   *
   * @return the TreeViewer for the {@link #parent}'s first component
   */
  public TreeViewer getBundlesTreeViewer() {
    return treeViewer;
  }

  /**
   * Gets the bundles tree column viewer.
   *
   * @return the TreeViewerColumn of the tree in the {@link #parent}'s first component
   */
  public TreeViewerColumn getBundlesTreeColumnViewer() {
    return treeViewerColumn;
  }

  /**
   * Gets the StyledText description text.
   *
   * @return the description text for the {@link #parent}'s second component
   */
  public StyledText getDescriptionText() {
    return descriptionText;
  }

  /**
   * Gets the Sash Form containing the filtered tree bundles with description.
   *
   * @return the Sash form container for the list
   */
  public Composite getContainerComposite() {
    return parent;
  }

  /**
   * Creates the tree viewer for the specified parent composite.
   * 
   * @param parentComposite
   *          The parent composite used within the construction of the tree viewer
   * 
   * @return returns the created {@link TreeViewer} for the top composite provided
   */
  protected TreeViewer createTreeViewer(final Composite parentComposite) {
    // An element matches when the text of any tree column matches the pattern. Viewers without a
    // CellLabelProvider, or whose control is not a Tree, never match.
    PatternFilter patternFilter = new PatternFilter() {
      @Override
      protected boolean isLeafMatch(final Viewer viewer, final Object element) {

        // check if the label provider is a cell label provider
        IBaseLabelProvider baseLabelProvider = ((StructuredViewer) viewer).getLabelProvider();
        String labelText = null;
        if (baseLabelProvider instanceof CellLabelProvider) {
          Control control = viewer.getControl();
          // check if this is a tree control
          if (control instanceof Tree) {
            Tree tree = (Tree) control;
            // A tree with no columns matches nothing, because the loop never runs.
            int columnCount = tree.getColumnCount();
            for (int columnIdx = 0; columnIdx < columnCount; columnIdx++) {
              // getColumnText ignores the column index, so every column tests the same text, the
              // element's toString().
              labelText = getColumnText(element, columnIdx);
              if (labelText == null) {
                return false;
              }
              if (wordMatches(labelText)) {
                return true;
              }
            }
            return false;
          }
        }

        // no match for other viewers or label providers
        return false;
      }
    };

    // allow the filter pattern to match anywhere in the text, not only at its start
    patternFilter.setIncludeLeadingWildcard(true);

    FilteredTree filteredTree;
    // A null filter text selects the plain FilteredTree. Any non-null text, even an empty one,
    // selects the checkbox variant.
    if (emptyFilterText != null) {
      // use a checkbox tree when a filter text is given, single selection by default
      filteredTree = new FilteredCheckboxTree(parentComposite,
          SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL, patternFilter);
      filteredTree.setInitialText(emptyFilterText);
    } else {
      filteredTree = new FilteredTree(parentComposite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL,
          patternFilter, true);
    }
    return filteredTree.getViewer();
  }

  /**
   * Gets the column text.
   *
   * @param element
   *          The element for which the text would be retrieved
   * @param index
   *          The index of the column for which this text would be retrieved
   * @return the column text
   */
  private static String getColumnText(final Object element, final int index) {
    // A null element yields an empty string rather than null, so the null check in isLeafMatch
    // does not fire for it.
    return element == null ? "" : element.toString(); //$NON-NLS-1$
  }

  /**
   * Creates the tree viewer on top of the sash form.
   */
  private void createTree() {

    // Create new Composite
    Composite treeComposite = new Composite(parent, SWT.NONE);
    // Zero margins and spacing let the filtered tree fill this composite with no gap around it.
    final GridLayout gridLayout = new GridLayout(1, false);
    gridLayout.horizontalSpacing = 0;
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    gridLayout.verticalSpacing = 0;
    // set grid layout
    treeComposite.setLayout(gridLayout);
    // set grid data for the new composite
    treeComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

    // create tree viewer for the navigation elements
    treeViewer = createTreeViewer(treeComposite);
    // get the tree
    final Tree tree = (Tree) treeViewer.getControl();
    // set header visible status
    tree.setHeaderVisible(true);
    // set grid data for the tree
    tree.setLayoutData(new GridData(GridData.FILL_BOTH));

    // add column viewer
    treeViewerColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
    // set column's name
    treeViewerColumn.getColumn().setText(title);
  }

  /**
   * Creates the description area - contains the description with similar states.
   */
  private void createDescriptionArea() {

    Composite descriptionComposite = new Composite(parent, SWT.NONE);
    // create grid layout with two columns for the current composite
    GridLayout gridLayout = new GridLayout(2, true);
    // set the new layout to the current composite
    gridLayout.marginWidth = 0;
    descriptionComposite.setLayout(gridLayout);
    // create description text label and the state reasons caption
    // (updatable field)
    createDescriptionLabel(descriptionComposite, NLSMessages.FilteredTreeBundlesList_Description_Label);
    // The grid has two equal columns, so creation order fixes the cells. The labels form the first
    // row and the text and state reasons tree the second. This caption starts empty and sits above
    // the state reasons tree; callers set it through getStateReasonsCaption().
    stateReasonsCaption = createDescriptionLabel(descriptionComposite, ""); //$NON-NLS-1$
    // create the description text
    createDescriptionText(descriptionComposite);
    // create the state reasons tree
    createDescriptionStateReasons(descriptionComposite);
  }

  /**
   * Creates the description label with the given text, within the provided parent composite and using grid layout
   * data.
   * 
   * @param parent
   *          The parent composite of the created label
   * @param labelText
   *          The description text used to create the label
   * 
   * @return the {@link Label} for the description
   */
  private static Label createDescriptionLabel(final Composite parent, final String labelText) {

    // create simple description text
    Label descriptionLabel = new Label(parent, SWT.NONE);

    descriptionLabel.setText(labelText);

    GridData layoutData = new GridData();
    layoutData.grabExcessHorizontalSpace = true;
    layoutData.horizontalAlignment = GridData.FILL;

    descriptionLabel.setLayoutData(layoutData);

    // return the created descriptionLabel
    return descriptionLabel;
  }

  /**
   * Create state reasons tree.
   *
   * @param parent
   *          the composite parent
   */
  private void createDescriptionStateReasons(final Composite parent) {

    // This tree has no viewer attached. It is filled only through getStateReasonsTree().
    stateReasonsTree = new Tree(parent, SWT.SINGLE | SWT.BORDER);

    stateReasonsTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
  }

  /**
   * Creates the description text area - default values initialized.
   * 
   * @param parent
   *          The parent composite within which this text will be created
   */
  private void createDescriptionText(final Composite parent) {
    // create wrapped read-only text and set specific set of
    // layout data
    descriptionText = new StyledText(parent, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
    descriptionText.setText(NLSMessages.FilteredTreeBundlesList_Description_Text);
    descriptionText.setLeftMargin(LINE_LEFT_MARGIN);
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    // The hint is computed from descriptionText, so it must come after that field is assigned.
    layoutData.heightHint = getDescriptionHeightHint();
    descriptionText.setLayoutData(layoutData);
  }

  /**
   * Sets the sash weights and the layout of the tree column.
   */
  private void layout() {
    // The weights are 66 and 34, giving the tree about two thirds of the height. setWeights needs
    // exactly one weight per child, so both children must already exist.
    parent.setWeights(CONTROLS_WEIGHTS);

    // set a new layout for the tree viewer which would ensure that the
    // column will occupy the entire
    // client area
    TreeColumnLayout columnLayout = new TreeColumnLayout();
    // set column data for this viewer column
    columnLayout.setColumnData(treeViewerColumn.getColumn(), new ColumnWeightData(100));
    // set layout to the column composite
    // TreeColumnLayout replaces the layout of the tree's direct parent and expects the tree to be
    // that composite's only child. With weight 100, the single column takes the full width.
    treeViewer.getTree().getParent().setLayout(columnLayout);
  }

  /**
   * Creates the sash form.
   * 
   * @param parentComposite
   *          The parent composite
   * 
   * @return the created sash form
   */
  private static SashForm createSashForm(final Composite parentComposite) {
    // Failing here with a localized message happens before any widget is created.
    if (parentComposite == null) {
      throw new NullPointerException(NLSMessages.FilteredTreeBundlesList_Parent_Composite_Exception);
    }

    // With VERTICAL the children stack top to bottom, so the tree is above the description area.
    return new SashForm(parentComposite, SWT.VERTICAL);
  }

  /**
   * Gets the description height hint.
   * 
   * @return the vertical hint in pixels for the description text field
   */
  private int getDescriptionHeightHint() {
    return Utility.convertDUtoPixels(VERTICAL_SIZE, descriptionText);
  }
}
