package com.zalnoren.eclipse.mprm.logic;

import com.zalnoren.eclipse.mprm.internal.Activator;
import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.internal.images.UIResources;
import com.zalnoren.eclipse.mprm.wizard.BundleData;
import com.zalnoren.mprm.admin.softrepository.ClientBundle;
import com.zalnoren.mprm.admin.softrepository.ClientBundleRequirement;
import com.zalnoren.mprm.admin.softrepository.SoftwareRepositoryException;

import java.util.Locale;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Provides all functionality related with setting
 * information about the provided {@link ClientBundle} object
 * into {@link StyledText} and {@link Tree} widgets
 * which in the {@link Wizard} appear when
 * a {@link BundleData} object is selected from the available bundles list.
 * This object specifies the currently selected bundle 
 * whose metadata(description, extended requirements)
 * is obtained from the repository.
 */
public final class BundleMetaDataProvider extends LabelProvider
        implements ISelectionChangedListener, ITreeContentProvider {

	private final Wizard wizard;
	private final StyledText styledText;
	private final Tree requirementsTree;
    // the selected locale
    private Locale locale;

    /**
     * Created lazily by initCursor on first use, then reused for every later selection and
     * released in dispose.
     */
    private Cursor waitCursor;

	/**
	 * Constructs the object
	 * with the specified data.
	 * 
	 * @param wizard
	 * 		A {@link Wizard} object
	 * 		that is used to access current {@link WizardPage} object
	 * @param styledText
	 * 		A {@link StyledText} object to set
	 * 		a description of selected {@link ClientBundle} object
	 * @param requirementsTree
	 * 		A {@link Tree} to show 
	 * 		extended requirements of selected {@link ClientBundle} object
	 */
	public BundleMetaDataProvider(Wizard wizard, 
			StyledText styledText, Tree requirementsTree) {
		this.wizard = wizard;
		this.styledText = styledText;
		this.requirementsTree = requirementsTree;
	}

    /**
     * Set the locale that will be used to obtain the description of a bundle. 
     * @param locale selected locale or null for the default one.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider
	 * 		#inputChanged(
	 * 			org.eclipse.jface.viewers.Viewer, 
	 * 			java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, 
			Object oldInput, Object newInput) {
		// A new input clears the previous bundle's description and requirements, so metadata from
		// an earlier list never stays visible.
		styledText.setText(NLSMessages.BundleMetaDataProvider_Select_Bundle_Text);
		if (requirementsTree != null) {
			requirementsTree.removeAll();
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider
	 * 		#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		// Returns null for anything but a BundleData[]; an Object[] that happens to hold
		// BundleData elements still fails the component-type check.
		if (inputElement == null) {
			return null;
		}
		if (inputElement.getClass().isArray() == false) {
			return null;
		}
		if (inputElement.getClass().getComponentType() != BundleData.class) {
			return null;
		}
		return (BundleData[]) inputElement;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider
	 * 		#getParent(java.lang.Object)
	 */
	public Object getParent(Object element) {
		// The list is flat: no element has a parent or children.
		return null;
	}


	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider
	 * 		#getChildren(java.lang.Object)
	 */
	public Object[] getChildren(Object parentElement) {
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider
	 * 		#hasChildren(java.lang.Object)
	 */
	public boolean hasChildren(Object element) {
		return false;
	}

    public Image getImage(Object element) {
        return UIResources.getImage("com.zalnoren.tools.mprm.eclipse.plugin_object_1-1_icon");
    }

    /**
     * SWT cursors hold native resources that garbage collection does not free, so the lazily
     * created one is disposed here.
     */
    @Override
    public void dispose() {
        if (waitCursor != null) {
            waitCursor.dispose();
            waitCursor = null;
        }
        super.dispose();
    }

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionChangedListener
	 * 		#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		// Empty, non-structured or non-BundleData selections leave clientBundle null, which clears
		// both the description and the requirements tree.
		ISelection selection = event.getSelection();
		ClientBundle clientBundle = null;
		if (selection.isEmpty() == false) {
			if (selection instanceof IStructuredSelection) {
				IStructuredSelection structuredSelection =
					(IStructuredSelection) selection;
				Object firstElem = 
					structuredSelection.getFirstElement();
				if (firstElem instanceof BundleData) {
					BundleData dataObj = 
						(BundleData) firstElem;
					clientBundle = dataObj.bundle;
				}
			}
		}
		try {
			// Clearing first means a message from an earlier failed selection does not remain
			// after a successful one.
			setErrorMessage(null);
			setBundleDescription(clientBundle);
			setBundleRequirements(clientBundle);
		} catch (Exception e) {
			// The full exception goes only to the log; the page shows a short message pointing to
			// the error log.
			String baseMessage =
				NLSMessages.BundleMetaDataProvider_Load_Bundle_Error;
			Activator.log(IStatus.ERROR, baseMessage, e);
			setErrorMessage(NLS.bind(
					NLSMessages.BundleMetaDataProvider_See_Error_Log, 
					baseMessage));
		}
	}
	
	/**
	 * Set the description of the provided 
	 * bundle into {@link StyledText}.
	 * 
	 * @param bundle
	 * 		The {@link ClientBundle} 
	 * 		to set it's description
	 */
	private void setBundleDescription(ClientBundle bundle) throws Exception {
		// No bundle selected: the area is left blank, not filled with the "no description" text.
		if (bundle == null) {
			styledText.setText("");
			return;
		}
		styledText.setText(NLSMessages.BundleMetaDataProvider_Load_Description);
		String description = getDescription(bundle);
		if (description == null) {
			styledText.setText(
					NLSMessages.BundleMetaDataProvider_No_Description);
		} else {
			styledText.setText(description);
			// The style ranges are computed from the same string just set, so their offsets match
			// the displayed text.
			styledText.setStyleRanges(com.zalnoren.eclipse.mprm.internal.dependency.Utility.getDescriptionStyleRanges(
					description));
		}
	}
	
	/**
	 * Set the information about extended requirements 
	 * of the provided bundle into {@link Tree} widget.
	 * 
	 * @param bundle
	 * 		A {@link ClientBundle} 
	 * 		to show it's extended requirements
	 * @throws SoftwareRepositoryException
	 * 		In case an exception occurs
	 * 		during reading the extended requirements
	 */
	private void setBundleRequirements(ClientBundle bundle) 
			throws SoftwareRepositoryException {
		// The finally block restores redraw and the cursor on every path, including the early
		// return for a null bundle and a repository exception.
		try {
			initCursor();
			wizard.getShell().setCursor(waitCursor);
			requirementsTree.setRedraw(false);
			requirementsTree.removeAll();
			if (bundle == null) {
				return;
			}
			ClientBundleRequirement [] clientBundleRequirements 
				= bundle.getExtendedRequirements();
			for (int i = 0; i < clientBundleRequirements.length; i++) {
				ClientBundleRequirement currentRequirement 
					= clientBundleRequirements[i];
				TreeItem treeItem = 
					new TreeItem(requirementsTree, SWT.NONE);
				treeItem.setText(com.zalnoren.eclipse.mprm.internal.dependency.Utility.getListName(currentRequirement));
				treeItem.setImage(UIResources.getImage(
						"com.zalnoren.tools.mprm.eclipse.requirement_object_icon"));
			}
		} finally {
			if (requirementsTree != null) {
				requirementsTree.setRedraw(true);
			}
			wizard.getShell().setCursor(null);
		}
	}

	/**
	 * Changes the current error message 
	 * with the provided one.
	 * 
	 * @param message
	 * 		The new error message
	 */
	private void setErrorMessage(String message) {
		// The cast requires the wizard's current page to be a WizardPage.
		WizardPage wizardPage = 
			(WizardPage) wizard.getContainer().getCurrentPage();
		wizardPage.setErrorMessage(message);
	}

    /**
     * Returns the description from the specified bundle.
     * 
     * @param bundle The specified {@link ClientBundle}.
     */
    private String getDescription(ClientBundle bundle)
            throws Exception {
        try {
            initCursor();
            // This resets the cursor itself on return, so setBundleRequirements sets it again for
            // its own work.
            wizard.getShell().setCursor(waitCursor);
            return com.zalnoren.eclipse.mprm.internal.dependency.Utility.getDescription(bundle, locale);
        } finally {
            wizard.getShell().setCursor(null);
        }
    }

    /**
     * Needs the wizard's shell to exist, since the cursor is created on its display.
     */
    private void initCursor() {
        if (waitCursor != null) {
            return;
        }
        waitCursor = 
            new Cursor(wizard.getShell().getDisplay(), SWT.CURSOR_WAIT);
    }

}
