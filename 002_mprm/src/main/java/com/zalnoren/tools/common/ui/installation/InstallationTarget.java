package com.zalnoren.tools.common.ui.installation;

import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A place that installation items can be installed to, e.g. a server.
 */
public interface InstallationTarget {

	/**
	 * Returns the icon of the target.
	 * 
	 * @return the icon, or <code>null</code>
	 */
	ImageDescriptor getIcon();

	/**
	 * Returns the name shown to the user.
	 * 
	 * @return the name
	 */
	String getName();

	/**
	 * Returns the identifier of the target.
	 * 
	 * @return the identifier
	 */
	String getUID();

	/**
	 * Tells whether the target is connected now.
	 * 
	 * @return <code>true</code> if connected
	 */
	boolean isConnected();

	/**
	 * Tells whether the target exists only for a while (and is not kept).
	 * 
	 * @return <code>true</code> if transient
	 */
	boolean isTransient();

	/**
	 * Returns the properties for signing the items installed to this target; the key
	 * <code>"signing_certificates"</code> holds a list of
	 * {@link com.zalnoren.tools.common.certificates.ICertificateDescriptor}s.
	 * 
	 * @return the properties, never <code>null</code>
	 */
	Map<String, Object> getSigningProperties();
}
