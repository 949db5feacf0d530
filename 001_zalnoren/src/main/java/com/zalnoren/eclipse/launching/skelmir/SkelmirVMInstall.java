package com.zalnoren.eclipse.launching.skelmir;

import com.zalnoren.tools.launching.vm.runners.JavaVMInstall;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * Implementation of the IVMInstall interface for running Skelmir JVMs.
 * 
 * @see com.zalnoren.tools.launching.vm.runners.JavaVMInstall
 *
 */
public final class SkelmirVMInstall extends JavaVMInstall {

    /**
     * Creates a new <code>SkelmirVMInstall</code> instance to wrap the specified
     * Java VM.
     */
    SkelmirVMInstall(IVMInstallType type, String id) {
        super(type, id);
    }

	/* (non-Javadoc)
	 * @see com.zalnoren.tools.launching.vm.runners.JavaVMInstall#setupBootClassPath(org.eclipse.jdt.launching.VMRunnerConfiguration)
	 */
	protected void setupBootClassPath(VMRunnerConfiguration config) throws CoreException {
		// Leaves the configuration without a boot class path, so the support application runs on
		// the VM's own boot classes rather than on the library locations the base class would set.
		return;
	}

	/**
     * @see org.eclipse.jdt.launching.IVMInstall#getVMRunner(java.lang.String)
     */
    public IVMRunner getVMRunner(String mode) {
        // Only run and debug modes have runners. Any other mode, including null, yields null,
        // which evaluateSystemProperties reports as an error.
        if (ILaunchManager.RUN_MODE.equals(mode)) {
        	return new SkelmirVMRunner(this);
        } if (ILaunchManager.DEBUG_MODE.equals(mode)) {
        	return new SkelmirDebugVMRunner(this);
        } else {
        	return null;
		}
    }

}
