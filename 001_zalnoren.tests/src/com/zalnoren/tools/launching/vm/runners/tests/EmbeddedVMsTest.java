/*
 * Checks three VM install types registered with JDT launching against the sample install folders
 * under stubs/vms. Each test builds real installs from TYPES rows through install(), which records
 * them so that disposeInstalls removes them after the test. The launch tests compile a small Hello
 * class into the temporary folder, run it through a Java application configuration bound to the
 * install, and read its output with output(), which waits for the launch to terminate. The last
 * test counts process creation events to show that system properties come from a started VM once
 * and then from a cache.
 */
package com.zalnoren.tools.launching.vm.runners.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstall2;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.LibraryLocation;
import org.eclipse.jdt.launching.VMStandin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalnoren.eclipse.launching.cvm.CVMVMInstallType;
import com.zalnoren.eclipse.launching.perc.PercVMInstallType;
import com.zalnoren.eclipse.launching.skelmir.SkelmirVMInstallType;
import com.zalnoren.tools.launching.vm.runners.JavaVMInstall;
import com.zalnoren.tools.launching.vm.runners.NLSMessages;

/**
 * The CVM, Perc and Skelmir install types as JDT uses them, on the stand-in installs of stubs/vms.
 */
public class EmbeddedVMsTest {

	/**
	 * Resolved from the parent of the working directory, so the tests expect to run with the
	 * working directory one level below the folder that holds stubs.
	 */
	private static final File VMS = new File(new File("").getAbsoluteFile().getParentFile(), "stubs/vms"); //$NON-NLS-1$ //$NON-NLS-2$

	/** type id, stand-in folder, name, an option of its own command line */
	private static final String[][] TYPES = {
			{ CVMVMInstallType.class.getName(), "cvm", NLSMessages.CVM_Name, "-Xbootclasspath:" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ PercVMInstallType.class.getName(), "perc", NLSMessages.Perc_Name, "lib/ojdk.jar" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ SkelmirVMInstallType.class.getName(), "skelmir", NLSMessages.Skelmir_Name, "-classpath " } }; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * JUnit makes a fresh directory per test. It holds the compiled classes and the empty roots
	 * used for the validation failures.
	 */
	@TempDir
	File tmp;

	/**
	 * JUnit creates a new instance for each test method, so this list only holds the installs of
	 * the current test.
	 */
	private final List<IVMInstall> installs = new ArrayList<IVMInstall>();

	@AfterEach
	public void disposeInstalls() {
		for (IVMInstall vm : installs) {
			// Disposing through the install's own type removes it from the type, so the installs
			// registered per test do not pile up across tests.
			vm.getVMInstallType().disposeVMInstall(vm.getId());
		}
	}

