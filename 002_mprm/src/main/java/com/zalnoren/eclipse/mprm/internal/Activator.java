package com.zalnoren.eclipse.mprm.internal;

import com.zalnoren.eclipse.mprm.internal.images.UIResources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.pde.core.target.ITargetPlatformService;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The activator class controls the plug-in life cycle
 */
public final class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.zalnoren.tools.mprm.eclipse"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;

	// tracker for target platform service
	private ServiceTracker tpServiceTracker;

	/**
	 * Constructor
	 */
	public Activator() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The tracker is built before the shared instance is published, so
		// getTargetPlatformService never reaches a null tracker.
		tpServiceTracker = new ServiceTracker(context,
				ITargetPlatformService.class.getName(), null);
		plugin = this;
		// Passing true tracks every registered target platform service, even one whose class this
		// bundle cannot see.
		tpServiceTracker.open(true);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The server list is saved first, while getDefault still returns this instance and the
		// tracker is open.
		ServerList.getDefault().saveList();
		tpServiceTracker.close();
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns target platform service
	 */
	public static ITargetPlatformService getTargetPlatformService()
			throws CoreException {
		Activator plugin = getDefault();
		if (plugin == null) {
			// abnormal case on platform shutdown
			return null;
		}
		// Returns null while no target platform service is registered.
		return (ITargetPlatformService) plugin.tpServiceTracker.getService();
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path
	 * 
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(Activator.PLUGIN_ID, path);
	}

	protected void initializeImageRegistry(ImageRegistry reg) {
		super.initializeImageRegistry(reg);
		UIResources.initializeImageRegistry(reg);
	}

	/**
	 * Logs the given message and the exception if not null.
	 * 
	 * @param severity
	 *            the severity, can be IStatus.OK, IStatus.CANCEL,
	 *            IStatus.ERROR, IStatus.INFO, IStatus.WARNING
	 * @param message
	 *            the message; can be null
	 * @param t
	 *            the exception; can be null
	 * @see IStatus#OK
	 * @see IStatus#CANCEL
	 * @see IStatus#ERROR
	 * @see IStatus#INFO
	 * @see IStatus#WARNING
	 */
	public static void log(int severity, String message, Throwable t) {
		// Only valid between start and stop; outside that span getDefault returns null.
		getDefault().getLog().log(new Status(severity, Activator.PLUGIN_ID,
				message, t));
	}
}
