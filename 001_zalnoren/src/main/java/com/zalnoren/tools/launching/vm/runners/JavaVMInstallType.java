package com.zalnoren.tools.launching.vm.runners;

import java.io.File;

import org.eclipse.jdt.launching.AbstractVMInstallType;

/**
 * Abstract implementation for extending classes that handle specific Java VM.
 *
 */
public abstract class JavaVMInstallType extends AbstractVMInstallType {

    /**
     * Returns the java executable from the given install location or
     * <code>null</code> if none.
     * 
     * @param vmInstallLocation
     *            the VM install location
     * @return location of the java exectutable
     */
    public abstract File findJavaExecutable(File vmInstallLocation);

}
