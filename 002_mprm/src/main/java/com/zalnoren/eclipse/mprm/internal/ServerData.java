package com.zalnoren.eclipse.mprm.internal;

import com.zalnoren.eclipse.mprm.internal.images.UIResources;
import com.zalnoren.tools.common.certificates.CertUtils;
import com.zalnoren.tools.common.certificates.ICertificateDescriptor;
import com.zalnoren.tools.common.ui.installation.InstallationTarget;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Represents data about registered server.
 */
public final class ServerData implements InstallationTarget {
	/**
	 * The connection types available when creating a new server.
	 * 
	 */
	public static final String[] CONNECTION_TYPES = new String[] { "Raw",
			"HTTP", "HTTPS", "SSL" };

	/**
	 * The connection ports available when creating new server, one per entry of
	 * {@link ServerData#CONNECTION_TYPES}.
	 * 
	 */
	public static final int[] CONNECTION_PORTS = new int[] { 11449,  80, 443, 11443 };

	/**The index of the HTTPS connection type in the {@link ServerData#CONNECTION_TYPES} array.
	 * 
	 */
	public static final int DEFAULT_CONNECTION_TYPE = 2;
	/**
	 * The default connection IP for creating new server.
	 *
	 */
	public static final String DEFAULT_CONNECTION_IP = "localhost";

	/**
	 * The default connection port for creating new server.
	 *
	 */
	public static final int DEFAULT_CONNECTION_PORT = CONNECTION_PORTS[DEFAULT_CONNECTION_TYPE];

	/**
	 * The type of connection to the mPRM server.
	 */
	public int		connectionType			= DEFAULT_CONNECTION_TYPE;

	/**
	 * Represents the ip address of the mPRM server.
	 */
	public String	ip						= DEFAULT_CONNECTION_IP;

	/**
	 * Represents the port of the mPRM server.
	 */
	public int		port					= DEFAULT_CONNECTION_PORT;

	/**
	 * Represents list of the UIDs of the signing certificates. This list is utilized the
	 * by the CertUtils to get {@link ICertificateDescriptor} objects.
	 */
	public List		signCertUids;
	
	//simple user authentication data
	public String	user = "";
	/**
	 * Null means not loaded yet. getPassword then reads the secure store once and keeps the result
	 * here.
	 */
	private String	pass = null;
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// toString, getName and getUID all return the URL string. Changing connectionType, ip or
		// port therefore changes this target's identity and the key its password is stored under.
		return getURLString();
	}

	// IMPLEMENT: InstallationTarget
	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.tools.common.ui.installation.InstallationTarget#getIcon()
	 */
	public ImageDescriptor getIcon() {
		return UIResources
				.getImageDescriptor("com.zalnoren.tools.mprm.eclipse.mprm_server_icon");
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.tools.common.ui.installation.InstallationTarget#getName()
	 */
	public String getName() {
		return getURLString();
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.tools.common.ui.installation.InstallationTarget#getUID()
	 */
	public String getUID() {
		return getURLString();
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.tools.common.ui.installation.InstallationTarget#isConnected()
	 */
	public boolean isConnected() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.tools.common.ui.installation.InstallationTarget#isTransient()
	 */
	public boolean isTransient() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.zalnoren.tools.common.ui.installation.InstallationTarget#getSigningProperties()
	 */
	public Map<String, Object> getSigningProperties() {
		// return certificates for this deployment per the target's
		// specifications
    	Map<String,Object> properties = new Hashtable<String,Object>();  
        if (signCertUids != null) {
			List<ICertificateDescriptor> certificates = CertUtils.getCertificates(signCertUids);
			// The key is set only when at least one certificate resolves, so callers see either no
			// key or a non-empty list.
			if ( certificates.size() > 0){
				properties.put("signing_certificates", certificates);
			}
		}
		return properties;
	}

	/**
	 * Updates the user password for the target server.
	 */
	public void setPassword(String password, boolean persist){
		// When persisting, the cached value changes only after the secure store accepted it. On a
		// storage error the previous password stays in memory.
		if (persist) {
			ISecurePreferences prefs = SecurePreferencesFactory.getDefault();
			prefs = prefs.node("com.zalnoren.mPRM.storage");
			try {
				String key = getURLString();
				prefs.remove(key);
				// The third argument asks the secure store to encrypt the value.
				prefs.put(key, password, true);
				prefs.flush();
				this.pass = password;
			} catch (StorageException e) {
				Activator.log(Status.ERROR, NLSMessages.ServerData_Error_Store_Password, e);
			} catch (IOException e) {
				Activator.log(Status.ERROR, NLSMessages.ServerData_Error_Store_Password, e);
			}
		}
		else{
			this.pass = password;
		}
	}

	
	/**
	 * Retrieves the user's password for the target server.
	 */
	public String getPassword(){
		if(this.pass != null){
			return this.pass; 
		}
		else{
			ISecurePreferences prefs = SecurePreferencesFactory.getDefault();
			prefs = prefs.node("com.zalnoren.mPRM.storage");
			try {
				// A missing entry yields an empty string, which is then cached. If the read fails
				// the field stays null, so the next call tries the store again.
				this.pass = prefs.get(this.getURLString() , "");
			} catch (StorageException e) {
				Activator.log(Status.ERROR, NLSMessages.ServerData_Error_Get_Password, e);
			}
			return this.pass;
		}
	}
	
	/**
	 * Returns the URL string which is composed by the IP and the Port of the server.
	 * <p>
	 * E.g. "localhost:7779" or with httptunnel:
	 * <br>
	 * E.g. "stream://192.168.0.1:80/httptrprt?transport=http"
	 * 
	 * @return the IP and the Port of the server.
	 */
	public String getURLString() {
		// E.g. "192.168.0.1:7779"
		String url = ip + ":" + port;
		switch (connectionType) {
		case 0:
			url = "socket://" + url;
			break;
		case 1:
			url = "stream://" + url + "/httptrprt?transport=http";
			break;
		case 2:
			url = "stream://" + url + "/httptrprt?transport=https";
			break;
		case 3:
			url = "ssl://" + url;
			break;
		}
		return url;
	}
}
