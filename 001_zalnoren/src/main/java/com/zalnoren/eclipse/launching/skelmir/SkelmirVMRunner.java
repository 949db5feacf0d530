/*
 * Builds the pieces of a Skelmir VM command line: the executable path, a single -Xbootclasspath
 * option and a -classpath option, each appended to the caller's argument list. The boot class path
 * merges three sources from the configuration in a fixed order: the entries to prepend, the base
 * entries minus the excluded jars, and the entries to append. The static exclusion list is shared
 * only through isExluded.
 */
package com.zalnoren.eclipse.launching.skelmir;

import com.zalnoren.tools.launching.vm.runners.JavaVMInstallType;
import com.zalnoren.tools.launching.vm.runners.JavaVMRunner;
import com.zalnoren.tools.launching.vm.runners.NLSMessages;
import com.zalnoren.tools.launching.vm.runners.Util;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * VM runner that launches Skelmir VMs.
 */
@SuppressWarnings("all")
public class SkelmirVMRunner extends JavaVMRunner {

	/**
	 * A boot entry is dropped only if its path ends with a separator followed by one of these
	 * names, so a bare file name with no directory is never dropped.
	 */
	private static final String[] EXCLUDE_JARS = { "PersonalCEEJ.jar", "CEEJ2.jar" };

    /**
     * Create a new <code>SkelmirVMRunner</code> instance for the specified
     * <code>vmInstalls</code>.
     * 
     * @param vmInstance
     *            the VM install that is run through this runner.
     */
    public SkelmirVMRunner(IVMInstall vmInstance) {
        super(vmInstance);
    }

    /**
     * @see org.eclipse.jdt.internal.launching.VMRunner#getDefaultProcessMap()
     */
    protected Map getDefaultProcessMap() {
        Map map = new HashMap();
        map.put(IProcess.ATTR_PROCESS_TYPE, "skelmir");
        return map;
    }

	/**
     * Returns the command used to start the VM.
     */
    protected String constructCommandString(String location, VMRunnerConfiguration config)
            throws CoreException {
    	// Without a VM-specific ATTR_JAVA_COMMAND the siege executable from the install is the
    	// command; with it the command is the configured name in the install location.
    	String command = null;
        Map map = config.getVMSpecificAttributesMap();
        if (map != null) {
        	command = (String) map.get(IJavaLaunchConfigurationConstants.ATTR_JAVA_COMMAND);
        }

		if (command == null)
        {
			// find java executable
			File exe = ((JavaVMInstallType) vmInstall.getVMInstallType()).findJavaExecutable(vmInstall.getInstallLocation());
			if (exe == null) {
				abort(
					MessageFormat.format(NLSMessages.Skelmir_ErrLocateExecutable, vmInstall.getName()),
					null, IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
				return null;
			}
			return exe.getAbsolutePath();
        }
        else
        {
			// exec java command
			StringBuffer program = new StringBuffer();
			// Joins the install location and the configured command with the platform separator,
			// e.g. "/opt/vm" and "siege4" give "/opt/vm/siege4" on Unix.
			program.append(location);
			program.append(File.separator);
			program.append(command);
			return program.toString();
        }
    }

    protected void addBootClassPath(VMRunnerConfiguration config, List arguments) {
        String[] bootCP = config.getBootClassPath();
        String[] bootCpPrep = null;
        String[] bootCpApp = null;

        Map attributes = config.getVMSpecificAttributesMap();
        if (attributes != null) {
        	bootCpPrep = (String[]) attributes.get(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH_PREPEND);
        	bootCpApp = (String[]) attributes.get(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH_APPEND);
        }

        // Insertion order is kept in the final option, so prepended entries come before the
        // filtered base entries and appended ones come last.
        List all = new ArrayList();

        if (bootCpPrep != null) {
			all.addAll(Arrays.asList(bootCpPrep));
        }

        if (bootCP != null) {
            for (int i = 0; i < bootCP.length; i++) {
                // Only the base boot entries are filtered; prepended and appended entries pass
                // through even if they name an excluded jar.
                if (! isExluded(bootCP[i])) {
                    all.add(bootCP[i]);
                }
            }
        }

        if (bootCpApp != null) {
			all.addAll(Arrays.asList(bootCpApp));
        }

        // When every source is null or empty, no -Xbootclasspath option is added at all, rather
        // than an empty one.
        if (all.size() > 0) {
            StringBuilder bootClasspath = new StringBuilder()
            	.append("-Xbootclasspath:")
            	.append(Util.convertClassPath(( String[]) all.toArray(new String[all.size()])));
            arguments.add(bootClasspath.toString());
        }
    }

	private static boolean isExluded(String jar) {
		for (int i = 0; i < EXCLUDE_JARS.length; i++) {
			// For example, "/vm/lib/CEEJ2.jar" matches, but "/vm/lib/MyCEEJ2.jar" does not,
			// because the separator is part of the suffix.
			if (jar.endsWith(File.separatorChar + EXCLUDE_JARS[i])) {
				return true;
			}
		}
		return false;
	}

	protected void addClassPath(VMRunnerConfiguration config, List arguments) {
		String[] cp = config.getClassPath();
		// A null or empty class path adds nothing; otherwise the flag and the joined path go in as
		// two separate arguments.
		if (cp != null && cp.length > 0) {
			arguments.add("-classpath");
			arguments.add(Util.convertClassPath(cp));
		}
	}
}
