package com.zalnoren.eclipse.mprm.logic;

import com.zalnoren.eclipse.mprm.internal.Activator;
import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.mprm.util.bundles.BundleUtilities;
import com.zalnoren.tools.common.FileUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.frameworkadmin.BundleInfo;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.environments.IExecutionEnvironment;
import org.eclipse.pde.core.target.ITargetDefinition;
import org.eclipse.pde.core.target.TargetBundle;

/**
 * Extracts the provided capabilities from a {@link ITargetDefinition}.
 */
public final class CapabilitiesManager {

	private static final String FRAMEWORK_PACKAGE = "org.osgi.framework";
	
	/**
	 * Does not instantiate this class.
	 */
	private CapabilitiesManager() {
	}

	/**
	 * Returns the provided capabilities by the provided target platform.
	 * 
	 * @param targetPlatformDef The target definition to get its provided capabilities.
	 * @return The provided capabilities by the provided target platform.
	 * @throws CoreException If an exception occurs while trying to obtain the 
	 *                       bundles of the target platform.
	 */
	public static MprmIntegrationCapabilities getTargetPlatformCapabilities(
	        ITargetDefinition targetPlatformDef) throws CoreException {
	    // No bundles yields null rather than an empty capabilities object.
	    TargetBundle [] resolvedBundles = targetPlatformDef.getBundles();
	    if (resolvedBundles == null) {
	        return null;
	    }
	    MprmIntegrationCapabilities capabilities = 
	        new MprmIntegrationCapabilities();
	    // get provided capabilities for each resolved bundle in the target bundle(s)
	    for (int i = 0; i < resolvedBundles.length; i++) {
	        TargetBundle currentBundle = resolvedBundles[i];
	        IStatus status = currentBundle.getStatus();
	        // Bundles without a status or with an OK status count; any warning or error status
	        // excludes the bundle.
	        if (status == null || status.isOK()) {
	            addResolvedBundleCapabilities(capabilities, currentBundle);
	        }
	    }
	    // add the OSGi API version as a hardcode value
	    // in case it's not provided by the target platform
	    if (capabilities.getCapability(
	            "SoftwarePlatform.OSGi.Specification") == null) {
	        List<String> osgiVerCapability = new ArrayList<String>(1);
		    osgiVerCapability.add(Utility.getOSGiSpecificationVersion("1.3"));
		    capabilities.addCapability(
		    		"SoftwarePlatform.OSGi.Specification", osgiVerCapability);
	    }
	    // add the EE capability from the execution environments manager
	    addExecutionEnviromentsCapability(capabilities);
	    return capabilities;
	}
	
    /**
     * Adds the execution environments capability
     * using the ids of all execution environments
     * known to {@link JavaRuntime#getExecutionEnvironmentsManager()}.
     * 
     * @param capabilities that must be modified
     */
    private static void addExecutionEnviromentsCapability(
            MprmIntegrationCapabilities capabilities) {
        IExecutionEnvironment [] executionEnvironments = 
            JavaRuntime.getExecutionEnvironmentsManager()
            .getExecutionEnvironments();
        // With no known environments, the EE capability is left out entirely instead of being
        // added empty.
        if (executionEnvironments == null
                || executionEnvironments.length == 0) {
            return;
        }
        List<String> executionEnvironmentsIds = 
            new ArrayList<String>(executionEnvironments.length);
        for (int i = 0; i < executionEnvironments.length; i++) {
            executionEnvironmentsIds.add(
                    executionEnvironments[i].getId());
        }
        capabilities.addCapability(
                "SoftwarePlatform.EE", 
                executionEnvironmentsIds);
    }
	
