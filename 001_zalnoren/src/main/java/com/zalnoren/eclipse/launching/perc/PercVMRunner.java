/*
 * Builds the command line for running a program on a Perc install by overriding JavaVMRunner
 * hooks. It does not emit a separate boot class path option. Instead, addClassPath folds the
 * prepend list, the boot libraries, the append list and the user class path into one -classpath
 * value. The boot libraries come from the configuration or, when it has none, from the install
 * type's defaults.
 */
package com.zalnoren.eclipse.launching.perc;

import com.zalnoren.tools.launching.vm.runners.JavaVMRunner;
import com.zalnoren.tools.launching.vm.runners.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.LibraryLocation;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

public class PercVMRunner extends JavaVMRunner {

  public PercVMRunner(IVMInstall vmInstance) {
    super(vmInstance);
  }

  protected Map getDefaultProcessMap() {
    Map map = new HashMap();
    // Tags processes started by this runner with the process type perc.
    map.put(IProcess.ATTR_PROCESS_TYPE, "perc");
    return map;
  }

  /**
   * The launcher is always looked up under location's bin directory. The default file name is
   * pvm_g, plus .exe on Windows, and a java command attribute replaces only the file name, used
   * verbatim.
   */
  protected String constructCommandString(String location, VMRunnerConfiguration config) {
    String command = null;
    Map map = config.getVMSpecificAttributesMap();
    if (map != null) {
      command = (String) map.get(IJavaLaunchConfigurationConstants.ATTR_JAVA_COMMAND);
    }
    boolean isWin = Platform.OS_WIN32.equals(Platform.getOS());
    StringBuffer program = new StringBuffer();
    program.append(location);
    program.append(File.separator).append("bin");
    program.append(File.separator);
    if (command == null) {
      program.append("pvm_g");
      if (isWin) {
        program.append(".exe");
      } 
    } else {
      program.append(command);
    }
    return program.toString();
  }
  
  protected void addBootClassPath(VMRunnerConfiguration config, List arguments) {
    // ignore: the boot class path is passed with -classpath in addClassPath
  }

  protected void addClassPath(VMRunnerConfiguration config, List arguments) {
    String[] bootCP = config.getBootClassPath();
    if (bootCP == null) {
      // With no explicit boot class path, each default library location is turned into an absolute
      // file path, keeping the install type's order.
      LibraryLocation[] libs = vmInstall.getVMInstallType().getDefaultLibraryLocations(new File(getInstallLocation()));
      bootCP = new String[libs.length];
      for (int i = 0; i < bootCP.length; i++) {
        bootCP[i] = libs[i].getSystemLibraryPath().toFile().getAbsolutePath();
      }
    }
    String[] bootCpPrep = null;
    String[] bootCpApp = null;
    Map attributes = config.getVMSpecificAttributesMap();
    if (attributes != null) {
      bootCpPrep = (String[]) attributes.get(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH_PREPEND);
      bootCpApp = (String[]) attributes.get(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH_APPEND);
    }
    String[] cp = config.getClassPath();
    // Entries go in a fixed order: prepend, boot, append, then user class path. For example,
    // prepend a.jar, boot b.jar and class path c.jar give a.jar, b.jar, c.jar.
    List all = new ArrayList();
    if (bootCpPrep != null) {
      all.addAll(Arrays.asList(bootCpPrep));
    }
    all.addAll(Arrays.asList(bootCP));
    if (bootCpApp != null) {
      all.addAll(Arrays.asList(bootCpApp));
    }
    if (cp != null) {
      all.addAll(Arrays.asList(cp));
    }
    // If every list is empty, no -classpath option is emitted at all.
    if (all.size() > 0) {
      arguments.add("-classpath");
      arguments.add(Util.convertClassPath((String[]) all.toArray(new String[all.size()])));
    }
  }

}
