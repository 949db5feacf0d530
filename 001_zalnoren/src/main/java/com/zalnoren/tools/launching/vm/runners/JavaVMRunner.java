package com.zalnoren.tools.launching.vm.runners;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdi.Bootstrap;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.launching.AbstractVMRunner;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.SocketUtil;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.osgi.util.NLS;

/**
 * Base runner that assembles a command line, starts the VM as a process and, for debug launches,
 * attaches the debugger through the JDI socket-attach connector. Subclasses supply the executable,
 * the boot class path and the class path.
 */
public abstract class JavaVMRunner extends AbstractVMRunner {

	private static final String ARG_ENCODING = "-Dfile.encoding=";

	protected IVMInstall vmInstall;

	public JavaVMRunner(IVMInstall vmInstance) {
		this.vmInstall = vmInstance;
	}

	/**
	 * The command line is built in this order: executable, boot class path, class path, VM
	 * arguments, main class, program arguments. If the launch is cancelled before exec, nothing is
	 * started. If exec returns null, no process is registered with the launch.
	 */
	public void run(VMRunnerConfiguration config, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		if (monitor.isCanceled()) {
			return;
		}
		IProgressMonitor subMonitor = new SubProgressMonitor(monitor, 1);
		subMonitor.beginTask(NLSMessages.Common_LaunchingVM, 2);
		subMonitor.subTask(NLSMessages.Common_ConstructingCommandLine);

		List<String> argLines = new ArrayList<String>();
		argLines.add(constructCommandString(this.getInstallLocation(), config));
		addBootClassPath(config, argLines);
		addClassPath(config, argLines);
		String[] vmArgs = combineVmArgs(config, this.vmInstall);
		// An encoding argument is appended only when the VM arguments have none, so a
		// user-supplied -Dfile.encoding wins.
		vmArgs = setupEncoding(launch, vmArgs);
		addArguments(vmArgs, argLines);
		// The main class must follow every VM option, because the VM passes anything after it to
		// the program.
		argLines.add(config.getClassToLaunch());
		String[] args = config.getProgramArguments();
		addArguments(args, argLines);
		String[] cmdLine = argLines.toArray(new String[argLines.size()]);

		if (monitor.isCanceled()) {
			return;
		}
		subMonitor.worked(1);
		subMonitor.subTask(NLSMessages.Common_StartingVM);

		String[] environment = config.getEnvironment();
		File workingDir = getWorkingDir(config);

		Process p = exec(cmdLine, workingDir, environment);
		if (p != null) {
			IProcess process = DebugPlugin.newProcess(launch, p, Util
					.formatProcessLabel(cmdLine), getDefaultProcessMap());
			process.setAttribute(IProcess.ATTR_CMDLINE, Util
					.formatCommandLine(cmdLine));
		}

		subMonitor.done();
	}

	/**
	 * Same steps as run, plus finding a free port first. Debug arguments go after the user VM
	 * arguments and before the main class. The monitor is sized for five units of work.
	 */
	public void debug(VMRunnerConfiguration config, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		if (monitor.isCanceled()) {
			return;
		}
		IProgressMonitor subMonitor = new SubProgressMonitor(monitor, 1);
		subMonitor.beginTask(NLSMessages.Common_LaunchingVMDebug, 5);

		subMonitor.subTask(NLSMessages.Common_FindingFreeSocketDebug);
		File workingDir = getWorkingDir(config);

		// A result of -1 means no free port was found. abort throws a CoreException, so no command
		// line is built in that case.
		int port = SocketUtil.findFreePort();
		if (port == -1) {
			abort(NLSMessages.Common_ErrFindFreeDebugSocket, null, IJavaLaunchConfigurationConstants.ERR_NO_SOCKET_AVAILABLE);
		}
		subMonitor.worked(1);

		subMonitor.subTask(NLSMessages.Common_ConstructingCommandLineDebug);

		List<String> argLines = new ArrayList<String>();
		argLines.add(constructCommandString(this.getInstallLocation(), config));
		addBootClassPath(config, argLines);
		addClassPath(config, argLines);
		String[] vmArgs = combineVmArgs(config, this.vmInstall);
		vmArgs = setupEncoding(launch, vmArgs);
		addArguments(vmArgs, argLines);
		addDebugArgs(config, port, argLines);
		argLines.add(config.getClassToLaunch());
		String[] args = config.getProgramArguments();
		addArguments(args, argLines);
		String[] cmdLine = argLines.toArray(new String[argLines.size()]);

		if (monitor.isCanceled()) {
			return;
		}
		subMonitor.worked(1);
		subMonitor.subTask(NLSMessages.Common_StartingVMDebug);

		String[] environment = config.getEnvironment();
		Process p = exec(cmdLine, workingDir, environment);

		if (p != null) {
			IProcess process = DebugPlugin.newProcess(launch, p, Util
					.formatProcessLabel(cmdLine), getDefaultProcessMap());
			process.setAttribute(IProcess.ATTR_CMDLINE, Util
					.formatCommandLine(cmdLine));
			try {
				attachAgent(config, launch, process, port, subMonitor);
			} catch (CoreException e) {
				p.destroy();
				throw e;
			}
		}
		subMonitor.done();
	}

