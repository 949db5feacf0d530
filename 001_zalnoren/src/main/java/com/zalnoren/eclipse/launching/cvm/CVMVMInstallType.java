/*
 * Describes the CVM kind of VM install to the JDT launching framework. It creates CVMVMInstall
 * objects, recognizes an install directory by a cvm or cvm.exe under bin, and lists its libraries.
 * validateInstallLocation combines findJavaExecutable and getDefaultLibraryLocations.
 * detectInstallLocation reuses that validation on the running VM's java.home, but only when that
 * VM reports its name as CVM.
 */
package com.zalnoren.eclipse.launching.cvm;

import com.zalnoren.tools.launching.vm.runners.JavaVMInstallType;
import com.zalnoren.tools.launching.vm.runners.NLSMessages;
import com.zalnoren.tools.launching.vm.runners.Util;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.LibraryLocation;

public final class CVMVMInstallType extends JavaVMInstallType {

  private static final String JAVA_VM_NAME = "CVM";
  /**
   * Names tried in order, each under every JAVA_DIRS entry; the first existing regular file wins.
   */
  private static final String[] JAVA_FILES = { "cvm", "cvm.exe" };
  private static final String[] JAVA_DIRS = { "bin/" };
  private static final String[] ROOT_DIR = { "" };
  private static final String[] LIB_DIRS = { "lib" };
  private static final String[] EXT_DIRS = { "lib/ext" };
  /**
   * Passed as the include list only for the install-root scan; the lib and lib/ext scans pass null
   * instead.
   */
  private static final String[] INCLUDE_JARS = { "btclasses.zip" };

  public IVMInstall doCreateVMInstall(String id) {
    return new CVMVMInstall(this, id);
  }

  public String getName() {
    return NLSMessages.CVM_Name;
  }

  /**
   * Checks run in order: a launcher must exist, then at least one library must be found. The error
   * message says which check failed, and success carries the literal message ok.
   */
  public IStatus validateInstallLocation(File installLocation) {
    File javaExecutable = findJavaExecutable(installLocation);
    if (javaExecutable == null) {
      return new Status(IStatus.ERROR, 
                        "com.zalnoren.tools.launching.vm.runners", 
                        IStatus.OK, 
                        NLSMessages.CVM_ErrNotRoot, 
                        null);
    }
    if (getDefaultLibraryLocations(installLocation).length == 0) {
      return new Status(IStatus.ERROR, 
                        "com.zalnoren.tools.launching.vm.runners", 
                        IStatus.OK, 
                        NLSMessages.Common_ErrNoLibs, 
                        null);
    }
    return new Status(IStatus.OK, 
                      "com.zalnoren.tools.launching.vm.runners", 
                      IStatus.OK, 
                      "ok", 
                      null);
  }

  public File detectInstallLocation() {
    // Only the VM hosting the IDE itself is considered, and its name must match CVM exactly.
    if (!JAVA_VM_NAME.equals(System.getProperty("java.vm.name"))) {
      return null;
    }
    // todo: simplify this i.e. if the location is valid just return it!
    File home = new File(System.getProperty("java.home"));
    // The home directory is returned only if it passes the same checks as a user-chosen location.
    IStatus status = validateInstallLocation(home);
    if (status.isOK()) {
      return home;
    }
    return null;
  }

  /**
   * Libraries are collected as root archives first, then lib, then lib/ext. When a launch gives no
   * boot class path, CVMVMRunner uses this order for it.
   */
  public LibraryLocation[] getDefaultLibraryLocations(File installLocation) {
    // The returned list must accept addAll, since the next two lines append to it.
    List allLibs = Util.findAllLibraries(installLocation, ROOT_DIR, INCLUDE_JARS, null);
    allLibs.addAll(Util.findAllLibraries(installLocation, LIB_DIRS, null, null));
    allLibs.addAll(getExtensionLibraries(installLocation));
    return (LibraryLocation[]) allLibs.toArray(new LibraryLocation[allLibs.size()]);
  }

  /**
   * Returns the first match. For an install at /opt/cvm it checks /opt/cvm/bin/cvm before
   * /opt/cvm/bin/cvm.exe; null means no launcher was found.
   */
  public File findJavaExecutable(File vmInstallLocation) {
    for (int i = 0; i < JAVA_FILES.length; i++) {
      for (int j = 0; j < JAVA_DIRS.length; j++) {
        File javaFile = new File(vmInstallLocation, JAVA_DIRS[j] + JAVA_FILES[i]);
        if (javaFile.isFile()) {
          return javaFile;
        }
      }
    }
    return null;
  }

  private static List getExtensionLibraries(File installLocation) {
    String extDir = getDefaultExtensionDirectory(installLocation);
    // When no lib/ext exists, extDir is null and that null is passed on inside the array.
    return Util.findAllLibraries(installLocation, new String[] { extDir }, null, null);
  }
  
  /**
   * Returns the first EXT_DIRS entry that exists relative to the install, or null. A plain file
   * with that name also counts, since only exists is tested.
   */
  private static String getDefaultExtensionDirectory(File installLocation) {
    for (int i = 0; i < EXT_DIRS.length; i++) {
      File extDir = new File(installLocation, EXT_DIRS[i]);
      if (extDir.exists()) {
        return EXT_DIRS[i];
      }
    }
    return null;
  }
  
}
