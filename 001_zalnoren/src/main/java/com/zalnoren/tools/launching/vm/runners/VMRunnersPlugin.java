package com.zalnoren.tools.launching.vm.runners;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * Basic plugin. <br/> Main purpose is to log runtime status and exceptions.
 */
public final class VMRunnersPlugin extends Plugin {

	/**
	 * The unique plugin identifier.
	 */
	public static final String PLUGIN_ID = "com.zalnoren.tools.launching.vm.runners"; //$NON-NLS-1$

	// ===============================================================
	// Fields
	// ===============================================================

	/**
	 * Current instance of the class.
	 */
	private static VMRunnersPlugin plugin;

	// ===============================================================
	// Methods
	// ===============================================================

	/**
	 * {@inheritDoc}
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The instance is published only after super.start and cleared before super.stop. Log
		// calls outside that window find no instance.
		plugin = this;
	}

	/**
	 * {@inheritDoc}
	 */
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	// ===============================================================
	// Log support
	// ===============================================================
	/**
	 * Returns the plugin id.
	 * @return plugin id
	 */
	public String getId() {
		return VMRunnersPlugin.PLUGIN_ID;
	}

	/**
	 * Unexpected exception. Log the StatusEvent.
	 * @param message event description message.
	 * @param t thrown exception.
	 */
	public static void error(String message, Throwable t) {
		VMRunnersPlugin.log(VMRunnersPlugin.newStatus(IStatus.ERROR, message, t));
	}

	/**
	 * Handle the status on plugin level. <br/> Forward the status to the plugin log.
	 * @param status handled status.
	 */
	public static void log(IStatus status) {
		// With no active instance, the status is silently dropped instead of failing.
		VMRunnersPlugin inst = VMRunnersPlugin.getDefault();
		if (inst != null) {
			inst.getLog().log(status);
		}
	}

	/**
	 * Create basic status structure.
	 * @param severity {@link IStatus#OK}, {@link IStatus#INFO}, {@link IStatus#WARNING}, {@link IStatus#ERROR} and etc.
	 * @param message event description message.
	 * @param t thrown exception.
	 * @return built status.
	 */
	public static IStatus newStatus(int severity, String message, Throwable t) {
		// Every status is tagged with this plugin's id, whatever its severity.
		return new Status(severity, VMRunnersPlugin.PLUGIN_ID, message, t);
	}

	// ===============================================================
	// Singleton
	// ===============================================================

	/**
	 * Has incidence to the one and only currently active plugin instance.
	 * @return currently active plugin instamce.
	 */
	private static VMRunnersPlugin getDefault() {
		// Private, so other classes reach the instance only through the static logging methods.
		return VMRunnersPlugin.plugin;
	}
}
