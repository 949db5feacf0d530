package com.zalnoren.tools.common;

import org.eclipse.osgi.util.NLS;

/**
 * User-visible texts of the suite's common code, read from <code>messages.properties</code> in
 * this package.
 */
public final class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.zalnoren.tools.common.messages"; //$NON-NLS-1$

	/** Title of the question about a server certificate that is not trusted. */
	public static String InteractiveTrustManager_Title;
	/** Question about a server certificate; {0} host, {1} subject, {2} issuer, {3} SHA-256 fingerprint, {4} valid from, {5} valid until. */
	public static String InteractiveTrustManager_Question;
	/** Message of the exception thrown when the user rejects a certificate; {0} host. */
	public static String InteractiveTrustManager_Rejected;
	/** Title of the question about a host name that the certificate does not name. */
	public static String InteractiveHostnameVerifier_Title;
	/** Question about a host name; {0} host, {1} subject, {2} names in the certificate, {3} SHA-256 fingerprint. */
	public static String InteractiveHostnameVerifier_Question;
	/** Title of the keystore password prompt. */
	public static String KeyStore_Password_Title;
	/** Keystore password prompt; {0} keystore file. */
	public static String KeyStore_Password_Message;
	/** Keystore password prompt after a wrong password; {0} keystore file. */
	public static String KeyStore_Password_Wrong;
	/** Log message when the keystore cannot be read; {0} keystore file. */
	public static String KeyStore_Read_Error;
	/** Label above the certificates table; {0} keystore file. */
	public static String CertificatesPanel_Label;
	/** Message when a folder cannot be listed; {0} folder. */
	public static String FileUtils_Not_Readable_Folder;
	/** Task name while signing; {0} item name. */
	public static String InstallationItemProcessor_Signing;
	/** Error when signing fails; {0} item name, {1} reason. */
	public static String InstallationItemProcessor_Signing_Error;

	/** Reason when a certificate's private key cannot be read; {0} alias. */
	public static String InstallationItemProcessor_No_Private_Key;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
