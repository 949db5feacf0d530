package com.zalnoren.eclipse.mprm.wizard;

import com.zalnoren.eclipse.mprm.internal.Activator;
import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.internal.images.UIResources;
import com.zalnoren.eclipse.mprm.logic.BundleDataCheckStateProvider;
import com.zalnoren.eclipse.mprm.logic.BundleMetaDataProvider;
import com.zalnoren.eclipse.mprm.logic.Utility;
import com.zalnoren.eclipse.mprm.logic.VariableManager;
import com.zalnoren.eclipse.mprm.logic.VariablePath;
import com.zalnoren.mprm.admin.softrepository.ClientBundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.ui.StringVariableSelectionDialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * 
 * Wizard page used for selecting the bundles for repository update.
 * User can choose the bundles visible in the viewer, set the
 * directory location where they will be stored locally and specify
 * if he wants the controller bundles to be skipped during the 
 * update. He is also able to see additional information
 * about selected bundles.
 */
public class SelectBundlesPage extends AbstractSelectBundlesPage 
							  implements ICheckStateListener, SelectionListener, ModifyListener {
	
	/**
	 * Folder name for bundles.
	 */
	private static final String BUNDLES_DIR_NAME = "bundles";
	/**
	 * Delay used to wait between every key press.
	 */
	private static final int TYPING_DELAY = 200;
	
	/**
	 * The name for this page.
	 */
	private static final String PAGE_NAME = NLSMessages.SelectBundlesPage_Page_Name;
	
	/**
	 * Default location for storing downloaded bundles.
	 */
	private VariablePath defaultLocation;
	
	/**
	 * Stores all bundles data passed by downdload bundles operation.
	 */
	private BundleData[] bundlesData;
	
	/**
	 * Job for asynchronous validation of repository location path.
	 */
	private ValidationJob validationJob;
	
	/**
	 * Locale used for meta data retrievals.
	 */
	private Locale locale;
	
	/**
	 * Bundle provider for selected bundle information from the metadata.
	 */
	private BundleMetaDataProvider bundleMetaDataProvider;

	/**
	 * Creates a new <code>SelectBundlesPage</code>.
	 * @throws CoreException
	 */
	protected SelectBundlesPage() throws CoreException {
		super(PAGE_NAME);
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.eclipse.mprm.wizard.AbstractSelectBundlesPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		
		attachProviders();
		attachListeners();
		
		// The tree has no input yet here, so this normally leaves the page incomplete until
		// setVisible fills it.
		boolean isPageValid = validatePage();
		setPageComplete(isPageValid);
	}
	
	/**
	 * Load data for bundles and properties for downloading.
	 * @param bundles List with remote admin client bundles
	 * @param locale used for meta data retrieval
	 * @param targetDefinitionId
	 * @throws CoreException
	 */
	public void loadData(List<ClientBundle> bundles, Locale locale, String targetDefinitionId) throws CoreException {
		this.locale = locale;
		defaultLocation = getDefaultBundlesLocation(targetDefinitionId);
		// The provider is created once and reused. Only the locale is refreshed on each load.
		setBundleMetaDataProvider();
		//convert ClientBundle to BundleData
		if (bundles == null) {
			// A null list leaves the viewer's previous input in place, because addBundlesData
			// returns early on null.
			bundlesData = null;
		} else {
			ClientBundle[] bundlesArray = new ClientBundle[bundles.size()];
			bundles.toArray(bundlesArray);
			bundlesData = Utility.toBundleData(bundlesArray);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.WizardPage#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		
		if (!visible) {
			return;
		}
		//initialize path
		if (defaultB.getSelection()) {
			pathTF.setText(defaultLocation.getExpressionPath());
		}
		
		addBundlesData();
		
		// Validation runs after the viewer has its input, so the tree items it inspects exist.
		boolean isPageValid = validatePage();
		setPageComplete(isPageValid);
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.zalnoren.tools.mprm.eclipse.select_bundles_wizard");
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.DialogPage#setWizard(org.eclipse.jface.wizard.IWizard)
	 */
	@Override
	public void setWizard(IWizard newWizard) {
		// Only the first wizard is kept; later calls are ignored, so the page stays bound to its
		// original owner.
		if (getWizard() != null) {
			return;
		}	
		super.setWizard(newWizard);
	}
	
	@Override
	public String getTitle() {
		return NLSMessages.SelectBundlesPage_Preview_Bundles_Title;
	}
	
	@Override
	public String getDescription() {
		return NLSMessages.SelectBundlesPage_Descriptoin;
	}
	
	@Override
	public void dispose() {
		if (validationJob != null) {
			validationJob.cancel();
		}
		super.dispose();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ICheckStateListener#checkStateChanged(org.eclipse.jface.viewers.CheckStateChangedEvent)
	 */
	public void checkStateChanged(CheckStateChangedEvent event) {
		// Mirrors the checkbox into the model. Every entry equal to the event element is updated,
		// not just the first.
		if (bundlesData != null) {
			Object eventElement = event.getElement();
			for (int i = 0; i < bundlesData.length; i++) {
				if (eventElement.equals(bundlesData[i])) {
					bundlesData[i].checked = event.getChecked();
				}
			}
		}
		
		boolean isPageValid = validatePage();
		setPageComplete(isPageValid);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent e) {
		Object eventSource = e.getSource();
		
		if (eventSource == defaultB) {
			defaultLocationButtonSelected();			
		} else if (eventSource == variablesButton) {
			variablesButtonSelected();
		} else if (eventSource == browseB) {
			browseButtonSelected();
		} else if (eventSource == selectAllButton) {
			selectAllButtonSelected();
		} else if (eventSource == deselectAllButton) {
			deselectAllButtonSelected();
		} else if (eventSource == skipDependenciesButton) {
			skipDependenciesButtonSelected();
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		// Default selection (e.g. Enter) is handled exactly like a click.
		widgetSelected(e);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
	 */
	public void modifyText(ModifyEvent e) {
		Object eventSource = e.getSource();
		
		if (eventSource == pathTF) {
			pathTextModified();
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.WizardPage#canFlipToNextPage()
	 */
	@Override
	public boolean canFlipToNextPage() {
		// While "skip dependencies" is selected the Next button stays disabled even on a complete
		// page. Otherwise Next follows page completeness.
		if (skipDependenciesButton.getSelection()) {
			return false;
		} else if (isPageComplete()) {
			return true;
		}
		return false;
	}
	
	/**
	 * 
	 * @return the bundle data in checked state
	 */
	public BundleData[] getCheckedBundles() {
		return getCheckedBundlesData();
	}
	
	/**
	 * 
	 * @return <code>true</code> if the user does not want to download dependent
	 * bundles
	 */
	public boolean skipDependencies() {
		return skipDependenciesButton.getSelection();
	}
	
	/**
	 * 
	 * @return the path selected by the user
	 */
	public VariablePath getPath() {
		return new VariablePath(pathTF.getText());
	}
	
	/**
	 * Create the bundle meta data provider if not already created.
	 */
	private void setBundleMetaDataProvider() {
		if (bundleMetaDataProvider == null) {
			bundleMetaDataProvider = new BundleMetaDataProvider((Wizard) getWizard(), descriptionText, stateReasonsTree);
		}
		bundleMetaDataProvider.setLocale(locale);
	}
	
	/**
	 * Check if the text in the path field was changed.
	 */
	private void pathTextModified() {
		// Debounces typing: each edit cancels any pending validation and schedules a new one
		// TYPING_DELAY (200 ms) later, so the path is validated once the user pauses. The job is
		// created lazily on the path field's display because UIJob runs in the UI thread.
		if (validationJob == null) {
			validationJob = new ValidationJob(pathTF.getDisplay(), NLSMessages.SelectBundlesPage_Page_Validation);
		} else {
			validationJob.cancel();
		}
		validationJob.schedule(TYPING_DELAY);
	}
	
	/**
	 * Open variables dialog to select an existing variable and appends it's value to the path where the bundles
	 * will be downloaded.
	 */
	private void variablesButtonSelected() {
		StringVariableSelectionDialog variablesDialog = new StringVariableSelectionDialog(variablesButton.getShell());
		variablesDialog.setBlockOnOpen(true);
		
		if (variablesDialog.open() == Window.OK) {
			String variableExpression = variablesDialog.getVariableExpression();
			// The variable expression is appended to the end of the text, not inserted at the
			// caret.
			pathTF.setText(pathTF.getText() + variableExpression);
		}
	}

	/**
	 * Check if the default directory was selected. Disable the path, browse and variables 
	 * controls in this case and set the default directory path for bundles as the path text.
	 */
	private void defaultLocationButtonSelected() {
		boolean selection = defaultB.getSelection();
		pathTF.setEnabled(!selection);
		browseB.setEnabled(!selection);
		variablesButton.setEnabled(!selection);
		
		// When the default is unticked, the current text is kept so the user can edit from it.
		if (selection) {
			pathTF.setText(defaultLocation.getExpressionPath());
		}		
	}
	
	/**
	 * Open the directory dialog where user can search for a
	 * directory to be used for downloading bundles.
	 */
	private void browseButtonSelected() {
		try {
			DirectoryDialog dialog = new DirectoryDialog(browseB.getShell());
			// Resolving the current path may throw. In that case no dialog opens, and the page is
			// re-validated to show why.
			dialog.setFilterPath(getPath().getPath());
			dialog.setText(NLSMessages.SelectBundlesPage_Directory_Dialog_Title);
			
			String selected = dialog.open();
			if (selected != null) {
				pathTF.setText(selected);
			}
		} catch (CoreException e) {
			//path is not valid -> validate
			boolean isValidPage = validatePage();
			setPageComplete(isValidPage);
		}
	}
	
	/**
	 * Select all bundles.
	 */
	private void selectAllButtonSelected() {
		selectAll(true);
	}
	
	/**
	 * Deselect all bundles.
	 */
	private void deselectAllButtonSelected() {
		selectAll(false);
	}
	
	/**
	 * Do the check state selection for all elements in the tree. 
	 * @param state
	 */
	public void selectAll(boolean state) {
		// Only top-level items are touched. The model flag is set directly because programmatic
		// setChecked raises no check-state event.
		TreeItem[] items = ((Tree) bundlesViewer.getControl()).getItems();
		for (int i = 0; i < items.length; i++) {
			TreeItem item = items[i];
			item.setChecked(state);
			Object data = item.getData();
			if (data instanceof BundleData) {
				((BundleData) data).checked = state;
			}
		}
		setPageComplete(validatePage());
	}
	
	/**
	 * Do not download dependent bundles for selected bundles.
	 */
	private void skipDependenciesButtonSelected() {
		boolean isPageValid = validatePage();
		setPageComplete(isPageValid);
	}
	
	/**
	 * Set the providers used by the viewer.
	 */
	private void attachProviders() {
		setBundleMetaDataProvider();
		bundlesViewer.addSelectionChangedListener(bundleMetaDataProvider);
		bundlesViewer.setLabelProvider(new BundleLabelProvider());
		bundlesViewer.setContentProvider(bundleMetaDataProvider);
		if (bundlesViewer instanceof CheckboxTreeViewer) {
			((CheckboxTreeViewer) bundlesViewer).setCheckStateProvider(new BundleDataCheckStateProvider());
		}
		// BundleData pairs use their own compareTo. Any other elements fall back to the default
		// label-based order.
		bundlesViewer.setSorter(new ViewerSorter() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof BundleData && e2 instanceof BundleData) {
					return ((BundleData) e1).compareTo((BundleData) e2);
				} 
				return super.compare(viewer, e1, e2);
			}
		});
	}
	
	/**
	 * Attach the listeners for this page.
	 */
	private void attachListeners() {
		if (bundlesViewer instanceof CheckboxTreeViewer) {
			((CheckboxTreeViewer) bundlesViewer).addCheckStateListener(this);
		}
		defaultB.addSelectionListener(this);
		variablesButton.addSelectionListener(this);
		browseB.addSelectionListener(this);
		selectAllButton.addSelectionListener(this);
		deselectAllButton.addSelectionListener(this);
		skipDependenciesButton.addSelectionListener(this);
		pathTF.addModifyListener(this);
	}
	
	/**
	 * Validate the page and returns true if the page has no errors. An error occurs in the
	 * following situations: the path is invalid, the directory cannot be created or
	 * no items are checked.
	 * 
	 * @return <code>true</code> if the page is validated successfully
	 */
	private boolean validatePage() {
		// Path checks come first, so a path error wins over "nothing selected". A CoreException's
		// message is shown as the error.
		setErrorMessage(null);
		VariablePath varPath = new VariablePath(pathTF.getText());
		
		try {
			if (!varPath.isValid()) {
				setErrorMessage(NLSMessages.SelectBundlesPage_Invalid_Directory_Error);
				return false;
			} else if (!varPath.canCreate()) {
				setErrorMessage(NLSMessages.SelectBundlesPage_Cannot_Create_Directory_Error);
				return false;
			}
		} catch (CoreException ce) {
			setErrorMessage(ce.getMessage());
			return false;
		}
		
		// This reads the viewer's top-level items rather than bundlesData, and succeeds at the
		// first checked one.
		TreeItem[] items = bundlesViewer.getTree().getItems();
		for (int i = 0; i < items.length; i++) {
			TreeItem treeItem = items[i];
			Object data = treeItem.getData();
			if (data instanceof BundleData && ((BundleData) data).checked) {
				setMessage(NLSMessages.SelectBundlesPage_Download_Selected_Bundles);
				return true;
			}
		}
		// An empty selection sets a plain message, not an error. The page is only marked
		// incomplete.
		setMessage(NLSMessages.SelectBundlesPage_No_Selection);
		return false;
	}
	
	/**
	 * Add passed BundleData to data and bundles list. 
	 */
	private void addBundlesData() {
		if (bundlesData == null) {
			return;
		}
		
		//set all elements to viewer
		bundlesViewer.setInput(bundlesData);
		// Re-layout the parent so the tree is sized to its new contents.
		bundlesViewer.getTree().getParent().layout();
	}
	
	/**
	 * Get checked bundles and create array with them as elements.
	 * @return bundle data for checked bundles
	 */
	private BundleData[] getCheckedBundlesData() {
		// Returns null when no data was loaded, and an empty array when nothing is checked.
		if (bundlesData == null) {
			return null;
		}
		List<BundleData> result = new ArrayList<BundleData>();
		for (int i = 0; i < bundlesData.length; i++) {
			if (bundlesData[i].checked) {
				result.add(bundlesData[i]);
			}
		}
		return result.toArray(new BundleData[result.size()]);
	}
	
	/**
	 * @param targetDefinitionId
	 * @return the default bundles download location
	 * @throws CoreException
	 */
	private static VariablePath getDefaultBundlesLocation(String targetDefinitionId) throws CoreException {
		// Builds <stateLocation><sep>bundles<sep><targetDefinitionId>. For example, a 10-char
		// state location and id "t1" give 10 + 7 + 2 + 2 = 21 chars, exactly the buffer capacity.
		// A null id throws NullPointerException.
		String stateLocation = Activator.getDefault().getStateLocation().toOSString();
		StringBuffer defaultLocation = new StringBuffer(stateLocation.length() 
														+ BUNDLES_DIR_NAME.length() 
														+ targetDefinitionId.length()
														+ 2); //2 for two file separator characters
		defaultLocation.append(stateLocation);
		defaultLocation.append(File.separatorChar);
		defaultLocation.append(BUNDLES_DIR_NAME);
		defaultLocation.append(File.separatorChar);
		defaultLocation.append(targetDefinitionId);
	
		// The OS path is turned into a VariablePath. Its expression form is what the path field
		// shows.
		return VariableManager.performVariableSubstitution(
				defaultLocation.toString(), "workspace_loc");
	}
	
	/**
	 * Job for asynchronous validation of specified by user path.
	 */
	private class ValidationJob extends UIJob {
		
		/**
		 * @param jobDisplay
		 * @param name of this job
		 */
		public ValidationJob(Display jobDisplay, String name) {
			super(jobDisplay, name);
		}

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			// A cancel that arrives after the job has been picked up still skips validation, so a
			// stale path is never validated.
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			
			boolean isPageValid = validatePage();
			setPageComplete(isPageValid);
			
			return Status.OK_STATUS;
		}
	}
	
	/**
	 * Label provider for bundles.
	 */
	private class ToolTipLabelProvider extends CellLabelProvider implements ILabelProvider {
		@Override
		public Image getImage(Object aElement) {
			return UIResources.getImage("com.zalnoren.tools.mprm.eclipse.plugin_object_1-1_icon");
		}

		@Override
		public String getText(Object aElement) {
			return getColumnText(aElement, 0);
		}

		@Override
		public void update(ViewerCell aCell) {
			// Deliberately draws nothing; subclasses render the cell.
			return;
		}
	}

	/**
	 * Label provider for bundles that shows the text after the first space in gray.
	 */
	private class BundleLabelProvider extends ToolTipLabelProvider {
		public Image getColumnImage(Object aElement, int aColumnIndex) {
			return UIResources.getImage("com.zalnoren.tools.mprm.eclipse.plugin_object_1-1_icon");
		}

		public String getColumnText(Object aElement, int aColumnIndex) {
			return SelectBundlesPage.getColumnText(aElement, aColumnIndex);
		}

		@Override
		public void update(ViewerCell aCell) {
			Object element = aCell.getElement();
			int columnIndex = aCell.getColumnIndex();

			String text = getColumnText(element, columnIndex);

			if (columnIndex == 0) {
				// The part after the first space is grayed. A leading space (pos 0) or no space
				// leaves the text unstyled. For example, "org.a 1.0" gives pos 5: "org.a" uses the
				// default colors and gray starts at index 6.
				int pos = text.indexOf(' ');

				if (pos > 0) {
					String name = text.substring(0, pos);

					List styles = new ArrayList();
					TextStyle style = new TextStyle();
					// A fresh TextStyle has null colors, so this range uses the tree's default
					// foreground and background.
					styles.add(new StyleRange(0, name.length(), style.foreground, style.background));

					styles.add(new StyleRange(name.length() + 1, text.length() - name.length() - 1, Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY), style.background));

					aCell.setStyleRanges((StyleRange[]) styles.toArray(new StyleRange[styles.size()]));
				}
			}

			aCell.setText(text);
			aCell.setImage(getColumnImage(element, columnIndex));
		}
	}

	private static String getColumnText(Object element, int columnIndex) {
		// Every column shows the element's toString(); a null element shows empty text.
		return (element == null) ? "" : element.toString();
	}
}
