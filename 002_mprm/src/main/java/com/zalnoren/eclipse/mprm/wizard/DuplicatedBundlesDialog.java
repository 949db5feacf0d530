/*
 * Lets the user choose which bundles, among those already present in the target platform, should
 * be downloaded again. The map keys become rows of a checkbox table, sorted by their label text,
 * and the map values are not shown. Download All and Skip All check or clear every row. On OK the
 * checked rows are copied into an array that getBundlesForUpdate returns after the dialog closes.
 */
package com.zalnoren.eclipse.mprm.wizard;

import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.internal.images.UIResources;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.pde.core.target.TargetBundle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Duplicated bundles dialog. Used when bundle(s) with same global id and version already exist in
 * the current target platform.
 */
public final class DuplicatedBundlesDialog extends TitleAreaDialog implements SelectionListener {

    /**
     * Keyed by BundleData, whose equals and hashCode use global id and version; only the key set
     * is displayed.
     */
    private final Map<BundleData, List<TargetBundle>> bundlesToResolve;

    private CheckboxTableViewer bundlesViewer;

    private Button buttonUpdateAll;

    private Button buttonSkipAll;

    /**
     * Filled only in okPressed; it stays null if the dialog is closed any other way.
     */
    private BundleData[] checked;

    public DuplicatedBundlesDialog(Shell parentShell, Map<BundleData, List<TargetBundle>> bundlesToResolve) {
        super(parentShell);
        this.bundlesToResolve = bundlesToResolve;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        // set help
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.tools.mprm.eclipse.dup_bundles_dialog"); //$NON-NLS-1$

        Composite parentDialogArea = (Composite) super.createDialogArea(parent);
        Composite childComposite = createChildComposite(parentDialogArea);

        bundlesViewer = CheckboxTableViewer.newCheckList(childComposite, SWT.BORDER);
        GridData viewerData = new GridData(GridData.FILL_BOTH);
        // Spanning two rows lets the table run alongside both buttons, which stack in the second
        // column.
        viewerData.verticalSpan = 2;
        bundlesViewer.getControl().setLayoutData(viewerData);

        // Created after the viewer, so the buttons fall into the second column beside it.
        createButtons(childComposite);

        bundlesViewer.setContentProvider(new IStructuredContentProvider() {

            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }

            public void dispose() {
            }

            public Object[] getElements(Object inputElement) {
                // Ignores inputElement and reads the field, so the argument to setInput only
                // triggers the refresh.
                return bundlesToResolve.keySet().toArray();
            }
        });

        bundlesViewer.setLabelProvider(new ITableLabelProvider() {

            public Image getColumnImage(Object element, int columnIndex) {
                // Every row and column gets the same icon.
                return UIResources.getImage("com.zalnoren.tools.mprm.eclipse.plugin_object_1-1_icon"); //$NON-NLS-1$
            }

            public String getColumnText(Object element, int columnIndex) {
                // BundleData.toString, which joins global id and version through Utility.toString.
                return element.toString();
            }

            public void addListener(ILabelProviderListener listener) {

            }

            public void dispose() {

            }

            public boolean isLabelProperty(Object element, String property) {
                return false;
            }

            public void removeListener(ILabelProviderListener listener) {

            }
        });

        bundlesViewer.setSorter(new ViewerSorter(){

            public int compare(Viewer viewer, Object e1, Object e2) {
                // Orders rows alphabetically by their label text rather than by
                // BundleData.compareTo.
                return e1.toString().compareTo(e2.toString());
            }} );

        bundlesViewer.setInput(bundlesToResolve);
        // Runs after the shell exists, since it sets the shell text.
        decorate();
        return parentDialogArea;
    }

    private static Composite createChildComposite(Composite parent) {
        Composite childComposite = new Composite(parent, SWT.NONE);
        childComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        GridLayout gridLayout = new GridLayout(2, false);
        childComposite.setLayout(gridLayout);
        return childComposite;
    }

    private void createButtons(Composite parent) {
        this.buttonUpdateAll = createButton(parent, NLSMessages.DuplicatedBundlesDialog_Download_All_Button);

        this.buttonSkipAll = createButton(parent, NLSMessages.DuplicatedBundlesDialog_Skip_All_Button);
    }

    private Button createButton(Composite parent, String message) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(message);
        GridData gridData = new GridData();
        gridData.horizontalAlignment = SWT.FILL;
        gridData.verticalAlignment = SWT.TOP;
        button.setLayoutData(gridData);
        // The dialog itself handles both buttons in widgetSelected.
        button.addSelectionListener(this);
        return button;
    }

    private void decorate() {
        setMessage(NLSMessages.DuplicatedBundlesDialog_Duplicated_Bundles_Message);
        setTitle(NLSMessages.DuplicatedBundlesDialog_Duplicated_Bundles_Title);
        getShell().setText(NLSMessages.DuplicatedBundlesDialog_Duplicated_Bundles_Conflict);
        setTitleImage(UIResources.getImage("com.zalnoren.tools.mprm.eclipse.duplicated_plugins_wizard_icon")); //$NON-NLS-1$
    }

    public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
    }

    public void widgetSelected(SelectionEvent e) {
        Object eventSource = e.getSource();
        // Identity comparison tells the two buttons apart; any other source is ignored.
        if (buttonUpdateAll == eventSource) {
            bundlesViewer.setAllChecked(true);
        } else if (buttonSkipAll == eventSource) {
            bundlesViewer.setAllChecked(false);
        }
    }

    protected void okPressed() {
        // Copied before super.okPressed closes the dialog and the table is gone. Each cast holds
        // because the content provider supplies only BundleData keys.
        Object[] checkedObj = bundlesViewer.getCheckedElements();
        checked = new BundleData[checkedObj.length];
        for (int i = 0; i < checkedObj.length; i++) {
            checked[i] = (BundleData) checkedObj[i];
        }

        super.okPressed();
    }

    public BundleData[] getBundlesForUpdate() {
        // Null unless OK was pressed; an empty array if OK was pressed with nothing checked.
        return checked;
    }
}
