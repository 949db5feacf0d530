package com.zalnoren.eclipse.mprm.logic;

import com.zalnoren.eclipse.mprm.internal.Activator;
import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.wizard.BundleData;
import com.zalnoren.tools.common.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.pde.core.target.ITargetDefinition;
import org.eclipse.pde.core.target.ITargetLocation;
import org.eclipse.pde.core.target.ITargetPlatformService;
import org.eclipse.pde.core.target.LoadTargetDefinitionJob;
import org.eclipse.pde.core.target.TargetBundle;
import org.eclipse.swt.widgets.Shell;

/**
* Class for working with the Target Platform.
 *
 */
public final class TargetPlatformManager 
{ 
  private final ITargetDefinition targetDef;
  
  public TargetPlatformManager(ITargetDefinition targetDef)
  {
    this.targetDef = targetDef;
  }
  
  /**
   * The id is the decimal hashCode of the handle's memento string, so equal mementos always give
   * the same id, and it may be negative, e.g. "-1843".
   */
  public String getTargetDefinitionId() throws CoreException
  {
    return Integer.toString(targetDef.getHandle().getMemento().hashCode());
  }
  
  /**
   * Returns the language of the target bundles.
   * 
   * @return NL String representation of the target definition, such as "en_US" or "fr", or null if not defined
   * @throws CoreException
   *           if unable to access the target definition
   */
  public String getNL() throws CoreException
  {
    return targetDef.getNL();
  }
  
  /**
   * <p>Splits the selected bundles into bundles that can be included to the target platform definition
   * and bundles that conflict with bundles already in it. A bundle conflicts if the target platform
   * definition contains a bundle with the same bundle symbolic name whose status is not set or is
   * <code>IStatus#OK</code>.
   * The bundles that can be included to the target platform definition are added to bundlesToAdd,
   * the others are returned as a map from each conflicting bundle to the bundles in the target
   * platform definition that it conflicts with.</p>
   * 
   * @param selectedRemoteBundles the remote bundles from the current wizard page
   * @param bundlesToAdd the bundles that can be included to the target platform definition  
   * @return the conflicting bundles mapped to the matching target bundles, or <code>null</code>
   *         if there are no conflicts
   * @throws CoreException
   *           if unable to access the target platform definition
   */
  public Map<BundleData, List<TargetBundle>> resolveConflicts(BundleData[] selectedRemoteBundles, List<BundleData> bundlesToAdd) 
                                                                          throws CoreException
  { 
    // A null or empty target lets every selected bundle through and returns null. bundlesToAdd is
    // appended to, never cleared.
    TargetBundle[] targetBundles = targetDef.getBundles();  
    if (targetBundles == null || (targetBundles.length == 0)) {
      Utility.addArrayToList(selectedRemoteBundles, bundlesToAdd);
      return null;
    }
    
    Map<BundleData, List<TargetBundle>> bundlesToResolve = new Hashtable<BundleData, List<TargetBundle>>();
    List<TargetBundle> duplicatedTargetBundles;
    
    // A null entry in selectedRemoteBundles has no duplicates, so it lands in bundlesToAdd and is
    // never used as a Hashtable key.
    for (int i = 0; i < selectedRemoteBundles.length; i++) {
      duplicatedTargetBundles = getDuplicatedBundles(selectedRemoteBundles[i], targetBundles);
      // If there is no duplicate bundle it is possible to add the bundle in the target definition
      if (duplicatedTargetBundles == null || duplicatedTargetBundles.isEmpty()) {
        bundlesToAdd.add(selectedRemoteBundles[i]);       
      } else {
        bundlesToResolve.put(selectedRemoteBundles[i], duplicatedTargetBundles);
      }
    }
    
    // Callers get null, not an empty map, when nothing conflicts.
    return bundlesToResolve.isEmpty() ? null : bundlesToResolve;
  }
  
  /**
   * Finds the bundles in the target platform definition that have the same bundle symbolic name
   * as the specified bundle.
   * 
   * @param bundleData the bundle to check
   * @param targetBundles the bundles that are available in the target platform definition
   * @return the target bundles that are the same as the specified bundle and whose status is not set
   *         or is IStatus#OK, or <code>null</code> if there are none
   */
  private static List<TargetBundle> getDuplicatedBundles(BundleData bundleData, TargetBundle[] targetBundles)
  {
    if (bundleData == null || targetBundles == null) {
      return null;
    }
    
    // The list is created lazily, so a bundle with no match yields null rather than an empty list.
    List<TargetBundle> duplicatedBundles = null;
    for (int i = 0; i < targetBundles.length; i++) {
      // Target bundles with a non-OK status are skipped, so they never count as conflicts.
      IStatus status = targetBundles[i].getStatus();
      if (status != null && !status.isOK()) {
        continue;
      }
      String symbolicName = targetBundles[i].getBundleInfo().getSymbolicName();
      // Only the symbolic name is compared. Any version with the same name is a conflict.
      if (bundleData.globalId.equals(symbolicName)) {
        if (duplicatedBundles == null) {        
          duplicatedBundles = new ArrayList<TargetBundle>(2);
        }
        duplicatedBundles.add(targetBundles[i]);
      }
    }
    
    return duplicatedBundles;
  }
  
