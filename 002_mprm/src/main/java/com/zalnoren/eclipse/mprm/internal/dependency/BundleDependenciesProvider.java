package com.zalnoren.eclipse.mprm.internal.dependency;

import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.resolve.IResolveSolutionEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Controller that provide content and display information for
 * {@link TableItem}s in {@link TableViewer}s.
 */
public final class BundleDependenciesProvider extends OwnerDrawLabelProvider
		implements IStructuredContentProvider {

	/** Height factor for the table rows. */
	private static final float HEIGHT_FACTOR = 1.5f;

	/** The default indentation for the entry names. */
	private static final int ENTRY_NAME_HORIZONTAL_INDENT = 5;

	/** The table item sub controls for the edit version. */
	private static final int EDIT_CONTROLS_NUMBER = 3;

	/** The table item sub controls for the read only version. */
	private static final int READ_CONTROLS_NUMBER = 2;

	/** The maximum table item sub controls. */
	private static final int MAX_SUB_CONTROLS_NUMBER = 2;

	/** The minumum table item sub controls. */
	private static final int MIN_SUB_CONTROLS_NUMBER = 1;

	/** The bundle dependencies selection notifier. */
	private BundleDependenciesSelectionNotifier selectionNotifier;

	/** This listener invokes the action for change resolve solution entry. */
	private SelectionListener changeResolveSolutionListener;

	/** This listener controls the check button of each table row in the list. */
	private SelectionListener resolveSolutionEntryCheckListener;

	/** The icon provider. */
	private final IEntryIconProvider iconProvider;

	/** The table viewer. */
	private final TableViewer tableViewer;

	/**
	 * In case the table item represets a {@link IResolveSolutionEntry
	 * resolveSolutionEntry} the table editor is attached to the related table
	 * item.
	 */
	private final TableEditor tableEditor;

	/** Defines if the table should be editable. */
	private final boolean canEdit;

	/**
	 * A map between each {@link IResolveSolutionEntry resolveSolutionEntry} and
	 * {@link TableEditor}.
	 */
	private final Map<IResolveSolutionEntry, TableEditor> entryToEditor;

	/**
	 * A map between each {@link IResolveSolutionEntry resolveSolutionEntry} !=
	 * root and it's check button.
	 */
	private final Map<IResolveSolutionEntry, Button> entryToCheckButton;

	/** The lock object. */
	private final Object lockObject = new Object();

	/**
	 * Creates a new bundle dependencies provider.
	 * 
	 * @param selectionListeners
	 *            The bundle dependencies selection listeners
	 * @param tableViewer
	 *            The table viewer
	 * @param iconProvider
	 *            The icon provider
	 * @param canEdit
	 *            Defined if the table should be editable
	 */
	public BundleDependenciesProvider(
			final IBundleDependenciesSelectionListener[] selectionListeners,
			final TableViewer tableViewer,
			final IEntryIconProvider iconProvider, final boolean canEdit) {
		this.iconProvider = iconProvider;
		this.canEdit = canEdit;
		this.tableViewer = tableViewer;

		tableEditor = new TableEditor(tableViewer.getTable());
		tableEditor.grabVertical = true;
		tableEditor.grabHorizontal = true;
		tableEditor.horizontalAlignment = SWT.LEFT;

		// Both maps must exist before initListeners, because the check listener is handed
		// entryToCheckButton itself and so sees buttons registered later.
		entryToEditor = new Hashtable<IResolveSolutionEntry, TableEditor>();
		entryToCheckButton = new Hashtable<IResolveSolutionEntry, Button>();

		// initListeners reads canEdit and tableViewer, so those fields must be set first.
		// initSelectionNotifier must run before any row is painted, because attachMouseListeners
		// hooks the notifier only if it already exists.
		initListeners();
		initSelectionNotifier(selectionListeners);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object[] getElements(final Object inputElement) {
		// Only an array whose component type is exactly IResolveSolutionEntry is accepted. Null, a
		// non-array or an array of a subtype yields null. The accepted array is returned as is.
		if (inputElement == null) {
			return null;
		}

		if (inputElement.getClass().isArray()) {
			if (inputElement.getClass().getComponentType() != IResolveSolutionEntry.class) {
				return null;
			}
		} else {
			return null;
		}

		return (IResolveSolutionEntry[]) inputElement;
	}

	/**
	 * {@inheritDoc}
	 */
	public void dispose() {
		// Each row's controls are disposed first, then its table item, then the editor. Disposing
		// the composite also disposes the check buttons inside it, so entryToCheckButton is only
		// cleared. The icon provider is disposed as well, which also happens on every input
		// change.
		synchronized (lockObject) {
			final Iterator<TableEditor> valuesIter = entryToEditor.values()
					.iterator();
			while (valuesIter.hasNext()) {
				final TableEditor currentEditor = valuesIter.next();

				currentEditor.getEditor().dispose();
				currentEditor.getItem().dispose();
				currentEditor.dispose();
			}
			entryToEditor.clear();
			entryToCheckButton.clear();
			iconProvider.dispose();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void inputChanged(final Viewer viewer, final Object oldInput,
			final Object newInput) {
		// Dropping all row decorations makes paint rebuild them for the new input. Listeners are
		// told to clear, since the previously selected entry no longer has a row.
		dispose();
		if (selectionNotifier != null) {
			selectionNotifier.notifyClearSelection();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void measure(final Event event, final Object element) {
		if (!(element instanceof IResolveSolutionEntry)) {
			return;
		}

		if (!(event.item instanceof TableItem)) {
			return;
		}

		final IResolveSolutionEntry solutionEntry = (IResolveSolutionEntry) element;
		final String entryString = solutionEntry.toString();
		final Point entryExtendPoint = event.gc.stringExtent(entryString);
		// Row height is 1.5 times the text height, truncated to int: a 15 px extent gives 22 px.
		event.height = (int) (entryExtendPoint.y * HEIGHT_FACTOR);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void paint(final Event event, final Object element) {
		if (!(element instanceof IResolveSolutionEntry)) {
			return;
		}

		if (!(event.item instanceof TableItem)) {
			return;
		}

		final IResolveSolutionEntry solutionEntry = (IResolveSolutionEntry) element;

		// Entries are map keys, so an entry is decorated only once. A second row holding an equal
		// entry gets no controls. The lock keeps this check and the map update in
		// decorateTableItem together.
		synchronized (lockObject) {
			if (entryToEditor.containsKey(solutionEntry)) {
				// Do not decorate the already decorated row item.
				return;
			}

			final TableItem tableItem = (TableItem) event.item;
			decorateTableItem(tableItem, event.index, solutionEntry);
		}
	}

	/**
	 * Gets the collection of all selected {@link IResolveSolutionEntry
	 * resolveSolutionEntry}s. The user can select and unselect
	 * {@link IResolveSolutionEntry resolveSolutionEntry}s so those selected
	 * {@link IResolveSolutionEntry resolveSolutionEntry} are taken in to
	 * consideration during the resolve solution.
	 * 
	 * @return The collection of all selected {@link IResolveSolutionEntry
	 *         resolveSolutionEntry}s or <code>null</code> if the user hasn't
	 *         selected the related settings for each
	 *         {@link IResolveSolutionEntry resolveSolutionEntry}.
	 */
	public List<IResolveSolutionEntry> getSelectedResolveSolutionEntries() {
		synchronized (lockObject) {
			// Null means no row has been decorated yet, which is distinct from an empty list.
			if (entryToEditor.isEmpty()) {
				return null;
			}

			final List<IResolveSolutionEntry> result = new ArrayList<IResolveSolutionEntry>(
					entryToEditor.size());
			// Every entry of the input counts, also rows never painted: they have no check button
			// yet, so they count as selected like a fresh (checked) button. Order follows the rows.
			final Iterator<IResolveSolutionEntry> entriesIter = Arrays.asList(
					(IResolveSolutionEntry[]) getElements(tableViewer.getInput())).iterator();
			while (entriesIter.hasNext()) {
				final IResolveSolutionEntry currentEntry = entriesIter.next();
				final Button currentEntryButton = entryToCheckButton
						.get(currentEntry);
				// Decorated entries without a registered check button always count as selected.
				// This covers required entries, separators and every row in read-only mode.
				if ((currentEntryButton != null)
						&& !currentEntryButton.getSelection()) {
					// unselected entry
					continue;
				}
				result.add(currentEntry);
			}
			return result;
		}
	}

	/**
	 * Initializes the listeners that are used during this composite user
	 * actions.
	 */
	private void initListeners() {
		// In read-only mode both listeners stay null. They are only attached by the editable
		// decoration path.
		if (!canEdit) {
			return;
		}

		changeResolveSolutionListener = new ChangeResolveSolutionListener(
				tableViewer);
		resolveSolutionEntryCheckListener = new ResolveSolutionEntryCheckListener(
				entryToCheckButton);
	}

	/**
	 * Initialize the bundle dependencies selection listeners.
	 * 
	 * @param selectionListeners
	 *            An array of {@link IBundleDependenciesSelectionListener
	 *            selectionListener}s or <code>null</code>.
	 */
	private void initSelectionNotifier(
			final IBundleDependenciesSelectionListener[] selectionListeners) {
		if ((selectionListeners == null) || (selectionListeners.length == 0)) {
			return;
		}

		selectionNotifier = new BundleDependenciesSelectionNotifier(
				selectionListeners);
		// The notifier is registered on the table itself, so a click below the last row reaches
		// mouseDown as a Table event and clears the selection.
		tableViewer.getTable().addMouseListener(selectionNotifier);
	}

	/**
	 * Builds the row's controls and registers them as its editor. Separators always get the
	 * read-only layout, even when the table is editable, so they never get a check or Change
	 * button.
	 */
	private void decorateTableItem(final TableItem tableItem,
			final int tableItemIndex, final IResolveSolutionEntry solutionEntry) {
		Composite controlsComposite = null;
		final Table table = tableItem.getParent();
		if (solutionEntry instanceof ResolveSolutionEntrySeparator) {
			controlsComposite = decorateReadableTableItem(table, tableItem,
					tableItemIndex, solutionEntry);
		} else if (canEdit) {
			controlsComposite = decorateEditableTableItem(table, tableItem,
					tableItemIndex, solutionEntry);
		} else {
			controlsComposite = decorateReadableTableItem(table, tableItem,
					tableItemIndex, solutionEntry);
		}
		attachTableEditor(controlsComposite, table, tableItem, tableItemIndex,
				solutionEntry);
	}

	/**
	 * Decorates the table item per an not editable (read only) composite.
	 * 
	 * @param table
	 *            The table
	 * @param tableItem
	 *            The table item
	 * @param tableItemIndex
	 *            The table item index
	 * @param solutionEntry
	 *            The {@link IResolveSolutionEntry resolveSolutionEntry} related
	 *            to the table item
	 * 
	 * @return The decorated table item as {@link Control}
	 */
	private Composite decorateReadableTableItem(final Table table,
			final TableItem tableItem, final int tableItemIndex,
			final IResolveSolutionEntry solutionEntry) {
		final Color tableItemBackground = tableItem.getBackground();

		/*
		 * In the common case the table item is represented as container
		 * composite with two sub controls: image label denoting the entry type
		 * and selection composite.
		 */
		final Composite controlsComposite = createContainerComposite(table,
				READ_CONTROLS_NUMBER, tableItemBackground);

		createImageIconLabel(controlsComposite, tableItemBackground,
				solutionEntry);

		/*
		 * In most cases the sub control is a label denoting the entry name or a
		 * button to change the the current entry.
		 */
		final Composite selectionComposite = createSelectionComposite(
				controlsComposite, MIN_SUB_CONTROLS_NUMBER,
				tableItemBackground, solutionEntry);
		createEntryNameLabel(selectionComposite, tableItemBackground,
				solutionEntry);
		return controlsComposite;
	}

	/**
	 * Decorates the table item per an editable (read and change ability)
	 * composite.
	 * 
	 * @param table
	 *            The table
	 * @param tableItem
	 *            The table item
	 * @param tableItemIndex
	 *            The table item index
	 * @param solutionEntry
	 *            The {@link IResolveSolutionEntry resolveSolutionEntry} related
	 *            to the table item
	 * 
	 * @return The decorated table item as {@link Control}
	 */
	private Composite decorateEditableTableItem(final Table table,
			final TableItem tableItem, final int tableItemIndex,
			final IResolveSolutionEntry solutionEntry) {
		final Color tableItemBackground = tableItem.getBackground();

		/*
		 * In the common case the table item is represented as container
		 * composite with three sub controls: check button, image label denoting
		 * the entry type and selection composite.
		 */
		final Composite controlsComposite = createContainerComposite(table,
				EDIT_CONTROLS_NUMBER, tableItemBackground);

		// Creation order fixes the grid columns: check button, icon, then the selection composite.
		final Button checkButtonEntry = new Button(controlsComposite,
				SWT.CHECK);
		final GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = false;
		gridData.grabExcessVerticalSpace = true;
		checkButtonEntry.setLayoutData(gridData);
		checkButtonEntry.setBackground(tableItemBackground);
		updateCheckButtonEntry(solutionEntry, checkButtonEntry);

		createImageIconLabel(controlsComposite, tableItemBackground,
				solutionEntry);

		/*
		 * In most cases the sub control is a label denoting the entry name and
		 * button to change the the current entry.
		 */
		createEntryNameChangeButton(controlsComposite, solutionEntry,
				tableItemBackground);
		return controlsComposite;
	}

	private void attachTableEditor(final Composite controlsComposite,
			final Table table, final TableItem tableItem,
			final int tableItemIndex, final IResolveSolutionEntry entry) {
		// Each row needs its own TableEditor, as one editor tracks a single item and column. The
		// map entry is what marks the row as decorated for paint and lets dispose release it.
		final TableEditor tableEditor = new TableEditor(table);
		tableEditor.grabHorizontal = true;
		tableEditor.grabVertical = true;
		tableEditor.horizontalAlignment = SWT.LEFT;

		tableEditor.setEditor(controlsComposite, tableItem, tableItemIndex);
		entryToEditor.put(entry, tableEditor);
	}

	private void createEntryNameChangeButton(
			final Composite parentComposite,
			final IResolveSolutionEntry solutionEntry, final Color background) {
		// With alternative siblings there are two columns, for the name label and the Change
		// button. Otherwise only the label is created.
		final boolean areAltSiblingsAvailable = !Utility
				.isEmptyArray(solutionEntry.getAlternativeSiblings());

		final int columns = areAltSiblingsAvailable ? MAX_SUB_CONTROLS_NUMBER
				: MIN_SUB_CONTROLS_NUMBER;
		final Composite selectionComposite = createSelectionComposite(
				parentComposite, columns, background, solutionEntry);

		createEntryNameLabel(selectionComposite, background, solutionEntry);

		if (areAltSiblingsAvailable) {
			final Button bundleChangeEntry = new Button(selectionComposite,
					SWT.PUSH);
			bundleChangeEntry
					.setText(NLSMessages.BundleDependenciesProvider_Change_Button);
			final GridData gridData = new GridData();
			gridData.grabExcessHorizontalSpace = false;
			gridData.grabExcessVerticalSpace = true;
			gridData.verticalAlignment = GridData.FILL;
			bundleChangeEntry.setLayoutData(gridData);
			// The change listener reads the entry from the button's data.
			bundleChangeEntry.setData(solutionEntry);

			bundleChangeEntry.addSelectionListener(changeResolveSolutionListener);
		}
	}

	/**
	 * Creates a container composite.
	 * 
	 * @param parent
	 *            The parent composite
	 * @param columns
	 *            The columns number
	 * @param background
	 *            The desired composite background
	 * 
	 * @return A container composite
	 */
	private static Composite createContainerComposite(final Composite parent,
			final int columns, final Color background) {
		// Zero margins and vertical spacing let the composite fill the whole cell. GridLayout's
		// default horizontal spacing stays between sub controls.
		final Composite containerComposite = new Composite(parent, SWT.NONE);
		final GridLayout gridLayout = new GridLayout(columns, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		containerComposite.setLayout(gridLayout);

		final GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		containerComposite.setLayoutData(gridData);

		containerComposite.setBackground(background);

		return containerComposite;
	}

	/**
	 * Creates a selection composite.
	 * 
	 * @param parent
	 *            The parent composite
	 * @param columns
	 *            The columns number
	 * @param background
	 *            The desired composite background
	 * @param solutionEntry
	 *            The {@link IResolveSolutionEntry resolveSolutionEntry}
	 *            represented by the selection composite
	 * 
	 * @return A selection composite
	 */
	private Composite createSelectionComposite(final Composite parent,
			final int columns, final Color background,
			final IResolveSolutionEntry solutionEntry) {
		// Unlike the container, horizontal spacing is zero here as well.
		final Composite selectionComposite = new Composite(parent, SWT.NONE);
		final GridLayout gridLayout = new GridLayout(columns, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		selectionComposite.setLayout(gridLayout);

		final GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		selectionComposite.setLayoutData(gridData);

		selectionComposite.setBackground(background);

		// The entry stored here is what the notifier reads back as the clicked row's entry. This
		// holds both for clicks on this composite and, through getParent, for clicks on the name
		// label.
		attachMouseListeners(selectionComposite, solutionEntry);
		return selectionComposite;
	}

	private void createEntryNameLabel(final Composite parent,
			final Color background, final IResolveSolutionEntry solutionEntry) {
		int labelStyle = SWT.NONE;
		Color foregroundColor = null;
		// Separators are centred and drawn in the shadow colour. For other entries the null
		// foreground keeps the default colour.
		if (solutionEntry instanceof ResolveSolutionEntrySeparator) {
			labelStyle |= SWT.CENTER;
			foregroundColor = parent.getDisplay().getSystemColor(
					SWT.COLOR_WIDGET_NORMAL_SHADOW);
		}

		final Label labelEntryName = new Label(parent, labelStyle);
		final GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.horizontalIndent = ENTRY_NAME_HORIZONTAL_INDENT;
		labelEntryName.setLayoutData(gridData);
		labelEntryName.setBackground(background);
		labelEntryName.setForeground(foregroundColor);
		labelEntryName.setText(Utility.getListName(solutionEntry));
		attachMouseListeners(labelEntryName, solutionEntry);
	}

	private void attachMouseListeners(final Control control,
			final IResolveSolutionEntry solutionEntry) {
		// This replaces any data already stored on the control.
		control.setData(solutionEntry);
		// no notifier exists when no selection listeners were given
		if (selectionNotifier != null) {
			control.addMouseListener(selectionNotifier);
		}
	}

	private void createImageIconLabel(final Composite parent,
			final Color background, final IResolveSolutionEntry solutionEntry) {
		final Label labelImageIcon = new Label(parent, SWT.NONE);
		final GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = false;
		gridData.grabExcessVerticalSpace = true;
		labelImageIcon.setLayoutData(gridData);
		labelImageIcon.setBackground(background);

		final Image image = iconProvider.getIcon(solutionEntry);
		labelImageIcon.setImage(image);
	}

	private void updateCheckButtonEntry(final IResolveSolutionEntry entry,
			final Button entryCheckButton) {
		if ((entry == null) || (entryCheckButton == null)) {
			return;
		}

		final boolean isOptional = entry.isOptional();
		final boolean isMultiple = !Utility.isEmptyArray(entry
				.getMultipleSiblings());

		// all entries are selected by default
		entryCheckButton.setSelection(true);

		// Every button starts checked. Only optional or multiple entries get an enabled button and
		// are registered in entryToCheckButton. Required ones stay disabled and unregistered, so
		// they are always counted as selected.
		if (!isOptional && !isMultiple) {
			// required entry, should not change this state
			entryCheckButton.setEnabled(false);
		} else {
			entryCheckButton.setData(entry);
			entryToCheckButton.put(entry, entryCheckButton);
			entryCheckButton.addSelectionListener(resolveSolutionEntryCheckListener);
		}
	}
}
