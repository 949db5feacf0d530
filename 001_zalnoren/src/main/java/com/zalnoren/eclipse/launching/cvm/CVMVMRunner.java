/*
 * Builds the command line for running a program on a CVM install by overriding JavaVMRunner hooks:
 * the launcher path, boot class path options, class path options and process attributes. The boot
 * class path comes from the launch configuration or, when that has none, from the install type's
 * default libraries. Optional prepend and append lists come from the VM-specific attribute map.
 */
package com.zalnoren.eclipse.launching.cvm;

import com.zalnoren.tools.launching.vm.runners.JavaVMRunner;
import com.zalnoren.tools.launching.vm.runners.Util;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.LibraryLocation;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

public class CVMVMRunner extends JavaVMRunner {

  public CVMVMRunner(IVMInstall vmInstance) {
    super(vmInstance);
  }

  /**
   * Tags processes started by this runner with the process type cvm.
   */
  protected Map getDefaultProcessMap() {
    Map map = new HashMap();
    map.put(IProcess.ATTR_PROCESS_TYPE, "cvm");
    return map;
  }

  /**
   * The launcher is always looked up under location's bin directory, and a java command attribute
   * replaces only the file name. For example, location /opt/cvm with no attribute gives
   * /opt/cvm/bin/cvm on Linux, and bin\cvm.exe on Windows.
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
      program.append("cvm");
      // .exe is appended only to the default name; a configured command is used verbatim.
      if (isWin) {
        program.append(".exe");
      } 
    } else {
      program.append(command);
    }
    return program.toString();
  }
  
  protected void addBootClassPath(VMRunnerConfiguration config, List arguments) {
    String[] bootCP = config.getBootClassPath();
    // With no explicit boot class path, each default library location is turned into an absolute
    // file path, keeping the install type's order.
    if (bootCP == null) {
      LibraryLocation[] libs = vmInstall.getVMInstallType().getDefaultLibraryLocations(new File(getInstallLocation()));
      bootCP = new String[libs.length];
      for (int i = 0; i < bootCP.length; i++) {
        bootCP[i] = libs[i].getSystemLibraryPath().toFile().getAbsolutePath();
      }
    }
    String[] bootCpPrep = null;
    String[] bootCpApp = null;
    // Prepend and append lists are read only from the VM-specific attributes, so without that map
    // neither option is emitted.
    Map attributes = config.getVMSpecificAttributesMap();
    if (attributes != null) {
      bootCpPrep = (String[]) attributes.get(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH_PREPEND);
      bootCpApp = (String[]) attributes.get(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH_APPEND);
    }
    // todo: should we perhaps set bootclasspath only if different than
    // default
    // todo: watch for -Xbootclasspath/a:mylib
    if (bootCP.length > 0) {
      // Each non-empty list becomes its own -Xbootclasspath option joined by
      // Util.convertClassPath. An empty default list emits no replacement option.
      arguments.add("-Xbootclasspath:" + Util.convertClassPath(bootCP));
    }
    if (bootCpPrep != null && bootCpPrep.length > 0) {
      arguments.add("-Xbootclasspath/p:" + Util.convertClassPath(bootCpPrep));
    }
    if (bootCpApp != null && bootCpApp.length > 0) {
      arguments.add("-Xbootclasspath/a:" + Util.convertClassPath(bootCpApp));
    }
  }

  /**
   * Adds -classpath and the joined value as two separate arguments, and adds nothing when the
   * configuration has no entries.
   */
  protected void addClassPath(VMRunnerConfiguration config, List arguments) {
    String[] cp = config.getClassPath();
    if (cp != null && cp.length > 0) {
      arguments.add("-classpath");
      arguments.add(Util.convertClassPath(cp));
    }
  }

}
