package com.zalnoren.eclipse.launching.skelmir;

import com.zalnoren.tools.launching.vm.runners.JavaVMInstallType;
import com.zalnoren.tools.launching.vm.runners.NLSMessages;
import com.zalnoren.tools.launching.vm.runners.Util;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.LibraryLocation;

/**
 * Implementation of the <code>IVMInstallType</code> interface to handle
 * Skelmir VMs.
 *
 */
public final class SkelmirVMInstallType extends JavaVMInstallType {

	private static final String JAVA_VM_NAME = "Skelmir";

	/**
	 * Each name is tried in every directory before the next name. For example, Binaries/siege is
	 * found before siege.exe in the root.
	 */
	private static final String[] JAVA_FILES = { "siege", "siege.exe", "siege4", "siege4.exe" };

	/**
	 * An empty string is the install root itself. Entries are prefixed directly to file names, so
	 * a directory needs its trailing slash.
	 */
	private static final String[] JAVA_DIRS = { "", "Binaries/" };

	private static final String[] LIB_DIRS = { "Libraries/DevelopmentOnly", "Development" };

	/**
	 * JARs with these names are left out of the default library locations found under LIB_DIRS.
	 */
	private static final String[] EXCLUDE_JARS = { "JDirect.jar", "Win32.jar" };

 	/**
 	 * @see org.eclipse.jdt.internal.launching.AbstractVMInstallType#doCreateVMInstall(java.lang.String)
 	 */
	@SuppressWarnings("synthetic-access")
	public IVMInstall doCreateVMInstall(String id) {
		return new SkelmirVMInstall(this, id);
	}

	/**
	 * @see org.eclipse.jdt.launching.IVMInstallType#getName()
	 */
	public String getName() {
		return NLSMessages.Skelmir_Name;
	}

	/**
	 * A Skelmir install location is valid if a siege executable is found
	 * either in its root or in its <code>Binaries</code> directory.
	 * 
	 * @return <code>IStatus</code> indicating the validity of the VM install
	 *         location. The status' code indicates if the location looks like
	 *         a valid Skelmir VM location.
	 * @see org.eclipse.jdt.launching.IVMInstallType#validateInstallLocation(java.io.File)
	 */
	public IStatus validateInstallLocation(File installLocation) {
		File javaExecutable = findJavaExecutable(installLocation);
		// A location counts as valid exactly when an executable is found. Both statuses carry the
		// same plugin id and code 0.
		if (javaExecutable == null) {
			return new Status(IStatus.ERROR, "com.zalnoren.tools.launching.vm.runners", IStatus.OK, NLSMessages.Skelmir_ErrNotRoot, null);
		} else {
			return new Status(IStatus.OK, "com.zalnoren.tools.launching.vm.runners", IStatus.OK, "ok", null);
		}
	}

	/**
	 * @see org.eclipse.jdt.launching.IVMInstallType#detectInstallLocation()
	 */
	public File detectInstallLocation() {
		// Only a running Skelmir VM can report its own install location
		if (!JAVA_VM_NAME.equals(System.getProperty("java.vm.name"))) {
			return null;
		}
		
		// The location is still validated, so a Skelmir home without a siege executable is not
		// offered.
		File home = new File(System.getProperty("java.home"));
		// check that it's a valid install
		IStatus status = validateInstallLocation(home);
		// return it if it's valid
		if (status.isOK()) {
			return home;
		}
		return null;
	}

	/**
	 * @see org.eclipse.jdt.launching.IVMInstallType#getDefaultLibraryLocations(java.io.File)
	 */
	public LibraryLocation[] getDefaultLibraryLocations(File installLocation) {
		List allLibs = Util.findAllLibraries(installLocation, LIB_DIRS, null, EXCLUDE_JARS);
		// The typed array requires every element to be a LibraryLocation. Any other element type
		// makes toArray throw ArrayStoreException.
		return (LibraryLocation[]) allLibs.toArray(new LibraryLocation[allLibs.size()]);
	}

	/**
	 * Looks for a siege executable in the install root and in its
	 * <code>Binaries</code> directory.
	 *
	 * @param vmInstallLocation
	 *            install root of the Skelmir VM
	 * @return the executable JRE in the specified location
	 * @see com.zalnoren.tools.launching.vm.runners.JavaVMInstallType#findJavaExecutable(java.io.File)
	 */
	public File findJavaExecutable(File vmInstallLocation) {
		// Returns the first match. It returns null when nothing matches, including when the
		// location does not exist.
		for (int i = 0; i < JAVA_FILES.length; i++) {
			for (int j = 0; j < JAVA_DIRS.length; j++) {
				File javaFile = new File(vmInstallLocation, JAVA_DIRS[j] + JAVA_FILES[i]);
				if (javaFile.isFile()) {
					return javaFile;
				}
			}
		}
		return null;
	}

}