	/**
	 * Attaches to the started VM on the given port. On an IOException it pauses once and tries
	 * again. If the second try also fails, non-empty stderr aborts with that text, a terminated
	 * process returns quietly, and otherwise a status handler decides whether to loop; with no
	 * handler a CoreException is thrown.
	 */
	protected void attachAgent(VMRunnerConfiguration config, ILaunch launch, IProcess process, int port,
			IProgressMonitor monitor) throws CoreException {
		IProgressMonitor subMonitor = new SubProgressMonitor(monitor, 2);
		if (monitor.isCanceled()) {
			return;
		}
		subMonitor.worked(1);
		subMonitor.subTask(NLSMessages.Common_EstablishingDebugConnection);

		AttachingConnector connector = getConnector();
		if (connector == null) {
			abort(NLSMessages.Common_ErrFindDebugConnector, null, IJavaLaunchConfigurationConstants.ERR_CONNECTOR_NOT_AVAILABLE);
			return;
		}
		Map<String, Connector.Argument> map = connector.defaultArguments();
		// The cast assumes the socket-attach connector's "port" argument is an integer argument.
		Connector.IntegerArgument portArg = (Connector.IntegerArgument) map
				.get("port"); //$NON-NLS-1$
		portArg.setValue(port);
		// Subclasses adjust the map after the port is set, so they see, and may change, the final
		// values.
		setupConnectorArgs(connector, map);
		boolean retry = false;
		do {
			try {
				if (monitor.isCanceled()) {
					return;
				}
				VirtualMachine vm = null;
				try { // first attempt
					vm = connector.attach(map);
				} catch (IOException e) {
					// we failed to connect, try again
					if (monitor.isCanceled()) {
						return; // we are done
					}
					try { // pause for the agent to start up
						// Fixed 3000 ms pause to give the agent time to open its socket. An
						// interrupt only cuts the pause short; the second attempt still runs.
						Thread.sleep(3000);
					} catch (InterruptedException ie) {
						// May have timed out, break anyway
					}
					vm = connector.attach(map);
				}
				JDIDebugModel.newDebugTarget(launch, vm, Util.formatDebugTarget(config.getClassToLaunch(), port), process,
						true, false);
				subMonitor.worked(1);
				subMonitor.done();
				return;
			} catch (IOException ioe) {
				// retry if possible
				String errorMessage = process.getStreamsProxy()
						.getErrorStreamMonitor()
						.getContents();
				// Non-empty error output is taken as the VM failing to start, and its text becomes
				// the abort message.
				if (errorMessage.length() != 0) {
					abort(errorMessage, ioe, IJavaLaunchConfigurationConstants.ERR_VM_LAUNCH_ERROR);
				} else if (process.isTerminated()) {
					// process terminated
					return;
				} else {
					// The status uses the JDT launching id and code ERR_VM_CONNECT_TIMEOUT, so a
					// handler registered for that pair is found.
					IStatus status = new Status(IStatus.ERROR, "org.eclipse.jdt.launching", //$NON-NLS-1$
							IJavaLaunchConfigurationConstants.ERR_VM_CONNECT_TIMEOUT,
							"", ioe); //$NON-NLS-1$
					IStatusHandler handler = DebugPlugin.getDefault()
							.getStatusHandler(status);
					// Reset first so that a missing or non-Boolean handler result ends the loop.
					retry = false;
					if (handler == null) {
						throw new CoreException(status);
					} else {
						Object result = handler.handleStatus(status, this);
						if (result instanceof Boolean) {
							retry = ((Boolean) result).booleanValue();
						}
					}
				}
			} catch (IllegalConnectorArgumentsException e) {
				retry = false;
				abort(NLSMessages.Common_ErrConnectDebug, e, IJavaLaunchConfigurationConstants.ERR_CONNECTION_FAILED);
			}
		} while (retry);
	}

