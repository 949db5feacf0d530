/*
 * Eclipse PDE target-location wizard: the user picks a server, chooses remote bundles, optionally
 * reviews a dependency solution, and then the chosen bundles are downloaded into a folder and
 * written into the target definition. getNextPage drives the pages. Leaving the first page saves
 * the server list, builds a TargetPlatformManager from the target given to setTarget, opens an
 * MprmManager and fetches the bundle list. Leaving the second page computes a resolve solution for
 * the third. performFinish picks a finish path by the current page. Slow calls run through
 * getContainer().run, and results come back through one-element arrays. The shared MprmManager is
 * closed when it is replaced and on dispose.
 */
package com.zalnoren.eclipse.mprm.wizard;

import com.zalnoren.eclipse.mprm.internal.Activator;
import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.internal.ServerData;
import com.zalnoren.eclipse.mprm.internal.ServerList;
import com.zalnoren.eclipse.mprm.internal.images.UIResources;
import com.zalnoren.eclipse.mprm.logic.MprmManager;
import com.zalnoren.eclipse.mprm.logic.TargetPlatformManager;
import com.zalnoren.eclipse.mprm.logic.Utility;
import com.zalnoren.eclipse.mprm.logic.VariablePath;
import com.zalnoren.eclipse.mprm.resolve.IResolveSolution;
import com.zalnoren.mprm.admin.softrepository.ClientBundle;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.pde.core.target.ITargetDefinition;
import org.eclipse.pde.core.target.ITargetLocation;
import org.eclipse.pde.core.target.TargetBundle;
import org.eclipse.pde.ui.target.ITargetLocationWizard;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

