package com.zalnoren.eclipse.launching.skelmir;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * Skelmir VM Debug Runner implementation. 
 *
 */
public final class SkelmirDebugVMRunner extends SkelmirVMRunner {

	/**
	 * Creates a new <code>SkelmirDebugVMRunner</code> instance that launches
	 * the specified <code>vmInstance</code>.
	 * 
	 * @param vmInstance
	 *            the VM install that is run through this runner.
	 */
	public SkelmirDebugVMRunner(IVMInstall vmInstance) {
		super(vmInstance);
	}

	/**
	 * @see org.eclipse.jdt.internal.launching.AbstractVMRunner#run(org.eclipse.jdt.launching.VMRunnerConfiguration,
	 *      org.eclipse.debug.core.ILaunch,
	 *      org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void run(VMRunnerConfiguration config, ILaunch launch,
			IProgressMonitor monitor) throws CoreException {
		// Every launch through this runner goes through debug(...), so a run-mode request still
		// starts the VM with the debug arguments.
		debug(config, launch, monitor);
	}

	/**
	 * @see org.eclipse.jdt.internal.launching.StandardVMRunner#addDebugArgs(org.eclipse.jdt.launching.VMRunnerConfiguration,int,java.util.List)
	 */
	protected void addDebugArgs(VMRunnerConfiguration config, int port,
			List arguments)
	{
		// Skelmir takes the debug port and suspend flag as one argument. For example, port 8000
		// gives "-d:8000,suspend=y", so the VM waits for the debugger before running any code.
		StringBuilder sb = new StringBuilder()
			.append("-d:")
			.append(port)
			.append(",suspend=y");

		arguments.add(sb.toString());
	}

}
