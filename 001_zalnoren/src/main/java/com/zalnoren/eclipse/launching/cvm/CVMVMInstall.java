/*
 * Represents one configured CVM installation and hands out a runner for each launch mode: a
 * CVMVMRunner for run mode and a CVMDebugVMRunner for debug mode.
 */
package com.zalnoren.eclipse.launching.cvm;

import com.zalnoren.tools.launching.vm.runners.JavaVMInstall;

import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.IVMRunner;

public final class CVMVMInstall extends JavaVMInstall {

  CVMVMInstall(IVMInstallType type, String id) {
    super(type, id);
  }
  
  public IVMRunner getVMRunner(String mode) {
    if (ILaunchManager.RUN_MODE.equals(mode)) {
      return new CVMVMRunner(this);
    }
    if (ILaunchManager.DEBUG_MODE.equals(mode)) {
      return new CVMDebugVMRunner(this);
    }
    // Any other mode, including null, yields no runner.
    return null;
  }

  public String getJavaVersion() {
    return null;
  }

}