public final class ProvisionerWizard extends Wizard 
implements ITargetLocationWizard{
	
	/**
	 * Pages are compared by identity in getNextPage and performFinish to decide which step the
	 * user is on.
	 */
	private SelectMPRMServerPage selectMprmPage1;
  private SelectBundlesPage selectBundlesPage2;
  private DependenciesPage dependenciesPage3;
  
  /**
   * Recreated each time the user leaves the first page and closed in dispose; every remote call
   * (list, resolve, download) goes through it.
   */
  private MprmManager mprmManager;	
  private TargetPlatformManager targetPlatformManager;  
  /**
   * Supplied by setTarget; it must be set before the first Next, because initTargetPlatformManager
   * wraps it.
   */
  private ITargetDefinition targetDef;

  public ProvisionerWizard(){
		super();
		// Required because every long operation below is run through the container with a progress
		// monitor.
		setNeedsProgressMonitor(true);
	}

	@Override
	public String getWindowTitle() {		
		return NLSMessages.ProvisionerWizard_Add_Content;
	}

	@Override
	public Image getDefaultPageImage() {
		return UIResources.getImage("com.zalnoren.tools.mprm.eclipse.plugins_wizard_icon"); //$NON-NLS-1$
	}
	
	/**
	 * Finishing is allowed from the bundle page (resolve or skip dependencies automatically) and
	 * from the dependencies page (use the user's picks); from the server page it returns false.
	 * Any exception is shown on the current page and logged, and the wizard stays open.
	 */
	@Override
  public boolean performFinish(){   
	  IWizardPage currentPage = getContainer().getCurrentPage();
	  try{   
	    if (currentPage == selectBundlesPage2){
	      return this.performFinishOnPage2();
	    }else if(currentPage==dependenciesPage3){
        return this.performFinishOnPage3();
	    }else {
	      return false;
	    }
	  }catch(Exception e){
	    this.handleWizardException(NLSMessages.ProvisionerWizard_Error_Occured_On_Finish, e);
	    return false;
	  }   
  }
	
  /**
   * Returns no locations; the bundles are added to the target by updateTargetPlatform inside
   * addToTargetPlatform instead.
   */
  public ITargetLocation[] getLocations() {
		return new ITargetLocation[0];
	}

	public void setTarget(ITargetDefinition target) {
    this.targetDef = target;		
	}
	
	@Override
  public void addPages() {
    try {
      selectMprmPage1 = new SelectMPRMServerPage();
      selectBundlesPage2 = new SelectBundlesPage();
      dependenciesPage3 = new DependenciesPage(true);
     
      addPage(selectMprmPage1);
      addPage(selectBundlesPage2);
      addPage(dependenciesPage3);
      // The wizard's own pages are registered before the superclass hook runs.
      super.addPages();
    } catch (CoreException ce) {
      this.handleWizardException(NLSMessages.ProvisionerWizard_Core_Failure, ce);   
    }   
  }
  
  @Override
  public void dispose() {
    // The manager is nulled after closing so a repeated dispose does not close it twice.
    if (this.mprmManager != null) {
      this.mprmManager.close();
      this.mprmManager = null;
    }
    super.dispose();
  }
  
  @Override
  public IWizardPage getNextPage(IWizardPage page) {
    IWizardPage resultPage = null;
    Locale locale;
    try {
      // Both managers are rebuilt on every Next from this page, so going back and choosing another
      // server replaces the old connection.
      if (page == selectMprmPage1) { //next on the first page
        ServerList.getDefault().saveList();
        this.initTargetPlatformManager();
        this.initMprmManager(selectMprmPage1.getSelectedServer());
        try {
          // A failed fetch is reported here and null is returned, so the wizard stays on the
          // server page.
          this.getBundlesList();
        } catch(Exception e) {
          this.handleWizardException(e.getMessage(), e);
          return null;
        }        
        
        //Note: we need current platform's locale here, it may has different locale than 
        //the OSGi environment locale, so use TargetPlatformManager.getNL() !
        locale = Utility.getLocale(targetPlatformManager.getNL());
        // The bundle list is fetched a second time here to fill the page.
        selectBundlesPage2.loadData(this.getBundlesList(), locale, this.targetPlatformManager.getTargetDefinitionId());
        resultPage = selectBundlesPage2;
      } else if (page == selectBundlesPage2) {
        //same as above, we need current platform's locale here, see TargetPlatformManager.getNL()
        locale = Utility.getLocale(this.targetPlatformManager.getNL());
        // Resolution uses the platform locale so the solution's texts match the target rather than
        // the running IDE.
        this.dependenciesPage3.setData(this.findBestResolveSolution(locale),true);
        resultPage = this.dependenciesPage3;       
      } else {
        resultPage = super.getNextPage(page);
      }
    } catch (Exception e) {
      // Each branch assigns resultPage last, so after an exception it is still null and the wizard
      // does not advance.
      this.handleWizardException(NLSMessages.ProvisionerWizard_Error_Loading_Wizard_Page, e);
    }
    //hide errors that might be set by previous next clicks
    if(resultPage instanceof WizardPage){
      WizardPage wizardPage = (WizardPage)resultPage;
      wizardPage.setErrorMessage(null);
      wizardPage.setMessage(null);
    }
    return resultPage;
  }

  /**
   * Closes the previous connection before replacing it, so switching servers does not leave it
   * open.
   */
  private void initMprmManager(ServerData serverData) {
    if(this.mprmManager!=null){
      this.mprmManager.close();
    }
    mprmManager = new MprmManager(serverData);
  }

  private void initTargetPlatformManager() throws Exception{
    targetPlatformManager = new TargetPlatformManager( this.getTargetPlatformDefinition() );
  }

  /**
   * The directory is confirmed before anything is resolved or downloaded, so a refusal costs no
   * remote work. Without the dependency step, bundleDependencies stays null and only the checked
   * bundles are merged.
   */
  private boolean performFinishOnPage2() throws Exception{
    VariablePath varPath = selectBundlesPage2.getPath();
    //check and change the path here, before any bundle is resolved or downloaded
    boolean confirm = targetPlatformManager.checkDirectoryContainer(varPath, selectBundlesPage2.getShell());
    if ( !confirm ){
     return false;
    }
    BundleData[] checkedBundles = selectBundlesPage2.getCheckedBundles();
    if (checkedBundles==null){
      return false;
    }

    BundleData[] bundleDependencies = null;
    if (!selectBundlesPage2.skipDependencies() ){
      bundleDependencies = this.resolveBundlesDependencies();
    }

    BundleData[] allBundles = Utility.uniteDifferentElements(checkedBundles, bundleDependencies);
    return this.addToTargetPlatform(allBundles , varPath);
  }
  
  /**
   * Unlike the page-two path, dependencies are not resolved again; the entries the user selected
   * on the dependencies page are converted and merged with the checked bundles.
   */
  private boolean performFinishOnPage3() throws Exception{
    VariablePath varPath = selectBundlesPage2.getPath();
    boolean confirm = targetPlatformManager.checkDirectoryContainer(varPath, selectBundlesPage2.getShell());
    if ( !confirm ){
      return false;
    }
    BundleData[] checkedBundles = this.selectBundlesPage2.getCheckedBundles();
    BundleData[] bundleDependencies = Utility.toBundleData( dependenciesPage3.getSelectedEntries() );
    BundleData[] allBundles = Utility.uniteDifferentElements(checkedBundles,bundleDependencies);
    return this.addToTargetPlatform(allBundles,varPath);
  }
  
  /**
   * Runs forked and cancelable. First every bundle gets its target file. Then resolveConflicts
   * fills bundlesToAdd and returns bundles that clash with existing target content, which the user
   * must settle. Then the additions and updates are downloaded, and finally the target is updated.
   * A one-element array carries the outcome out of the anonymous runnable. Exceptions are wrapped
   * in InvocationTargetException, which reaches performFinish's handler, and that handler unwraps
   * the cause.
   */
  private boolean addToTargetPlatform( final BundleData[] selectedRemoteBundles , 
                                                    final VariablePath varPath ) 
                                                                throws Exception{
    this.setNeedsProgressMonitor(true);   
    final boolean[] result = new boolean[1];
    getContainer().run(true, true, new IRunnableWithProgress(){
      public void run(IProgressMonitor monitor)throws InvocationTargetException, InterruptedException {
        try{
          monitor.subTask(NLSMessages.ProvisionerWizard_Set_Bundles_Location);
          updateBundleDataLocation(selectedRemoteBundles, varPath);
                  
          //resolve duplicated bundles
          monitor.subTask(NLSMessages.ProvisionerWizard_Check_For_Conflicts);          
          List<BundleData> bundlesToUpdate = new ArrayList<BundleData>(3);        
          List<BundleData> bundlesToAdd = new ArrayList<BundleData>(selectedRemoteBundles.length);
          
          Map<BundleData, List<TargetBundle>> bundlesToResolve =  targetPlatformManager.resolveConflicts(selectedRemoteBundles ,bundlesToAdd);
          // With no conflicts result[0] stays false here, and the download result then decides
          // success.
          if ( (bundlesToResolve!=null) && !bundlesToResolve.isEmpty() ){
            result[0] = getUserResolveDecision(bundlesToResolve, bundlesToAdd, bundlesToUpdate);
            if(!result[0]){
              return;
            }
          }
          
          //download bundles
          monitor.subTask( NLSMessages.ProvisionerWizard_Bundles_Download );
          // Additions come first, then updates; for example 2 to add and 1 to update give a length
          // of 3, with indexes 0–1 from bundlesToAdd and index 2 from bundlesToUpdate.
          BundleData[] bundlesForDownload = new BundleData[bundlesToUpdate.size()+bundlesToAdd.size()];
          int size = bundlesToAdd.size();
          for (int i = 0; i < size; i++) { //prepare array for engine
            bundlesForDownload[i] = bundlesToAdd.get(i);
          }
          for (int i = bundlesToAdd.size(), j=0; i < bundlesForDownload.length; i++, j++) { //prepare array for engine
            bundlesForDownload[i] = bundlesToUpdate.get(j);
          }          
          result[0] = mprmManager.downloadBundles(bundlesForDownload, monitor);
          if (!result[0]){
            return;
          }
          //update TP-s content
          monitor.subTask(NLSMessages.ProvisionerWizard_Update_Target_Platform);
          // Reached only after a successful download, so the target never references jars that
          // failed to arrive.
          targetPlatformManager.updateTargetPlatform(bundlesToAdd,bundlesToUpdate,varPath,monitor);
        } catch(Exception ce ){
          throw new InvocationTargetException(ce);
        }
      }
    });
    return result[0];        
 }
  
  /**
   * Called from the forked worker thread, so the dialog is opened on the display thread through
   * syncExec. The result defaults to CANCEL, so anything other than OK counts as a refusal and
   * aborts the whole finish.
   */
  private boolean getUserResolveDecision(final Map<BundleData, List<TargetBundle>> bundlesToResolve, final List<BundleData> bundlesToAdd , List<BundleData> bundlesToUpdate){    
    final DuplicatedBundlesDialog duplicatedBundlesDialog = new DuplicatedBundlesDialog(this.getShell(), bundlesToResolve);
    duplicatedBundlesDialog.setBlockOnOpen(true);
    final int[] result = new int[1];
    result[0] = Dialog.CANCEL;
    PlatformUI.getWorkbench().getDisplay().syncExec( new Runnable(){
      public void run() {
        result[0] = duplicatedBundlesDialog.open();              
      }      
    });
    if (result[0] != Dialog.OK ){
      return false;
    }
    // Only the bundles the user marked for update are appended; the add list filled by
    // resolveConflicts is left as it is.
    Utility.addArrayToList(duplicatedBundlesDialog.getBundlesForUpdate(), bundlesToUpdate);                  
    return true;
  }
  
  private List<ClientBundle> getBundlesList()throws Exception{    
    this.setNeedsProgressMonitor( true );
    final List<ClientBundle> outerClientBundles = new ArrayList<ClientBundle>();       
    // A failure becomes an InvocationTargetException whose message includes the cause's text;
    // getNextPage catches it and shows it on the first page.
    this.getContainer().run(true, true, new IRunnableWithProgress(){
      public void run(IProgressMonitor monitor)throws InvocationTargetException, InterruptedException {
        try{
          List<ClientBundle> innerClientBundles = mprmManager.getBundlesList(monitor);
          outerClientBundles.addAll(innerClientBundles);
        } catch(Exception e){
          throw new InvocationTargetException( e , NLS.bind(NLSMessages.ProvisionerWizard_Cannot_Get_Bundles, e.getMessage()) );
        }
      }               
    });
    return outerClientBundles; 
  }
  
  private BundleData[] resolveBundlesDependencies()throws Exception{
    final BundleData[][] result = new BundleData[1][];
    // The checked bundles are read before forking, so the worker thread does not call into the
    // page.
    final BundleData[] checkedBundles = selectBundlesPage2.getCheckedBundles();
    this.getContainer().run(true, true, new IRunnableWithProgress(){
      public void run(IProgressMonitor monitor)throws InvocationTargetException, InterruptedException {
        try{
          // Dependencies are resolved against the capabilities the current target platform already
          // provides.
          result[0] = mprmManager.resolveBundlesDependencies(targetPlatformManager.getCapabilities(),checkedBundles, monitor); 
        }catch(Exception e){
          throw new InvocationTargetException(e,NLSMessages.ProvisionerWizard_Error_In_MPRM_System);
        }
      }               
    });    
    return result[0];
  }
  
  private IResolveSolution findBestResolveSolution(final Locale locale)throws Exception{    
    final IResolveSolution[] result = new IResolveSolution[1];
    // The same pattern as resolveBundlesDependencies, but the result is a solution object that the
    // dependencies page displays rather than a flat bundle array.
    final BundleData[] checkedBundles = selectBundlesPage2.getCheckedBundles();
    getContainer().run(true, true, new IRunnableWithProgress(){
      public void run(IProgressMonitor monitor)throws InvocationTargetException, InterruptedException {
        try{
            result[0] = mprmManager.findBestResolveSolution(targetPlatformManager.getCapabilities(), checkedBundles, locale, monitor); 
          }catch(Exception e){
            throw new InvocationTargetException(e,NLSMessages.ProvisionerWizard_Error_In_MPRM_System);
          }
      }
    });
    return result[0];
  } 
  
  private ITargetDefinition getTargetPlatformDefinition() throws Exception{    
    return targetDef;
	}
  
  /**
   * The message is picked in order: the caller's text, then the unwrapped cause's message, then a
   * generic text. For example, an InvocationTargetException wrapping an IOException("timeout")
   * with a null caller message gives "timeout". The page shows it with a pointer to the error log,
   * and the full throwable is logged.
   */
  private void handleWizardException(String message , Exception e){
    Throwable t = e;
    if ( e instanceof InvocationTargetException ){
      if (e.getCause() != null ){
        t = e.getCause();
      }
    }
    if ( message==null ){
      message = t.getMessage();
    }    
    if (message ==null){
      message = NLSMessages.ProvisionerWizard_Undfined_Error;
    }
    IWizardPage currentPage = this.getContainer().getCurrentPage();
    if (currentPage instanceof WizardPage){
      ((WizardPage)currentPage).setErrorMessage(message+NLSMessages.ProvisionerWizard_See_Error_Log);
    }
    Activator.log(IStatus.ERROR, message ,  t );
  }
  
  private static void updateBundleDataLocation(BundleData[] bundlesData,VariablePath varPath) throws CoreException, IOException {
    //in order to convert variable path to real path it needs to exist
    varPath.create(true);
    String folder = varPath.getPath();
    for (int i = 0; i < bundlesData.length; i++) {
      BundleData currentBundleData = bundlesData[i];
      String fileName = getFileName(currentBundleData);
      // This writes into the caller's array elements, so the same BundleData objects later passed
      // to download and target update carry these locations.
      bundlesData[i].location = new File(folder,fileName);
    }
  }
  
  private static String getFileName(BundleData bundleData) {
    // For example, globalId 42 and version 1.0.0 give "42.1.0.0.jar".
    return String.valueOf(bundleData.globalId) + '.' + bundleData.version + ".jar"; //$NON-NLS-1$
  }
  
}
