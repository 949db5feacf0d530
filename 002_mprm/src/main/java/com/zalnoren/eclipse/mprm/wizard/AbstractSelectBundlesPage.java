/*
 * Builds the common layout for bundle-selection wizard pages. The layout is a two-column grid
 * holding a default-location check box, a location label with a path field, a right-aligned Browse
 * and Variables pair, a filtered bundle tree spanning both columns, a Select All / Deselect All
 * row and a skip-dependencies check box. createControl creates these in grid order, copies the
 * tree's viewer, reasons tree and description text into protected fields, and then sets the
 * initial checked and enabled states. No listeners are attached here, and every protected widget
 * field is null until createControl has run.
 */
package com.zalnoren.eclipse.mprm.wizard;

import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.logic.FilteredTreeBundlesList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * Base Wizard page for all other wizard page which handles bundles selection.
 * It contains the common UI elements. This class is used for visualization
 * purposes only.
 */
abstract class AbstractSelectBundlesPage extends WizardPage {
	/**
	 * Column count for the page grid and for the Select/Deselect row; full-width widgets use a
	 * horizontal span of 2, matching this value.
	 */
	private static final int CHILD_COMPOSITE_COLUMNS = 2;

	/**
	 * Copied from bundlesList in extractCheckboxBundlesList.
	 */
	protected TreeViewer bundlesViewer;

	protected Tree stateReasonsTree;

	/**
	 * Owns the viewer, reasons tree and description text that the neighbouring fields expose.
	 */
	protected FilteredTreeBundlesList bundlesList;

	protected Button browseB;

	protected Text pathTF;

	/**
	 * Starts checked, and initControlsState disables the path field, browseB and variablesButton
	 * to match.
	 */
	protected Button defaultB;

	protected Button variablesButton;

	protected Button skipDependenciesButton;

	protected Button selectAllButton;

	protected Button deselectAllButton;

	protected StyledText descriptionText;

	protected AbstractSelectBundlesPage(String pageName) throws CoreException {
		super(pageName);
	}

