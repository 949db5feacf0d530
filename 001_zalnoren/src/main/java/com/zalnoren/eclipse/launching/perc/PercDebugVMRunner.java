/*
 * Launches a Perc VM in debug mode. run goes through the inherited debug path, and addDebugArgs
 * chooses the JDWP options from the install's Java version. setupConnectorArgs also sets the
 * connector timeout from the JDT launching preference.
 */
package com.zalnoren.eclipse.launching.perc;

import com.sun.jdi.connect.Connector;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

public final class PercDebugVMRunner extends PercVMRunner {

  public PercDebugVMRunner(IVMInstall vmInstance) {
    super(vmInstance);
  }
  
  public void run(VMRunnerConfiguration config, ILaunch launch, IProgressMonitor monitor) throws CoreException {
    debug(config, launch, monitor);
  }
  
  protected void addDebugArgs(VMRunnerConfiguration config, int port, List arguments) {
    double javaVer = getJavaVersion();
    // Versions below 1.6 use -enable-jdwp with a separate -port argument; this includes strings
    // that cannot be parsed, which come back as 0.0. Version 1.6 and later use an -agentlib:jdwp
    // socket server on localhost that suspends until a debugger attaches.
    if (javaVer < 1.6) {
      arguments.add("-enable-jdwp");
      arguments.add("-port");
      arguments.add(String.valueOf(port));
    } else {
      arguments.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=localhost:" + port);
    }
    // -nojit is added in both branches.
    arguments.add("-nojit");
  }
  
  protected void setupConnectorArgs(Connector connector, Map map) {
    super.setupConnectorArgs(connector, map);
    Connector.IntegerArgument timeoutArg = (Connector.IntegerArgument)map.get("timeout"); //$NON-NLS-1$
    if (timeoutArg != null) {
      // The timeout is set only when the connector offers a timeout argument. It uses the JDT
      // connect-timeout preference, falling back to that preference's default.
      int timeout = Platform.getPreferencesService().getInt("org.eclipse.jdt.launching", JavaRuntime.PREF_CONNECT_TIMEOUT, JavaRuntime.DEF_CONNECT_TIMEOUT, null);
      timeoutArg.setValue(timeout);
    }
  }
  
  /**
   * Keeps only the major.minor part and parses it as a double, so 1.6.0_10 becomes 1.6. A string
   * with no dot, or one that fails to parse, gives 0.0. vmInstall is cast to PercVMInstall, which
   * is the class that creates this runner.
   */
  private double getJavaVersion() {
    String javaVersion = ((PercVMInstall)vmInstall).getJavaVersion();
    int firstIndex = javaVersion.indexOf('.');
    if (firstIndex == -1) {
      return 0.0d;
    }
    int nextIndex = javaVersion.indexOf('.', firstIndex + 1);
    if (nextIndex != -1) {
      javaVersion = javaVersion.substring(0, nextIndex);
    }
    try {
      return Double.parseDouble(javaVersion);
    } catch (NumberFormatException nfe) {
      return 0.0d;
    }
  }
  
}
