package com.zalnoren.tools.common.ui.security;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Locale;

/**
 * Holds what the user accepted for secure connections during this session.
 */
public final class InteractiveConnectionHandler {

	/** Alias prefix of certificates the user trusted. */
	static final String TRUSTED_PREFIX = "trusted:"; //$NON-NLS-1$

	/** Alias prefix of host name and certificate pairs the user accepted. */
	static final String HOST_PREFIX = "host:"; //$NON-NLS-1$

	private static KeyStore temporaryStore;

	private InteractiveConnectionHandler() {
	}

	/**
	 * Returns the in-memory store of the certificates the user trusted in this session. It is
	 * never written to disk, so everything in it is forgotten when Eclipse exits.
	 * 
	 * @return the store, always the same one
	 */
	public static synchronized KeyStore getTemporaryStore() {
		if (temporaryStore == null) {
			try {
				KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
				store.load(null, null);
				temporaryStore = store;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return temporaryStore;
	}

	/**
	 * Returns the SHA-256 fingerprint of a certificate as colon-separated hex pairs.
	 */
	static String fingerprint(Certificate certificate) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()); //$NON-NLS-1$
			StringBuilder result = new StringBuilder(digest.length * 3);
			for (int i = 0; i < digest.length; i++) {
				if (i > 0) {
					result.append(':');
				}
				result.append(String.format("%02X", Integer.valueOf(digest[i] & 0xff))); //$NON-NLS-1$
			}
			return result.toString();
		} catch (GeneralSecurityException e) {
			return String.valueOf(certificate.hashCode());
		}
	}

	/**
	 * Tells whether the store holds the certificate under the given alias (under any alias if
	 * the alias is <code>null</code>).
	 */
	static boolean contains(KeyStore store, String alias, Certificate certificate) {
		if (store == null || certificate == null) {
			return false;
		}
		synchronized (store) {
			try {
				if (alias == null) {
					return store.getCertificateAlias(certificate) != null;
				}
				return certificate.equals(store.getCertificate(alias.toLowerCase(Locale.ROOT)));
			} catch (KeyStoreException e) {
				return false;
			}
		}
	}

	/**
	 * Adds a certificate to the store; a store that cannot take it is left as it was.
	 */
	static void add(KeyStore store, String alias, Certificate certificate) {
		if (store == null) {
			return;
		}
		synchronized (store) {
			try {
				store.setCertificateEntry(alias.toLowerCase(Locale.ROOT), certificate);
			} catch (KeyStoreException e) {
				// the answer then holds for this connection only
			}
		}
	}

	/**
	 * Returns the subject of a certificate for showing.
	 */
	static String subject(Certificate certificate) {
		return certificate instanceof X509Certificate
				? ((X509Certificate) certificate).getSubjectX500Principal().getName()
				: certificate.getType();
	}
}
