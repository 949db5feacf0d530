/*
 * Wizard page that lists mPRM servers through an MprmServersComposite and passes the chosen server
 * to the wizard. createControl builds the composite and registers the page as its selection
 * listener. Each selection refreshes the wizard buttons and caches the selection, which
 * getSelectedServer returns. Next is enabled only while the composite reports a selection, and the
 * page counts as complete only while it is hidden.
 */
package com.zalnoren.eclipse.mprm.wizard;

import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.internal.ServerData;
import com.zalnoren.eclipse.mprm.internal.images.UIResources;
import com.zalnoren.eclipse.mprm.logic.MprmServersComposite;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.pde.internal.ui.SWTFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

/**
 * Wizard page for selecting an mPRM server.
 */
public class SelectMPRMServerPage extends WizardPage implements SelectionListener {
	
	/**
	 * The name for this page.
	 */
	private static final String PAGE_NAME = NLSMessages.SelectMPRMServerPage_Page_Name;
	
	/**
	 * Contains data for current servers.
	 */
	private MprmServersComposite mprmServersComposite;
	
	/**
	 * Selected serverData.
	 */
	private ServerData selected;
	
	/**
	 * Creates a new <code>SelectMPRMServerPage</code>.
	 */
	protected SelectMPRMServerPage() {
		super(PAGE_NAME);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		// A single-column composite that fills the parent with zero margins holds the server list.
		Composite comp = SWTFactory.createComposite(parent, 1, 1, GridData.FILL_BOTH, 0, 0);
		
		//contents group
		mprmServersComposite = new MprmServersComposite();
		mprmServersComposite.createContents(comp);
		// Listening here lets each selection change re-run canFlipToNextPage through
		// updateButtons.
		mprmServersComposite.addSelectionListener(this);
		
		setControl(comp);
	}
	
	@Override
	public String getTitle() {
		return NLSMessages.SelectMPRMServerPage_mPRM_Servers_Title;
	}
	
	@Override
	public String getDescription() {
		return NLSMessages.SelectMPRMServerPage_Description;
	}
	
	@Override
	public Image getImage() {
		return UIResources.getImage("com.zalnoren.tools.mprm.eclipse.mprm_server_wizard_icon");
	}
	
	@Override
	public void dispose() {
		super.dispose();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.DialogPage#setWizard(org.eclipse.jface.wizard.IWizard)
	 */
	@Override
	public void setWizard(IWizard newWizard) {
		// Later calls are ignored, so the page stays bound to the first wizard it is given.
		if (getWizard() != null) {
			return;
		}	
		super.setWizard(newWizard);
	}
	
	/**
	 * 
	 * @return <code>true</code> if a server is selected
	 */
	public boolean canFlipToNextPage() {
		// Reads the composite's live selection rather than the cached field, so createControl must
		// have run before this is called.
		if (mprmServersComposite.getSelection() != null) {
			return true;
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e) {}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent e) {
		// Buttons are refreshed before the cached field is updated; this order is harmless because
		// canFlipToNextPage reads the composite directly.
		getWizard().getContainer().updateButtons();
		selected = mprmServersComposite.getSelection();
		setErrorMessage(null);		
	}
	
	/**
	 * 
	 * @return server data for selected server
	 */
	public ServerData getSelectedServer() {
		return selected;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.WizardPage#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		// Completion is the inverse of visibility: while the page is shown isPageComplete is
		// false, and once it is hidden it becomes true.
		setPageComplete(!visible);
		super.setVisible(visible);
		// The help context is set again on every visibility change, whether the page is shown or
		// hidden.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.zalnoren.tools.mprm.eclipse.select_mprm_wizard");
	}
}