	/**
	 * Creation order is grid order: in a two-column GridLayout each control takes the next free
	 * cell. So defaultB (span 2) fills row one, the label and path field share row two, and the
	 * buttons composite (span 2) fills row three; moving a create call moves its widget.
	 */
	public void createControl(Composite parent) {
		Composite childComposite = createChildComposite(parent, false);

		defaultB = createCheckButton(childComposite, NLSMessages.AbstractSelectBundlesPage_Default_Button);

		createLocationLabel(childComposite);
		pathTF = createPathText(childComposite);

		Composite buttonsComposite = createButtonsComposite(childComposite);
		// createPushButton sets no layout data when passed false, so FILL is set here to stretch
		// Browse across its equal-width column.
		browseB = createPushButton(buttonsComposite, NLSMessages.AbstractSelectBundlesPage_Browse_Button, false);
		browseB.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, false, false));
		variablesButton = createPushButton(buttonsComposite, NLSMessages.AbstractSelectBundlesPage_Variables_Button, true);

		bundlesList = createCheckboxBundlesList(childComposite);
		// The caption above the state reasons area gets this page's own text.
		bundlesList.getStateReasonsCaption().setText(NLSMessages.AbstractSelectBundlesPage_Bundles_List_Label);
		extractCheckboxBundlesList(bundlesList);

		// Nested equal-width row with no margin, spanning the page width, so the two selection
		// buttons sit side by side at the same size.
		Composite childButtonComposite = createChildComposite(childComposite, true);
		attachGridData(childButtonComposite, CHILD_COMPOSITE_COLUMNS, true, false);

		selectAllButton = createPushButton(childButtonComposite, NLSMessages.AbstractSelectBundlesPage_Select_All_Button, false);
		selectAllButton.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, false, false));
		deselectAllButton = createPushButton(childButtonComposite, NLSMessages.AbstractSelectBundlesPage_Deselect_All_, true);

		skipDependenciesButton = createCheckButton(childComposite, NLSMessages.AbstractSelectBundlesPage_Skip_Dependencies_Button);

		// Must come after all widgets exist, since it dereferences five of the fields created
		// above.
		initControlsState();
		// The outer child composite, not parent, becomes the page control.
		setControl(childComposite);
	}

	/**
	 * Every child composite gets CHILD_COMPOSITE_COLUMNS columns; only the equal-width variant
	 * changes margins and spacing.
	 */
	private static Composite createChildComposite(Composite parentComposite, boolean makeColumnsEqualWidth) {
		GridLayout newCompositeLayout = new GridLayout(CHILD_COMPOSITE_COLUMNS, makeColumnsEqualWidth);
		if (makeColumnsEqualWidth) {
			// no need for margin width, the child composite has the same width
			// as parent composite
			newCompositeLayout.marginWidth = 0;
			// no need for vertical spacing since all components are on the same
			// line
			newCompositeLayout.verticalSpacing = 0;
		}

		Composite newComposite = new Composite(parentComposite, SWT.NONE);
		newComposite.setLayout(newCompositeLayout);
		return newComposite;
	}

	private static void createLocationLabel(Composite parent) {
		Label locationLabel = new Label(parent, SWT.NONE);
		locationLabel.setText(NLSMessages.AbstractSelectBundlesPage_Location_Label);
		locationLabel.setLayoutData(new GridData());
	}

	private static Text createPathText(Composite parent) {
		// Single-line bordered field in column two, stretched to fill the row beside the label.
		Text pathText = new Text(parent, SWT.BORDER | SWT.SINGLE);
		attachGridData(pathText, 1, true, false);
		return pathText;
	}

	private static Composite createButtonsComposite(Composite parent) {
		Composite buttonsComposite = new Composite(parent, SWT.NONE);

		// Two equal columns give Browse and Variables the same width, and zero margin width lines
		// the pair up with the page edge.
		GridLayout gridLayout = new GridLayout(2, true);
		gridLayout.marginWidth = 0;
		buttonsComposite.setLayout(gridLayout);

		attachGridData(buttonsComposite, 2, true, false);
		((GridData) buttonsComposite.getLayoutData()).horizontalAlignment = SWT.RIGHT;

		return buttonsComposite;
	}

	private static FilteredTreeBundlesList createCheckboxBundlesList(Composite parent) {
		FilteredTreeBundlesList bundlesList = new FilteredTreeBundlesList(parent, NLSMessages.AbstractSelectBundlesPage_Filtered_Bundles_List_Title, FilteredTreeBundlesList.DEFAULT_FILTER_MESSAGE);
		// Spans both columns and grabs space both ways, so the tree takes the page's remaining
		// height.
		attachGridData(bundlesList.getContainerComposite(), 2, true, true);
		return bundlesList;
	}

	/**
	 * Extract the required information from bundlesList.
	 *
	 * @param bundlesList
	 *            checkbox bundles list from which information should be
	 *            extracted
	 */
	private void extractCheckboxBundlesList(FilteredTreeBundlesList bundlesList) {
		bundlesViewer = bundlesList.getBundlesTreeViewer();
		stateReasonsTree = bundlesList.getStateReasonsTree();

		descriptionText = bundlesList.getDescriptionText();
	}

	private static Button createCheckButton(Composite parent, String text) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		// Check buttons span the whole row but grab no extra space.
		attachGridData(button, 2, false, false);
		return button;
	}

	private static Button createPushButton(Composite parent, String text, boolean setLayout) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		// With setLayout false no layout data is set here; both callers passing false set a FILL
		// GridData themselves.
		if (setLayout) {
			button.setLayoutData(new GridData());
		}
		return button;
	}

	/**
	 * Attach grid data to control.
	 *
	 * @param control
	 *            control
	 * @param horizontalSpan
	 *            horizontal span
	 * @param grabExcessHorizontalSpace
	 *            indicates whether space should be grabbed horizontal
	 * @param grabExcessVerticalSpace
	 *            indicates whether space should be grabbed vertical
	 */
	private static void attachGridData(Control control, int horizontalSpan, boolean grabExcessHorizontalSpace, boolean grabExcessVerticalSpace) {
		// Starts from a default GridData, so a false flag keeps the default alignment and no
		// grabbing. For example, (c, 2, true, false) gives span 2, horizontal FILL with grab, and
		// the default vertical alignment.
		GridData gridData = new GridData();
		gridData.horizontalSpan = horizontalSpan;
		if (grabExcessHorizontalSpace) {
			gridData.horizontalAlignment = GridData.FILL;
			gridData.grabExcessHorizontalSpace = true;
		}
		if (grabExcessVerticalSpace) {
			gridData.grabExcessVerticalSpace = true;
			gridData.verticalAlignment = GridData.FILL;
		}
		control.setLayoutData(gridData);
	}

	private void initControlsState() {
		defaultB.setSelection(true); // use default
		// The default location is in use, so the controls for choosing another location start
		// disabled.
		browseB.setEnabled(false);
		variablesButton.setEnabled(false);
		pathTF.setEnabled(false); // disable path

		skipDependenciesButton.setSelection(true); // set as default
	}

}