	/**
	 * Extracts and adds the provided capabilities 
	 * by the provided resolved bundle 
	 * to the provided MPRM integration capabilities.
	 * 
	 * @param capabilities A {@link MprmIntegrationCapabilities} object to put resolved capabilities.
	 * @param bundle A {@link TargetBundle} object to get it's provided capabilities
	 */
	private static void addResolvedBundleCapabilities(
			MprmIntegrationCapabilities capabilities, TargetBundle bundle) {
		try {
		    Manifest bundleManifest = getManifest(bundle);
		    if (bundleManifest == null) {
		        return;
		    }
		    Dictionary<Object, Object> 
		        bundleManifestDict = Utility.convertToDictionary(
		                bundleManifest.getMainAttributes());
			Hashtable<?, ?> bundleCapabilities 
				= BundleUtilities.getManifestCapabilities(bundleManifestDict);
			capabilities.addCapabilities(bundleCapabilities);
			addOSGiSpecificationVersionCapability(capabilities, bundleManifestDict);
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, 
			 	NLSMessages.CapabilitiesManager_Error_Parsing_Manifest, e);
		}
	}
	
	/**
	 * If the provided {@link Dictionary} is 
	 * a framework {@link Manifest} the manifest 
	 * is parsed for the OSGi specification version 
	 * capability and 
	 * it is put to the provided capabilities. 
	 * This can be done only for a framework because 
	 * it exports the org.osgi.framework package.
	 *   
	 * @param capabilities The {@link MprmIntegrationCapabilities} object to put discovered capability.
	 * @param manifest The manifest to discover capabilities in.
	 * @throws Exception If an error occurs during parsing the manifest.
	 */
    private static void addOSGiSpecificationVersionCapability(
            MprmIntegrationCapabilities capabilities,
            Dictionary<Object, Object> manifest) 
            throws Exception {
        String exportPackages = 
            (String) manifest.get("Export-Package");
        // The cheap substring test skips parsing for bundles that cannot export the framework
        // package; it also matches names such as org.osgi.framework.hooks, hence the exact
        // comparison below.
        if (exportPackages == null
                || exportPackages.indexOf(FRAMEWORK_PACKAGE) == -1) {
            return;
        }
        List<?> headerValues = BundleUtilities.parseHeader(exportPackages);
        int size = headerValues.size();
        for (int i = 0; i < size; i++) {
            String currentPackageStr = (String) headerValues.get(i);
            if (currentPackageStr.indexOf(FRAMEWORK_PACKAGE) == -1) {
                continue;
            }
            com.zalnoren.mprm.util.bundles.Package currentPackage 
                = new com.zalnoren.mprm.util.bundles.Package(currentPackageStr);
            // Only the first package name in each header entry is compared with FRAMEWORK_PACKAGE.
            String pkgName = currentPackage.getPackageNames()[0];
            if (FRAMEWORK_PACKAGE.equals(pkgName)) {
                // try to obtain the version
                String pkgVersion = currentPackage.getStringVesion();
                // A framework export without a version contributes nothing and the scan continues.
                if (pkgVersion == null) {
                    continue;
                }
                String specVersion = Utility.getOSGiSpecificationVersion(pkgVersion);
                List<String> values = new ArrayList<String>(1);
                values.add(specVersion);
                capabilities.addCapability(
                        "SoftwarePlatform.OSGi.Specification", values);
            }
        }
    }
	
	/**
	 * Obtains the provided bundle's 
	 * manifest file if the bundle 
	 * is a JAR OSGi Bundle. 
	 * 
	 * @param bundle A {@link TargetBundle} object, whose manifest file to be obtained.
	 * @return The manifest file of the provided bundle, or null if the JAR has none.
	 */
	private static Manifest getManifest(TargetBundle bundle) throws IOException {
	    Manifest manifest = null;
		InputStream inputStream = null;
		JarInputStream jarInputStream = null;
		try {
			BundleInfo bundleInfo = bundle.getBundleInfo();
			// The location is opened as a file; a location that is not a readable JAR file throws,
			// and the caller logs and skips that bundle.
			inputStream = new BufferedInputStream(new FileInputStream(
					new File(bundleInfo.getLocation())));
			jarInputStream = new JarInputStream(inputStream);
			// JarInputStream finds the manifest only when it is among the first entries; otherwise
			// null is returned and the bundle is skipped.
			manifest = jarInputStream.getManifest(); 
		} finally {
			// closing the JAR input stream also closes the input stream
			FileUtils.close(new Closeable[] {jarInputStream});
			FileUtils.close(new Closeable[] {inputStream});
		}
	    return manifest;
	}
	
}
