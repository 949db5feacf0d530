/*
 * Represents one configured Perc installation and hands out a runner for each launch mode: a
 * PercVMRunner for run mode and a PercDebugVMRunner for debug mode.
 */
package com.zalnoren.eclipse.launching.perc;

import com.zalnoren.tools.launching.vm.runners.JavaVMInstall;

import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.IVMRunner;

public final class PercVMInstall extends JavaVMInstall {

  PercVMInstall(IVMInstallType type, String id) {
    super(type, id);
  }
  
  public IVMRunner getVMRunner(String mode) {
    if (ILaunchManager.RUN_MODE.equals(mode)) {
      return new PercVMRunner(this);
    }
    if (ILaunchManager.DEBUG_MODE.equals(mode)) {
      return new PercDebugVMRunner(this);
    }
    // Any other mode, including null, yields no runner.
    return null;
  }

}
