/*
 * Describes the Perc kind of VM install to the JDT launching framework. It creates PercVMInstall
 * objects, recognizes an install directory by a pvm or pvm.exe under bin, and lists its libraries.
 * validateInstallLocation combines findJavaExecutable and getDefaultLibraryLocations.
 * detectInstallLocation reuses that validation on the running VM's java.home, but only when that
 * VM reports its name as Perc.
 */
package com.zalnoren.eclipse.launching.perc;

import com.zalnoren.tools.launching.vm.runners.JavaVMInstallType;
import com.zalnoren.tools.launching.vm.runners.NLSMessages;
import com.zalnoren.tools.launching.vm.runners.Util;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.LibraryLocation;

public final class PercVMInstallType extends JavaVMInstallType {

  private static final String JAVA_VM_NAME = "Perc";
  /**
   * Names tried in order, each under every JAVA_DIRS entry; the first existing regular file wins.
   */
  private static final String[] JAVA_FILES = { "pvm", "pvm.exe" };
  private static final String[] JAVA_DIRS = { "bin/" };
  private static final String[] LIB_DIRS = { "lib" };
  private static final String[] EXT_DIRS = { "lib/ext" };
  /**
   * Used as the include list for both the lib and the lib/ext scans.
   */
  private static final String[] INCLUDE_JARS = { "ojdk.jar", "perclib.jar", "perctool.jar", "xml-apis.jar", "gcp.jar" };

  public IVMInstall doCreateVMInstall(String id) {
    return new PercVMInstall(this, id);
  }

  public String getName() {
    return NLSMessages.Perc_Name;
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
                        NLSMessages.Perc_ErrNotRoot, 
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
    // Only the VM hosting the IDE itself is considered, and its name must match Perc exactly.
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
   * Collects lib entries first and then lib/ext entries, both filtered by INCLUDE_JARS.
   * PercVMRunner uses this order as the boot part of its class path when a launch gives none.
   */
  public LibraryLocation[] getDefaultLibraryLocations(File installLocation) {
    List allLibs = Util.findAllLibraries(installLocation, LIB_DIRS, INCLUDE_JARS, null);
    allLibs.addAll(getExtensionLibraries(installLocation));
    return (LibraryLocation[]) allLibs.toArray(new LibraryLocation[allLibs.size()]);
  }

  /**
   * Returns the first match. For an install at /opt/perc it checks /opt/perc/bin/pvm before
   * /opt/perc/bin/pvm.exe; null means no launcher was found.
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
    return Util.findAllLibraries(installLocation, new String[] { extDir }, INCLUDE_JARS, null);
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
