package com.zalnoren.tools.common.ui.security;

import com.zalnoren.tools.common.Messages;
import com.zalnoren.tools.common.ui.SWTUserInteraction;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.eclipse.osgi.util.NLS;

/**
 * A trust manager that trusts what the default trust manager trusts and the certificates in a
 * store of certificates the user trusted; for any other server certificate it asks the user, and
 * a yes adds the certificate to the store.
 */
public class InteractiveTrustManager implements X509TrustManager {

	private X509TrustManager defaultManager;

	private final SWTUserInteraction ui;

	private final KeyStore store;

	private final String host;

	/**
	 * Creates the trust manager.
	 * 
	 * @param defaultManager
	 *            the trust manager asked first, or <code>null</code> for the JDK's default one
	 * @param ui
	 *            asks the user
	 * @param store
	 *            the store of certificates the user trusted, e.g.
	 *            {@link InteractiveConnectionHandler#getTemporaryStore()}
	 * @param host
	 *            the host connected to, shown to the user
	 */
	public InteractiveTrustManager(X509TrustManager defaultManager, SWTUserInteraction ui,
			KeyStore store, String host) {
		this.defaultManager = defaultManager;
		this.ui = ui;
		this.store = store;
		this.host = host;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
	 */
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		X509TrustManager manager = getDefaultManager();
		if (manager == null) {
			throw new CertificateException();
		}
		manager.checkClientTrusted(chain, authType);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
	 */
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		if (chain == null || chain.length == 0) {
			throw new CertificateException();
		}
		X509TrustManager manager = getDefaultManager();
		if (manager != null) {
			try {
				manager.checkServerTrusted(chain, authType);
				return;
			} catch (CertificateException e) {
				// not trusted by default: the store or the user decides
			}
		}
		X509Certificate certificate = chain[0];
		if (InteractiveConnectionHandler.contains(store, null, certificate)) {
			return;
		}
		String fingerprint = InteractiveConnectionHandler.fingerprint(certificate);
		DateFormat format = DateFormat.getDateTimeInstance();
		String question = NLS.bind(Messages.InteractiveTrustManager_Question, new Object[] {
				host, certificate.getSubjectX500Principal().getName(),
				certificate.getIssuerX500Principal().getName(), fingerprint,
				format.format(certificate.getNotBefore()),
				format.format(certificate.getNotAfter()) });
		if (ui == null || !ui.askQuestion(Messages.InteractiveTrustManager_Title, question)) {
			throw new CertificateException(NLS.bind(Messages.InteractiveTrustManager_Rejected, host));
		}
		InteractiveConnectionHandler.add(store,
				InteractiveConnectionHandler.TRUSTED_PREFIX + fingerprint, certificate);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */
	public X509Certificate[] getAcceptedIssuers() {
		X509TrustManager manager = getDefaultManager();
		return manager == null ? new X509Certificate[0] : manager.getAcceptedIssuers();
	}

	/**
	 * Returns the given default trust manager, or the JDK's one; <code>null</code> if there is
	 * none.
	 */
	private synchronized X509TrustManager getDefaultManager() {
		if (defaultManager == null) {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory
						.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						defaultManager = (X509TrustManager) manager;
						break;
					}
				}
			} catch (GeneralSecurityException e) {
				// no default trust: every certificate goes to the store or the user
			}
		}
		return defaultManager;
	}
}
