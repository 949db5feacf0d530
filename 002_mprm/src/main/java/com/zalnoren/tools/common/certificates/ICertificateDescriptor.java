package com.zalnoren.tools.common.certificates;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * A signing certificate: its private key and certificate chain.
 */
public interface ICertificateDescriptor {

	/**
	 * Returns the alias of the certificate in its keystore, which is also its UID.
	 * 
	 * @return the alias
	 */
	String getAlias();

	/**
	 * Returns the certificate chain, the signer's own certificate first.
	 * 
	 * @return the chain, never <code>null</code>
	 */
	Certificate[] getCertificateChain();

	/**
	 * Returns the private key that belongs to the first certificate of the chain.
	 * 
	 * @return the private key, or <code>null</code> if it cannot be read
	 */
	PrivateKey getPrivateKey();
}