	/**
	 * @param vmInstallLocation
	 * @param config
	 * @return constructed command line string
	 * @throws CoreException
	 */
	protected abstract String constructCommandString(String vmInstallLocation, 
			VMRunnerConfiguration config) throws CoreException;

	/**
	 * Subclasses can override this method to add boot class path
	 */
	protected abstract void addBootClassPath(VMRunnerConfiguration config, List<String> v) throws CoreException;

	/**
	 * 
	 * Subclasses can override this method to add class path
	 */
	protected abstract void addClassPath(VMRunnerConfiguration config, List<String> v) throws CoreException;

	/**
	 * Subclasses can override this method to add special debug args
	 */
	protected void addDebugArgs(VMRunnerConfiguration config, int port, List<String> args) throws CoreException {}

	/**
	 * Subclasses can override this method to setup connector arguments
	 */
	protected void setupConnectorArgs(Connector connector, Map<String, Connector.Argument> map) {}

	/*
	 * Convenience methods
	 */

	/**
	 * Returns the location of the VM install.
	 * @return a string representing the location of the VM install
	 */
	protected String getInstallLocation() {
		// Subclasses get the absolute install directory and build the executable path from it.
		return this.vmInstall.getInstallLocation().getAbsolutePath();
	}

	/**
	 * Returns the working directory to use for the VM.
	 * @return the working directory to use for the VM
	 * @exception CoreException if the working directory specified by the given
	 * launch configuration does not exist
	 */
	protected File getWorkingDir(VMRunnerConfiguration config) throws CoreException {
		// A null working directory means the process inherits the current one. A path that is not
		// a directory aborts.
		String path = config.getWorkingDirectory();
		if (path == null) {
			return null;
		}
		File dir = new File(path);
		if (dir.isDirectory()) {
			return dir;
		}
		abort(NLS.bind(NLSMessages.Common_WorkingDirNotFound, path), null,
				IJavaLaunchConfigurationConstants.ERR_WORKING_DIRECTORY_DOES_NOT_EXIST);
		return null;
	}

	/**
	 * Returns plugin identifier.
	 * @return plugin id
	 */
	protected String getPluginIdentifier() {
		return "com.zalnoren.tools.launching.vm.runners"; //$NON-NLS-1$
	}

	// Setup the console encoding.
	protected String[] setupEncoding(ILaunch launch, String[] vmArgs) {
		// Is there already an encoding arg?
		for (int i = 0; i < vmArgs.length; ++i) {
			// Prefix match: any existing -Dfile.encoding=... is kept as it is, even an empty
			// value.
			if (vmArgs[i].startsWith(JavaVMRunner.ARG_ENCODING)) {
				return vmArgs;
			}
		}
		// Now add the desired encoding arg.
		String enc = launch.getAttribute("org.eclipse.debug.ui.ATTR_CONSOLE_ENCODING"); //$NON-NLS-1$
		// With no console encoding attribute, the same array is returned unchanged.
		if (enc == null) {
			return vmArgs;
		}
		// For example, ["-Xmx64m"] with encoding UTF-8 becomes ["-Xmx64m",
		// "-Dfile.encoding=UTF-8"].
		String[] newArgs = new String[vmArgs.length + 1];
		System.arraycopy(vmArgs, 0, newArgs, 0, vmArgs.length);
		newArgs[newArgs.length - 1] = JavaVMRunner.ARG_ENCODING + enc;
		return newArgs;
	}

	/**
	 * Returns the launching socket connector or <code>null</code> if none is registered.
	 * @return an attaching connector for JDWP socket transport protocol or <code>null</code>
	 */
	protected AttachingConnector getConnector() {
		List<AttachingConnector> cons = Bootstrap.virtualMachineManager()
				.attachingConnectors();
		Iterator<AttachingConnector> it = cons.iterator();
		while (it.hasNext()) {
			AttachingConnector con = it.next();
			// Only the socket-attach connector is accepted, and the first match is returned.
			if ("com.sun.jdi.SocketAttach".equals(con.name())) { //$NON-NLS-1$
				return con;
			}
		}
		return null;
	}

	/**
	 * Adds the given array of arguments to the specified collection of argument lines.
	 * @param args
	 * @param argLines a list of command line arguments to append elements to.
	 */
	static protected void addArguments(String[] args, List<String> argLines) {
		// A null array adds nothing, so optional argument lists need no check by callers.
		if (args == null) {
			return;
		}
		for (int i = 0; i < args.length; i++) {
			argLines.add(args[i]);
		}
	}
}
