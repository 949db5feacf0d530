package com.zalnoren.eclipse.mprm.logic;

import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.internal.ServerData;
import com.zalnoren.eclipse.mprm.resolve.IResolveSolution;
import com.zalnoren.eclipse.mprm.resolve.ResolveSolutionManager;
import com.zalnoren.eclipse.mprm.wizard.BundleData;
import com.zalnoren.mprm.admin.softrepository.ClientBundle;
import com.zalnoren.mprm.admin.softrepository.SoftwareRepository;
import com.zalnoren.mprm.admin.softrepository.resolve.ResolutionResult;
import com.zalnoren.mprm.common.ManagementException;
import com.zalnoren.mprm.data.Enumerator;
import com.zalnoren.mprm.rac.RemoteAccessClient;
import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.ui.SWTUserInteraction;
import com.zalnoren.tools.common.ui.security.InteractiveConnectionHandler;
import com.zalnoren.tools.common.ui.security.InteractiveHostnameVerifier;
import com.zalnoren.tools.common.ui.security.InteractiveTrustManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.provisioning.BundleDescriptor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Manages connection with server.
 * It is used to find best resolve solution and to download needed bundles.
 */
public final class MprmManager {
	// The maximum count of resolve results
	private static final int MAX_RESOLVE_RESULT_COUNT = 50;

	// The server information
	private final ServerData serverData;

	// The RAC instance
	private RemoteAccessClient rac;

	/**
	 * A constructor.
	 * @param aServerData connection details.
	 */
	public MprmManager(final ServerData aServerData) {
		// No connection is opened here; the first call that needs the server opens it through
		// connect.
		serverData = aServerData;
	}

	/**
	 * Finds best resolve solution for specified bundles.
	 * @param capabilities MPRM integration capabilities.
	 * @param bundles request.
	 * @param locale client's locale for resolve.
	 * @param monitor progress monitor.
	 * @throws ManagementException if there is management exception.
	 * @return resolve solution for specified request.
	 */
	public IResolveSolution findBestResolveSolution(final MprmIntegrationCapabilities capabilities, final BundleData[] bundles, final Locale locale,
			final IProgressMonitor monitor) throws ManagementException {
		// Connect if there is no connection
		connect(serverData);

		// connect must run first, because the static helper sees the connection only through this
		// argument and rac stays null until connect succeeds.
		final ResolutionResult resolutionResult = resolveBundlesDependencies(rac, capabilities, bundles, monitor);

		return ResolveSolutionManager.findBestResolveSolution(resolutionResult, locale);
	}

	/**
	 * Resolves the bundles dependencies.
	 * @param capabilities MPRM integration capabilities.
	 * @param bundles the bundles for which to find dependencies resolution.
	 * @param monitor The progress monitor.
	 * @return resolved bundles.
	 * @throws ManagementException if there is management exception.
	 */
	public BundleData[] resolveBundlesDependencies(final MprmIntegrationCapabilities capabilities, final BundleData[] bundles,
			final IProgressMonitor monitor) throws ManagementException {
		// Connect if there is no connection
		connect(serverData);

		final ResolutionResult resolutionResult = resolveBundlesDependencies(rac, capabilities, bundles, monitor);

		// Both a null result and a result with zero solutions give null rather than an empty
		// array, so callers must check for null.
		if (resolutionResult == null || resolutionResult.getSolutionsCount() == 0) {
			return null;
		}

		// Only solution 0 is used; any other solutions the server returned (up to
		// MAX_RESOLVE_RESULT_COUNT) are ignored here.
		return Utility.toBundleData(resolutionResult.getResultBundles(0));
	}

	/**
	 * Gets all bundles provided by this server.
	 * @param monitor progress monitor.
	 * @return list of server's bundles.
	 * @throws Exception if there is connection exception.
	 */
	public List<ClientBundle> getBundlesList(final IProgressMonitor monitor) throws Exception {
		final List<ClientBundle> bundles = new ArrayList<ClientBundle>();
		try {
			connect(serverData);
			final SoftwareRepository service = (SoftwareRepository) rac.getService(SoftwareRepository.class.getName());

			monitor.beginTask(NLSMessages.MprmManager_Retrieve_Bundles_Info, IProgressMonitor.UNKNOWN);
			final Enumerator bundlesEn = service.listBundles("OSGi Bundle"); //$NON-NLS-1$
			while (bundlesEn.hasMoreElements()) {
				bundles.add((ClientBundle) bundlesEn.nextElement());
			}

			return bundles;
		} finally {
			// Runs whether connecting, the service lookup or the listing throws, so the task begun
			// above is always ended.
			monitor.done();
		}
	}

