/*
 * Holds one key entry of a loaded keystore. The chain is fixed when the descriptor is made, while
 * getPrivateKey reads the key from the shared keystore with the stored password on each call.
 */
package com.zalnoren.tools.common.certificates;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * A key entry of a loaded keystore; the private key is read only when asked for.
 */
final class KeyStoreCertificateDescriptor implements ICertificateDescriptor {

	private final KeyStore keyStore;

	private final char[] password;

	private final String alias;

	private final Certificate[] chain;

	KeyStoreCertificateDescriptor(KeyStore keyStore, char[] password, String alias,
			Certificate[] chain) {
		this.keyStore = keyStore;
		this.password = password;
		this.alias = alias;
		this.chain = chain;
	}

	public String getAlias() {
		return alias;
	}

	public Certificate[] getCertificateChain() {
		// The array is cloned so callers cannot reorder or replace the stored chain, though the
		// certificates themselves are shared.
		return chain.clone();
	}

	public PrivateKey getPrivateKey() {
		try {
			Key key = keyStore.getKey(alias, password);
			// Returns null when the entry holds a non-private key or reading fails.
			return key instanceof PrivateKey ? (PrivateKey) key : null;
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return alias;
	}
}
