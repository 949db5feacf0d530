package com.zalnoren.tools.launching.vm.runners;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.jdt.internal.launching.LaunchingPlugin;
import org.eclipse.jdt.launching.AbstractVMInstall;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.LibraryLocation;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract implementation of the IVMInstall interface that delegates the
 * implementation of the {@link #evaluateSystemProperties(String[], IProgressMonitor)} 
 * method to a support application running inside the VM instance. This
 * method can be used by other implementations of the IVMInstall interface
 * that depend on specific system property values like for instance the
 * "java.version" property to determine the exact version of the VM.
 * <p>
 * Subclasses that have a specific default set of system properties retrieved
 * must supply the names of these properties to the
 * <code>evaluateSystemProperties</code> method. The value of the properties
 * is then retrieved through the support application and returned as a Map.
 * </p>
 * <p>
 * The support application is started with the VM launcher executable found
 * in the install location.
 * </p>
 * 
 * @see com.zalnoren.tools.launching.vm.runners.JavaVMRunner
 *
 */
public abstract class JavaVMInstall extends AbstractVMInstall {

    /** The VM JAR containig the java.lang.System dump route */
    private static final String SUPPORT_JAR = "lib/launchingsupport.jar";//$NON-NLS-1$

    /** The main function of the support application to execute */
    private static final String MAIN_CLASS = "org.eclipse.jdt.internal.launching.support.LegacySystemProperties";//$NON-NLS-1$

    /** Prefix property */
    private static final String PREFIX_PROP_KEY = "vm.system.property.";//$NON-NLS-1$

    /** Property java version */
    private static final String PROP_JAVA_VERSION = "java.version";//$NON-NLS-1$

    /** Marks the start of the system properties */
	private static final String TAG_BEGIN_SYSPROPS = "<systemProperties>";//$NON-NLS-1$

	/** Marks the end of the system properties */
	private static final String TAG_END_SYSPROPS = "</systemProperties>";//$NON-NLS-1$

	/** Single property node */
	private static final String NODE_PROPERTY = "property";//$NON-NLS-1$

	/** Single property name */
	private static final String ATTR_NAME = "name";//$NON-NLS-1$

	/** Single property value */
	private static final String ATTR_VALUE = "value";//$NON-NLS-1$

	/** Timeout (in ms) to wait for java version */
    private static final int TIMEOUT_GET_VERSION = 30000;

	/**
	 * Constructs a new VM with the given identifier.
     *
	 * @param type VM install type
	 * @param id unrepeated VM identifier
	 */
	public JavaVMInstall(IVMInstallType type, String id) {
		super(type, id);
	}

    /**
     * Evaluates the values of the current VM configuration for the specified 
     * system property names
     *
     * @param properties the array of system property names to return from the VM
     * @param monitor progress monitor
     * @return a Map containing key-value pairs of the system property names and values.
     *         Note: the map provides access to all the submitted property keys; however, 
     *         there is no guarantee that all of the submitted keys have non-null values. 
     *         Note that this may represent a subset of the submitted properties if the 
     *         caller canceled the specified progress monitor.
     * @exception CoreException if the system properties could not be retrieved
     *            successfully from the VM configuration.
     */
    public Map evaluateSystemProperties(String[] properties, IProgressMonitor monitor) throws CoreException {
    	// A null monitor is replaced so the later progress calls need no null checks.
    	if (monitor == null) {
			monitor = new NullProgressMonitor();
    	}
    	// A cache hit needs every requested property. In that case no VM is started.
    	Map map = getCachedProperties(properties);
		if (map != null) {
			monitor.done();
			return map;
    	}
    	map = new HashMap();
        File file = LaunchingPlugin.getFileInPlugin(new Path(SUPPORT_JAR));
        if (file == null || !file.exists()) {
			abort(NLSMessages.Common_ErrRetrieveSysProps, null, IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }
        // The support JAR is the launched program's class path and MAIN_CLASS its entry point.
        VMRunnerConfiguration config = new VMRunnerConfiguration(MAIN_CLASS, new String[] { file.getAbsolutePath() });
        // This is a subclass hook, called before the runner is chosen. By default the boot class
        // path comes from this install's library locations.
        setupBootClassPath(config);
        // Run mode is used, so no debugger connection is set up.
        IVMRunner runner = getVMRunner("run");
        if (runner == null) {
			abort(NLSMessages.Common_ErrRetrieveSysProps, null, IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }
        // The requested property names become program arguments, and the support application
        // prints their values.
        config.setProgramArguments(properties);
        Launch launch = new Launch(null, "run", null);
		// A cancel before launching returns an empty map. Callers cannot tell it from a VM that
		// reported nothing.
		if (monitor.isCanceled()) {
			return map;
		}
		monitor.beginTask(NLSMessages.Common_RetrievingSysProps, 2);

        runner.run(config, launch, monitor);

        IProcess[] processes = launch.getProcesses();
        // Exactly one process is expected from the launch. Any other count is treated as a
        // failure.
        if (processes.length != 1) {
			abort(NLSMessages.Common_ErrRetrieveSysProps, null, IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }
        IProcess process = processes[0];
        try {
            long elapsedTime = 0;
            long startTime = System.currentTimeMillis();
            // The wait limit is the JDT connect-timeout preference, 20000 ms when unset. The loop
            // polls every 50 ms.
            int timeout = Platform.getPreferencesService().getInt(
        			LaunchingPlugin.ID_PLUGIN,
        			JavaRuntime.PREF_CONNECT_TIMEOUT,
        			JavaRuntime.DEF_CONNECT_TIMEOUT, null);
            while (!process.isTerminated() && elapsedTime < timeout) {
                try {
                    Thread.sleep(50);
                    elapsedTime = System.currentTimeMillis() - startTime;
                } catch (InterruptedException e) {
                    // On interrupt the still-empty map is returned, and the finally block still
                    // terminates the launch.
                    return map;
                }
            }
        } finally {
            // This stops a VM that outlived the timeout so it is not left running.
            if (!launch.isTerminated()) {
                launch.terminate();
            }
        }
		monitor.worked(1);
		if (monitor.isCanceled()) {
			return map;
		}
		monitor.subTask(NLSMessages.Common_EvaluatingSysProps);
        IStreamsProxy streamsProxy = process.getStreamsProxy();
        String text = null;
        if (streamsProxy != null) {
            text = streamsProxy.getOutputStreamMonitor().getContents();
        }
		// Output is read only after termination or timeout. Output cut short by the timeout
		// usually fails to parse and is reported.
		if (text != null && text.length() > 0) {
            try {
				map.putAll(parseSystemProperties(text));
				// Only a successful parse is cached. The cache holds whichever names the VM
				// reported, so a name it omitted will miss the cache and relaunch next time.
				cacheProperties(map);
            } catch(Exception e) {
				abort(
					NLS.bind(NLS.bind(NLSMessages.Common_ErrEvaluateSysProps, getInstallLocation()), file),
					e, IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
            }
        } else {
			// Empty output is treated as a failure, not as an empty result.
			abort(NLSMessages.Common_ErrRetrieveSysProps, null, IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }
		monitor.done();
        return map;
    }

	/**
     * @see org.eclipse.jdt.launching.IVMInstall#getJavaVersion()
     */
	@Override
	public String getJavaVersion() {

		// A cached version avoids starting the VM at all.
		Map<String, String> map = getCachedProperties(new String[] { PROP_JAVA_VERSION });
		if (map != null) {
			return map.get(PROP_JAVA_VERSION);
    	}

    	File vmExecutable = ((JavaVMInstallType) getVMInstallType()).findJavaExecutable(getInstallLocation());
        if (vmExecutable == null) {
            return null;
        }

        File file = LaunchingPlugin.getFileInPlugin(new Path(SUPPORT_JAR));
        if (file == null || !file.exists()) {
        	// Without the support JAR the superclass's version lookup is used instead.
        	return super.getJavaVersion();
        }

        String javaExecutablePath = vmExecutable.getAbsolutePath();
		// This executes the VM directly rather than through a runner, for example "<install>/siege
		// -classpath <jar> <MAIN_CLASS> java.version".
		String[] cmdLine = { javaExecutablePath, "-classpath", file.getAbsolutePath(),
				MAIN_CLASS, PROP_JAVA_VERSION };

        Process p = null;
		try {
			p = DebugPlugin.exec(cmdLine, null, null);
			IProcess process = DebugPlugin.newProcess(new Launch(null, "run", null), p, NLSMessages.Common_DetectVersion);
            long elapsedTime = 0;
            long startTime = System.currentTimeMillis();
            // This uses a fixed 30 s limit, independent of the connect-timeout preference.
            while (!process.isTerminated() && elapsedTime < TIMEOUT_GET_VERSION) {
                try {
                    Thread.sleep(50);
                    elapsedTime = System.currentTimeMillis() - startTime;
                } catch (InterruptedException e) {
                    return null;
                }
            }
            IStreamsProxy streamsProxy = process.getStreamsProxy();
        	String text = null;
	        if (streamsProxy != null) {
				text = streamsProxy.getOutputStreamMonitor().getContents();
	        }
			if (text != null && text.length() > 0) {
				try {
					map = parseSystemProperties(text);
					// Every property the VM reported is cached, not only java.version.
					cacheProperties(map);
					return map.get(PROP_JAVA_VERSION);
	            } catch(Exception e) {
					VMRunnersPlugin.error(NLS.bind(NLSMessages.Common_ErrEvaluateSysProps, getInstallLocation()), e);
					return null;
				}
	        }
			// Reached when the VM printed nothing.
			VMRunnersPlugin.error(NLSMessages.Common_ErrRetrieveSysProps, null);
        } catch (CoreException e) {
			VMRunnersPlugin.error(NLSMessages.Common_ErrRetrieveSysProps, e);
        } finally {
            if (p != null) {
                // The process is destroyed on every path, including after normal termination.
                p.destroy();
            }
        }
        return null;
    }

	/**
	 * Hook method allowing concrete implementations of the IVMInstall interface to
	 * complete the setup of the specified VM configuration before being run in the
	 * support application determining system properties.
	 * 
	 * @param config the VM configuration that is to be run for determining system properties
	 */
	protected void setupBootClassPath(VMRunnerConfiguration config) throws CoreException {

        LibraryLocation[] lc = JavaRuntime.getLibraryLocations(this);
        // There is one boot class path entry per library location, in the same order.
        String[] bootClassPath = new String[lc.length];
        for (int i = 0; i < lc.length; i++) {
            bootClassPath[i] = lc[i].getSystemLibraryPath().toString();
        }
        config.setBootClassPath(bootClassPath);
	}

    /**
     * Gets cached system properties.  If all of the properties are not
     * currently available, <code>null</code> is returned.
     * 
     * @param properties the array of property names to return from the VM
     * @return The Map containing all the properties or null if the cached
     * properties are not available.
     */
    protected Map<String, String> getCachedProperties(String[] properties) 
    {
        Map<String, String> map = new HashMap<String, String>();
        Preferences preferences = JavaRuntime.getPreferences();
        // An empty array yields an empty map rather than null, which callers treat as a cache hit.
        for (int i = 0; i < properties.length; i++) {
            String property = properties[i];
            String key = getPropertyKey(property);
            // One missing key makes the whole lookup miss.
            if (preferences.contains(key)) {
                String value = preferences.getString(key);
                map.put(property, value);
            } else {
				// Property not found, return null to indicate that they were not found
                return null;
            }
        }
        return map;
    }

    /**
     * Caches a system properties
     * 
     * @param map The Map containing all the properties retrieved for the VM
     */
    protected void cacheProperties(Map<String, String> map) {
        Preferences preferences = JavaRuntime.getPreferences();
        Iterator<String> keys = map.keySet().iterator();
        while (keys.hasNext()) {
            String property = keys.next();
            String value = map.get(property);
            String key = getPropertyKey(property);
            preferences.setValue(key, value);
        }
    }

    /**
     * Returns the preference key for caching this property on the
     * currently running VM from the preference store.
     * 
     * @param property the currently running vm property to return
     */
    protected String getPropertyKey(String property) {
        // For example, type id "t", install id "42" and property "java.version" give
        // "vm.system.property.t.42_java.version". Two installs therefore never share cached
        // values.
        StringBuffer key = new StringBuffer();
        key.append(PREFIX_PROP_KEY);
        key.append(getVMInstallType().getId());
        key.append(".");
        key.append(getId());
        key.append("_");
        key.append(property);
        return key.toString();
    }

    /**
     * Parses the XML produced by the VM support application. Expected to look
     * like:
     * 
     * <pre>
     *              
     *                 
     *                   &lt;systemProperties&gt;
     *                       &lt;property name=&quot;instance name&quot; value=&quot;property value&quot;/&gt;
     *                       &lt;property name=&quot;instance name&quot; value=&quot;property value&quot;/&gt;
     *                       &lt;property name=&quot;instance name&quot; value=&quot;property value&quot;/&gt;
     *                   &lt;/systemProperties&gt;
     *                
     *                             
     * </pre>
     * 
     * @param input
     *            the report produced by the VM.
     * @return Map containing the system properties
     * @exception Exception
     *                file could not be parsed.
     */
    protected Map<String, String> parseSystemProperties(String input) throws Exception {
        Map<String, String> result = new HashMap<String, String>();
        DocumentBuilder parser = LaunchingPlugin.getParser();
        // When both tags are present, output outside them is dropped before parsing. Otherwise the
        // whole output is parsed.
        int beginIndex = input.indexOf(TAG_BEGIN_SYSPROPS);
        int endIndex = input.indexOf(TAG_END_SYSPROPS);
        if (beginIndex != -1 && endIndex != -1) {
            input = input.substring(beginIndex, endIndex + TAG_END_SYSPROPS.length());
        }
        // The string is converted to bytes in UTF-8, the encoding a parser assumes without a
        // declaration.
        Document document = parser.parse(new ByteArrayInputStream(input.getBytes("UTF-8")));
        Element el = document.getDocumentElement();
        NodeList list = el.getChildNodes();
        int length = list.getLength();
        // Only direct children named "property" are read. A repeated name keeps its last value,
        // and an absent attribute gives an empty string.
        for (int i = 0; i < length; i++) {
            Node node = list.item(i);
            short type = node.getNodeType();
            if (type == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                if (element.getNodeName().equals(NODE_PROPERTY)) {
                    String name = element.getAttribute(ATTR_NAME);
                    String value = element.getAttribute(ATTR_VALUE);
                    result.put(name, value);
                }
            }
        }
        return result;
    }
}