	/**
	 * Downloads given bundles from server to local location
	 * @param bundlesToDownload bundles data to download
	 * @param monitor progress monitor.
	 * @return true if all bundles are downloaded successfully.
	 * @throws Exception if there is any exception during the operation execution.
	 */
	public boolean downloadBundles(final BundleData[] bundlesToDownload, final IProgressMonitor monitor) throws Exception {
		// A null or empty request counts as success and never connects to the server.
		if (bundlesToDownload == null || bundlesToDownload.length == 0)
			return true;

		// Total work is one unit for connecting plus one per bundle, e.g. 3 bundles give 4 units.
		monitor.beginTask(NLSMessages.MprmManager_Connection_Server, bundlesToDownload.length + 1);

		connect(serverData);

		final SoftwareRepository service = (SoftwareRepository) rac.getService(SoftwareRepository.class.getName());

		monitor.worked(1);
		monitor.setTaskName(NLSMessages.MprmManager_Downloading);

		for (int i = 0; i < bundlesToDownload.length; i++) {
			final BundleData bundleData = bundlesToDownload[i];
			monitor.subTask(NLS.bind(NLSMessages.MprmManager_Bundle_Name_Version, bundleData.globalId, bundleData.version));

			// Only id is used for the lookup; globalId and version above serve only the progress
			// text.
			final BundleDescriptor bundle = service.getBundleByID(bundleData.id);
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				is = bundle.getContentFile().getInputStream();
				final File file = bundleData.location;
				// FileOutputStream truncates an existing file at this location, so an earlier copy
				// is overwritten.
				fos = new FileOutputStream(file);
				FileUtils.copy(is, fos);
				fos.flush();
			} finally {
				// Either stream may still be null if opening failed. An exception still leaves the
				// loop, so later bundles are not downloaded.
				FileUtils.close(new Closeable[] { is, fos });
			}

			monitor.worked(1);
		}

		// Getting here means every file was written, since any failure leaves by exception.
		return true;
	}

	/**
	 * Closes the connection with MPRM Server.
	 */
	public void close() {
		// Clearing rac lets a later connect open a fresh connection, and calling close twice does
		// nothing.
		if (rac != null) {
			rac.close();
			rac = null;
		}
	}

	/**
	 * Helper method for resolving bundles dependencies.
	 * @param rac RAC instance.
	 * @param capabilities MPRM integration capabilities.
	 * @param bundles the bundles for which to find solutions.
	 * @param monitor the progress monitor.
	 * @return ResolutionResult having the solutions for resolving the dependencies of the requested bundles.
	 * @throws ManagementException if there is management exception.
	 */
	private static ResolutionResult resolveBundlesDependencies(final RemoteAccessClient rac, final MprmIntegrationCapabilities capabilities,
			final BundleData[] bundles, final IProgressMonitor monitor) throws ManagementException {
		ResolutionResult result = null;
		try {
			final SoftwareRepository service = (SoftwareRepository) rac.getService(SoftwareRepository.class.getName());
			final String[] bundlesIds = getBundlesIds(bundles);

			monitor.beginTask(NLSMessages.MprmManager_Retrieve_Bundles_Dependencies_Info, IProgressMonitor.UNKNOWN);
			// Asks for at most MAX_RESOLVE_RESULT_COUNT (50) solutions. bundlesIds is null when
			// bundles is null.
			result = service.resolveDependencies(bundlesIds, capabilities, null, null, MAX_RESOLVE_RESULT_COUNT);
		} finally {
			monitor.done();
		}

		return result;
	}

	/**
	 * Connects to server if connection is not established yet.
	 * @param aServerData provide connection details.
	 * @throws ManagementException if connection can't be established.
	 */
	private void connect(final ServerData aServerData) throws ManagementException {
		// An open connection is reused and aServerData is then ignored, so changing server details
		// takes close() first.
		if (rac != null) {
			return;
		}

		// The password goes under the "userPassword" key, while the user name is passed separately
		// to connect.
		final Dictionary<String, String> credentials = new Hashtable<String, String>();
		credentials.put("userPassword", aServerData.getPassword()); //$NON-NLS-1$

		final Dictionary<String, Object> params = new Hashtable<String, Object>();
		params.put("trustManager", new InteractiveTrustManager(null, new SWTUserInteraction(), InteractiveConnectionHandler.getTemporaryStore(), MPRMProcessor //$NON-NLS-1$
				.getHostFromURL(aServerData.getURLString())));
		params.put("hostnameVerifier", new InteractiveHostnameVerifier(new SWTUserInteraction(), InteractiveConnectionHandler.getTemporaryStore())); //$NON-NLS-1$

		// rac is assigned only if connect returns; on a ManagementException it stays null, and the
		// next call tries again.
		rac = RemoteAccessClient.connect(aServerData.getURLString(), aServerData.user, credentials, params);
	}

	/**
	 * Maps bundle's ids to string array.
	 * @param bundlesData bundles data to retrieve ids from.
	 * @return bundle's ids.
	 */
	private static String[] getBundlesIds(final BundleData[] bundlesData) {
		// Null input gives null, not an empty array.
		if (bundlesData == null) {
			return null;
		}

		final String[] bundlesId = new String[bundlesData.length];
		for (int i = 0; i < bundlesData.length; i++) {
			bundlesId[i] = bundlesData[i].id;
		}
		return bundlesId;
	}
}