  public MprmIntegrationCapabilities getCapabilities() throws CoreException
  {
    return CapabilitiesManager.getTargetPlatformCapabilities(targetDef);
  }
  
  /**
   * Adds the specified directory as a directory location to the target platform definition.
   * If a directory location with the same path already exists, it is replaced and the
   * target definition is reloaded.
   * 
   * @param bundlesToAdd the bundles to add to the target platform
   * @param bundlesToUpdate the bundles that are already in the target platform and were selected to be updated.
   * @param varPath the target directory in which the bundles are installed
   * @param monitor a progress monitor
   * @throws Exception if an error occur 
   */
  public void updateTargetPlatform(List<BundleData> bundlesToAdd, List<BundleData> bundlesToUpdate,
                                   VariablePath varPath, IProgressMonitor monitor) throws Exception 
  { 
    // With nothing to add or update, the target definition is left untouched.
    if (bundlesToUpdate.isEmpty() && bundlesToAdd.isEmpty()) {
      return;
    }
    
    ITargetPlatformService tpService = Activator.getTargetPlatformService();
    // Without the service the definition is silently left unchanged.
    if (tpService == null) {
      return;
    }
    
    // add the new directory
    ITargetLocation container = tpService.newDirectoryLocation(varPath.getExpressionPath());
    // The new location is resolved before it is put into the definition.
    container.resolve(targetDef, monitor);
    
    boolean found = false;
    ITargetLocation[] containers = targetDef.getTargetLocations();
    
    // try to find existing container
    if(containers != null) {
      for (int i = 0; i < containers.length; i++) {
        // Only Directory locations are matched, by their unresolved location string against the
        // variable form of the path. Every match is replaced by the same new location.
        if("Directory".equals(containers[i].getType())) {
          String location = containers[i].getLocation(false);
          if(varPath.getExpressionPath().equals(location)) {
            containers[i] = container;
            containers[i].resolve(targetDef, monitor);
            found = true;
          }
        }
      }
      
      // append the container if it does not exist yet
      if(!found) {
        // The new location is appended at the end, keeping the order of the existing locations.
        ITargetLocation[] newContainers = new ITargetLocation[containers.length + 1];
        System.arraycopy(containers, 0, newContainers, 0, containers.length);
        newContainers[containers.length] = container;
        containers = newContainers;
      }
    } else {
      containers = new ITargetLocation[] {
          container
      };
    }
    
    targetDef.setTargetLocations(containers);
    
    // Only replacing an existing location triggers a reload. An appended location does not.
    if(found) {
      reloadTargetDefinition(targetDef);
    }
  }
  
  /**
   * This method checks whether the directory selected by the user for installation of the
   * downloaded bundles is added to the target definition or not. If it is not added to the
   * definition and already contains bundles, a warning is shown in order the user decide
   * whether to continue the operation or not.
   * 
   * @param varPath the selected directory for installation
   * @param shell
   * @return <code>false</code> if the user cancels the operation, <code>true</code> otherwise
   * @throws CoreException
   */
  public boolean checkDirectoryContainer(VariablePath varPath, Shell shell) throws CoreException
  {
    // The existence and bundle checks use the resolved path, while the location match below uses
    // the expression path.
    File directory = new File(varPath.getPath());
    // the directory does not exist
    if (!directory.exists()) {
      return true;
    }
    
    File[] files = FileUtils.listFiles(directory);
    boolean hasBundles = false;
    for (int i = 0; i < files.length; i++) {
      String fileName = files[i].getName().toLowerCase();
      // Any .jar or .zip file, in any letter case, counts as a bundle.
      if (fileName.endsWith(".jar") || fileName.endsWith(".zip")) {
        hasBundles = true;
        break;
      }
    }
    // There are no bundles in the directory
    if (!hasBundles) {
      return true;
    }
    
    ITargetLocation[] containers = targetDef.getTargetLocations();
    // A null location array returns true without a warning. An empty array falls through to the
    // dialog.
    if(containers == null){
      return true;
    }

    String path = varPath.getExpressionPath();
    for (int i = 0; i < containers.length; i++) {
      if ("Directory".equals(containers[i].getType())) {
        try {
          if (path.equals(containers[i].getLocation(false))) {
            return true;
          }
        } catch(CoreException e) {
          Activator.log(IStatus.ERROR, e.getMessage(), e);
        }
      }
    }
    
    MessageDialog warningDialog = new MessageDialog(shell, 
                                                    NLSMessages.TargetPlatformManager_Dialog_Title, 
                                                    null, 
                                                    NLSMessages.TargetPlatformManager_Dialog_Message, 
                                                    MessageDialog.WARNING, 
                                                    new String[] {
                                                      IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL
                                                    },
                                                    0);
    
    // OK is the first button, so its index 0 equals Window.OK. Reordering the labels would invert
    // the result.
    return warningDialog.open() == Window.OK;
  }
  
  /**
   * The definition is loaded only when the comparison with the active target platform returns a
   * non-null, non-OK status.
   */
  private static void reloadTargetDefinition(ITargetDefinition definition) throws CoreException
  {
    ITargetPlatformService tpService = Activator.getTargetPlatformService();
    if (tpService != null) {
      IStatus status = tpService.compareWithTargetPlatform(definition);
      if (status != null && !status.isOK()) {
        LoadTargetDefinitionJob.load(definition);
      }
    }
  }
}
