package com.zalnoren.tools.common.certificates;

import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.Messages;
import com.zalnoren.tools.common.ui.SWTUserInteraction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.osgi.util.NLS;

/**
 * Reads the signing certificates: the key entries of the user's Java keystore. A certificate's
 * UID is its alias.
 * <p>
 * The keystore is <code>${user.home}/.keystore</code> (keytool's default) unless the system
 * property {@value #KEYSTORE_PROPERTY} names another file; its type is
 * {@link KeyStore#getDefaultType()}. Its password is asked from the user when first needed and
 * then kept, encrypted, in Eclipse secure storage (node {@value #SECURE_STORAGE_NODE}, key
 * {@value #SECURE_STORAGE_KEY}); the private keys have the keystore's password.
 * </p>
 */
public final class CertUtils {

	/** The system property that names the keystore file. */
	public static final String KEYSTORE_PROPERTY = "com.zalnoren.tools.keystore"; //$NON-NLS-1$

	/** The secure storage node that keeps the keystore password. */
	public static final String SECURE_STORAGE_NODE = "com.zalnoren.tools.keystore"; //$NON-NLS-1$

	/** The key of the keystore password in its secure storage node. */
	public static final String SECURE_STORAGE_KEY = "password"; //$NON-NLS-1$

	private CertUtils() {
	}

	/**
	 * Returns the signing certificates with the given UIDs that the keystore holds, in the order
	 * of the UIDs. UIDs that are not found are left out.
	 * 
	 * @param uids
	 *            the UIDs (String aliases)
	 * @return the certificates found, never <code>null</code>
	 */
	public static List<ICertificateDescriptor> getCertificates(List uids) {
		List<ICertificateDescriptor> result = new ArrayList<ICertificateDescriptor>();
		if (uids == null || uids.isEmpty()) {
			return result;
		}
		List<ICertificateDescriptor> all = getAllCertificates();
		for (Object uid : uids) {
			for (ICertificateDescriptor descriptor : all) {
				if (descriptor.getAlias().equals(uid)) {
					result.add(descriptor);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns every signing certificate of the keystore. Nothing is asked and an empty list is
	 * returned when there is no keystore file.
	 * 
	 * @return the certificates, never <code>null</code>
	 */
	public static List<ICertificateDescriptor> getAllCertificates() {
		File file = getKeyStoreFile();
		if (!file.isFile()) {
			return Collections.emptyList();
		}
		char[][] password = new char[1][];
		KeyStore keyStore = loadKeyStore(file, password);
		if (keyStore == null) {
			return Collections.emptyList();
		}
		List<ICertificateDescriptor> result = new ArrayList<ICertificateDescriptor>();
		try {
			for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				Certificate[] chain = keyStore.isKeyEntry(alias) ? keyStore.getCertificateChain(alias)
						: null;
				if (chain != null && chain.length > 0) {
					result.add(new KeyStoreCertificateDescriptor(keyStore, password[0], alias, chain));
				}
			}
		} catch (GeneralSecurityException e) {
			log(file, e);
		}
		return result;
	}

	/**
	 * Returns the keystore file, which may not exist.
	 * 
	 * @return the file
	 */
	public static File getKeyStoreFile() {
		String path = System.getProperty(KEYSTORE_PROPERTY);
		if (path == null || path.length() == 0) {
			return new File(System.getProperty("user.home"), ".keystore"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new File(path);
	}

	/**
	 * Loads the keystore with the stored password, asking the user while there is none or it is
	 * wrong; a password that opened it is stored.
	 * 
	 * @return the keystore, or <code>null</code> if the user cancelled or it cannot be read
	 */
	private static KeyStore loadKeyStore(File file, char[][] passwordHolder) {
		ISecurePreferences node = getSecureNode();
		char[] password = null;
		if (node != null) {
			try {
				String stored = node.get(SECURE_STORAGE_KEY, null);
				password = stored == null ? null : stored.toCharArray();
			} catch (StorageException e) {
				// then the user is asked
			}
		}
		boolean asked = false;
		boolean wrong = false;
		while (true) {
			if (password != null) {
				InputStream in = null;
				try {
					KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
					in = new FileInputStream(file);
					keyStore.load(in, password);
					if (asked) {
						storePassword(node, password);
					}
					passwordHolder[0] = password;
					return keyStore;
				} catch (IOException e) {
					if (!(e.getCause() instanceof UnrecoverableKeyException)) {
						log(file, e);
						return null;
					}
					wrong = true;
				} catch (GeneralSecurityException e) {
					log(file, e);
					return null;
				} finally {
					FileUtils.close(in);
				}
			}
			String message = NLS.bind(wrong ? Messages.KeyStore_Password_Wrong
					: Messages.KeyStore_Password_Message, file);
			String answer = new SWTUserInteraction().askText(Messages.KeyStore_Password_Title,
					message, null, true);
			if (answer == null) {
				return null;
			}
			password = answer.toCharArray();
			asked = true;
		}
	}

	private static ISecurePreferences getSecureNode() {
		ISecurePreferences root = SecurePreferencesFactory.getDefault();
		return root == null ? null : root.node(SECURE_STORAGE_NODE);
	}

	private static void storePassword(ISecurePreferences node, char[] password) {
		if (node == null) {
			return;
		}
		try {
			node.put(SECURE_STORAGE_KEY, new String(password), true);
			node.flush();
		} catch (StorageException e) {
			// kept for this call only
		} catch (IOException e) {
			// kept for this call only
		}
	}

	private static void log(File file, Exception e) {
		Platform.getLog(CertUtils.class).log(new Status(IStatus.ERROR, CertUtils.class,
				NLS.bind(Messages.KeyStore_Read_Error, file), e));
	}
}
