/*
 * Launches a CVM process in debug mode. run goes straight to the inherited debug path, and
 * addDebugArgs supplies the JDWP options for the port it is given.
 */
package com.zalnoren.eclipse.launching.cvm;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

public final class CVMDebugVMRunner extends CVMVMRunner {

  public CVMDebugVMRunner(IVMInstall vmInstance) {
    super(vmInstance);
  }
  
  public void run(VMRunnerConfiguration config, ILaunch launch, IProgressMonitor monitor) throws CoreException {
    debug(config, launch, monitor);
  }
  
  protected void addDebugArgs(VMRunnerConfiguration config, int port, List arguments) {
    arguments.add("-Xdebug");
    // server=y makes the VM listen on the port, and suspend=y holds it before the program starts
    // until a debugger attaches.
    arguments.add("-Xrunjdwp:transport=dt_socket,server=y,address=" + port + ",suspend=y");
  }
  
}