	@Test
	public void recognisesInstalls() throws Exception {
		// Each row holds the type id, the install folder, the expected display name and an option
		// expected on that type's command line.
		for (String[] type : TYPES) {
			IVMInstallType installType = JavaRuntime.getVMInstallType(type[0]);
			assertEquals(type[2], installType.getName());
			// type[1] is the failure message, naming the folder that did not validate.
			assertTrue(installType.validateInstallLocation(new File(VMS, type[1])).isOK(), type[1]);
			// An empty directory is not an install root, and each type reports its own message,
			// picked by notRootMessage.
			assertEquals(notRootMessage(installType), installType.validateInstallLocation(tmp).getMessage());
		}
		// Only the file names are compared, in the order the type returns them. For example, the
		// cvm folder must give exactly btclasses.zip, then cdc-stub.jar.
		assertEquals(names("btclasses.zip", "cdc-stub.jar"), libraries(CVMVMInstallType.class, "cvm")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(names("skelmir-stub.jar"), libraries(SkelmirVMInstallType.class, "skelmir")); //$NON-NLS-1$ //$NON-NLS-2$
		// Only the count is checked for the perc folder.
		assertEquals(5, libraries(PercVMInstallType.class, "perc").size()); //$NON-NLS-1$
		// a launcher without libraries
		for (String[] layout : new String[][] { { CVMVMInstallType.class.getName(), "bin/cvm" }, //$NON-NLS-1$
				{ PercVMInstallType.class.getName(), "bin/pvm" } }) { //$NON-NLS-1$
			// A separate subfolder per row, because both rows create bin and a launcher file in
			// it.
			File root = Files.createTempDirectory(tmp.toPath(), "nolibs").toFile(); //$NON-NLS-1$
			new File(root, "bin").mkdir(); //$NON-NLS-1$
			// Only the launcher exists, so validation gets past the root check and fails on the
			// libraries with the shared message.
			new File(root, layout[1]).createNewFile();
			IStatus status = JavaRuntime.getVMInstallType(layout[0]).validateInstallLocation(root);
			assertEquals(NLSMessages.Common_ErrNoLibs, status.getMessage());
		}
	}

	@Test
	public void runsProgramOnEachVM() throws Exception {
		// Compiled once and reused for every type.
		File classes = compileHello();
		for (String[] type : TYPES) {
			// A null map sets no type-specific attributes.
			ILaunch launch = launch(type, classes, "run", null); //$NON-NLS-1$
			IProcess process = launch.getProcesses()[0];
			// Hello prints "hello ", its arguments joined by commas, a space and the greeting
			// property. With "one two" and -Dgreeting=hi from launch() that gives "hello one,two
			// hi", so both program and VM arguments reached the VM.
			assertEquals("hello one,two hi", output(launch), type[1]); //$NON-NLS-1$
			String cmdLine = process.getAttribute(IProcess.ATTR_CMDLINE);
			// The command line must carry the classes folder, the install folder and the type's
			// own option from TYPES column 3.
			assertTrue(cmdLine.contains(classes.getPath()), cmdLine);
			assertTrue(cmdLine.contains(new File(VMS, type[1]).getPath()), cmdLine);
			assertTrue(cmdLine.contains(type[3]), cmdLine);
		}
		// a VM-specific java command names the executable in the install location
		ILaunch launch = launch(TYPES[2], classes, "run", Map.of(IJavaLaunchConfigurationConstants.ATTR_JAVA_COMMAND, "Binaries/siege")); //$NON-NLS-1$ //$NON-NLS-2$
		// The same output shows that the program still ran when the java command is the relative
		// path Binaries/siege.
		assertEquals("hello one,two hi", output(launch)); //$NON-NLS-1$
	}

	@Test
	public void debugsProgramOnEachVM() throws Exception {
		File classes = compileHello();
		for (String[] type : TYPES) {
			ILaunch launch = launch(type, classes, "debug", null); //$NON-NLS-1$
			// A debug launch must produce a Java debug target.
			assertInstanceOf(IJavaDebugTarget.class, launch.getDebugTarget(), type[1]);
			// the VM waits for the debugger, so the output shows that it was attached and resumed
			assertTrue(output(launch).endsWith("hello one,two hi"), type[1]); //$NON-NLS-1$
		}
	}

	@Test
	public void systemPropertiesComeFromTheVMThenFromTheCache() throws Exception {
		// TYPES[1]; creating the install starts no VM by itself.
		IVMInstall perc = install(TYPES[1]);
		List<Object> created = new ArrayList<Object>();
		// Records every process created while the listener is registered.
		IDebugEventSetListener listener = events -> {
			for (DebugEvent event : events) {
				if (event.getKind() == DebugEvent.CREATE && event.getSource() instanceof IProcess) {
					created.add(event.getSource());
				}
			}
		};
		DebugPlugin.getDefault().addDebugEventListener(listener);
		try {
			// the version comes from the VM once, then from the preference cache
			assertEquals(System.getProperty("java.version"), ((IVMInstall2) perc).getJavaVersion()); //$NON-NLS-1$ //$NON-NLS-2$
			// The pause lets the creation event of the first version query arrive, so the clear
			// below drops it and the final count covers only later calls.
			Thread.sleep(500);
			created.clear();
			// This call is counted too, so the final count of 1 also shows it started no VM.
			assertEquals(System.getProperty("java.version"), ((IVMInstall2) perc).getJavaVersion()); //$NON-NLS-1$
			String[] names = { "java.specification.version", "os.name" }; //$NON-NLS-1$ //$NON-NLS-2$
			// Two rounds with the same names: the first starts a VM, the second must be answered
			// without one.
			for (int i = 0; i < 2; i++) {
				Map<?, ?> props = ((JavaVMInstall) perc).evaluateSystemProperties(names, null);
				assertEquals(System.getProperty(names[0]), props.get(names[0]));
				assertEquals(System.getProperty(names[1]), props.get(names[1]));
			}
			// Lets the creation events of the loop be delivered before counting.
			Thread.sleep(500);
			// only the first evaluation started a VM
			assertEquals(1, created.size());
		} finally {
			// In finally, so a failing assertion does not leave the listener registered for later
			// tests.
			DebugPlugin.getDefault().removeDebugEventListener(listener);
		}
	}

	/**
	 * Any type other than the two checked first gets the last message.
	 */
	private static String notRootMessage(IVMInstallType type) {
		if (type instanceof CVMVMInstallType) {
			return NLSMessages.CVM_ErrNotRoot;
		}
		return type instanceof PercVMInstallType ? NLSMessages.Perc_ErrNotRoot : NLSMessages.Skelmir_ErrNotRoot;
	}

	/**
	 * Arrays.asList gives a list whose equals compares elements in order, which matches the
	 * ArrayList from libraries().
	 */
	private static List<String> names(String... names) {
		return Arrays.asList(names);
	}

	/**
	 * Collects the last path segment of each default library the type finds in that folder.
	 */
	private static List<String> libraries(Class<?> type, String folder) {
		List<String> names = new ArrayList<String>();
		for (LibraryLocation lib : JavaRuntime.getVMInstallType(type.getName()).getDefaultLibraryLocations(new File(VMS, folder))) {
			names.add(lib.getSystemLibraryPath().lastSegment());
		}
		return names;
	}

	private IVMInstall install(String[] type) {
		// The id joins the folder and System.nanoTime, so every call gets a distinct install.
		// runsProgramOnEachVM creates the TYPES[2] install twice in one test.
		VMStandin standin = new VMStandin(JavaRuntime.getVMInstallType(type[0]), type[1] + System.nanoTime());
		// The name is the id, so names are unique too.
		standin.setName(standin.getId());
		standin.setInstallLocation(new File(VMS, type[1]));
		// Converting registers the install with its type. It is recorded here so it gets disposed.
		IVMInstall vm = standin.convertToRealVM();
		installs.add(vm);
		return vm;
	}

	private File compileHello() throws Exception {
		File source = new File(tmp, "Hello.java"); //$NON-NLS-1$
		Files.writeString(source.toPath(), "public class Hello { public static void main(String[] a) {" //$NON-NLS-1$
				+ " System.out.print(\"hello \" + String.join(\",\", a) + \" \" + System.getProperty(\"greeting\")); } }"); //$NON-NLS-1$
		File classes = new File(tmp, "classes"); //$NON-NLS-1$
		// Needs the system compiler of a JDK; exit code 0 means the class compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), source.getPath())); //$NON-NLS-1$
		return classes;
	}

	private ILaunch launch(String[] type, File classes, String mode, Map<String, String> vmAttributes) throws Exception {
		IVMInstall vm = install(type);
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION).newInstance(null, vm.getId());
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "Hello"); //$NON-NLS-1$
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "one two"); //$NON-NLS-1$
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "-Dgreeting=hi"); //$NON-NLS-1$
		// The JRE container path binds the configuration to this install.
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_JRE_CONTAINER_PATH, JavaRuntime.newJREContainerPath(vm).toPortableString());
		// With the default classpath off, the explicit ATTR_CLASSPATH below is used. It holds the
		// install's standard classes plus the classes folder.
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE_SPECIFIC_ATTRS_MAP, vmAttributes);
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, List.of(
				JavaRuntime.newRuntimeContainerClasspathEntry(JavaRuntime.newJREContainerPath(vm), IRuntimeClasspathEntry.STANDARD_CLASSES).getMemento(),
				JavaRuntime.newArchiveRuntimeClasspathEntry(new Path(classes.getPath())).getMemento()));
		// mode is "run" or "debug".
		ILaunch launch = wc.launch(mode, null);
		// Indexing [0] fails if the launch has no process.
		assertNotNull(launch.getProcesses()[0]);
		return launch;
	}

	private static String output(ILaunch launch) throws InterruptedException {
		// Polls every 100 ms, at most 600 times (about 60 seconds), before asserting termination.
		for (int i = 0; i < 600 && !launch.isTerminated(); i++) {
			Thread.sleep(100);
		}
		assertTrue(launch.isTerminated());
		// Trims the whole standard output of the first process.
		return launch.getProcesses()[0].getStreamsProxy().getOutputStreamMonitor().getContents().trim();
	}
}
