package com.zalnoren.tools.common.ui.security;

import com.zalnoren.tools.common.Messages;
import com.zalnoren.tools.common.ui.SWTUserInteraction;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.eclipse.osgi.util.NLS;

/**
 * A host name verifier that passes a host name that the server certificate names (a DNS or IP
 * subject alternative name, or a common name of the subject) or that the user accepted for that
 * certificate in this session; for any other host name it asks the user, and remembers a yes in
 * the store.
 */
public class InteractiveHostnameVerifier implements HostnameVerifier {

	private static final int SAN_DNS = 2;

	private static final int SAN_IP = 7;

	private final SWTUserInteraction ui;

	private final KeyStore store;

	/**
	 * Creates the verifier.
	 * 
	 * @param ui
	 *            asks the user
	 * @param store
	 *            the store that remembers the accepted host names, e.g.
	 *            {@link InteractiveConnectionHandler#getTemporaryStore()}
	 */
	public InteractiveHostnameVerifier(SWTUserInteraction ui, KeyStore store) {
		this.ui = ui;
		this.store = store;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
	 */
	public boolean verify(String hostname, SSLSession session) {
		Certificate[] certificates;
		try {
			certificates = session.getPeerCertificates();
		} catch (SSLPeerUnverifiedException e) {
			return false;
		}
		if (hostname == null || certificates == null || certificates.length == 0
				|| !(certificates[0] instanceof X509Certificate)) {
			return false;
		}
		X509Certificate certificate = (X509Certificate) certificates[0];
		List<String> names = getNames(certificate);
		String host = hostname.toLowerCase(Locale.ROOT);
		for (String name : names) {
			if (matches(host, name)) {
				return true;
			}
		}
		String fingerprint = InteractiveConnectionHandler.fingerprint(certificate);
		String alias = InteractiveConnectionHandler.HOST_PREFIX + host + ':' + fingerprint;
		if (InteractiveConnectionHandler.contains(store, alias, certificate)) {
			return true;
		}
		String question = NLS.bind(Messages.InteractiveHostnameVerifier_Question, new Object[] {
				hostname, certificate.getSubjectX500Principal().getName(),
				String.join(", ", names), fingerprint }); //$NON-NLS-1$
		if (ui == null || !ui.askQuestion(Messages.InteractiveHostnameVerifier_Title, question)) {
			return false;
		}
		InteractiveConnectionHandler.add(store, alias, certificate);
		return true;
	}

	/**
	 * Returns the DNS and IP subject alternative names and the subject's common names.
	 */
	private static List<String> getNames(X509Certificate certificate) {
		List<String> names = new ArrayList<String>();
		try {
			Collection<List<?>> alternatives = certificate.getSubjectAlternativeNames();
			if (alternatives != null) {
				for (List<?> entry : alternatives) {
					Object type = entry.get(0);
					Object value = entry.get(1);
					if (type instanceof Integer && value instanceof String
							&& (((Integer) type).intValue() == SAN_DNS || ((Integer) type).intValue() == SAN_IP)) {
						names.add((String) value);
					}
				}
			}
		} catch (CertificateParsingException e) {
			// the common names still count
		}
		names.addAll(getCommonNames(certificate.getSubjectX500Principal().getName()));
		return names;
	}

	/**
	 * Returns the CN values of an RFC 2253 distinguished name.
	 */
	private static List<String> getCommonNames(String dn) {
		List<String> result = new ArrayList<String>();
		StringBuilder part = new StringBuilder();
		boolean escaped = false;
		for (int i = 0; i <= dn.length(); i++) {
			char c = i < dn.length() ? dn.charAt(i) : ',';
			if (escaped) {
				part.append(c);
				escaped = false;
			} else if (c == '\\') {
				escaped = true;
			} else if (c == ',' || c == '+') {
				String attribute = part.toString().trim();
				if (attribute.regionMatches(true, 0, "CN=", 0, 3)) { //$NON-NLS-1$
					result.add(attribute.substring(3).trim());
				}
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		return result;
	}

	/**
	 * Tells whether a lower-case host name matches a name of the certificate; a leading
	 * <code>*.</code> stands for exactly one label.
	 */
	private static boolean matches(String host, String name) {
		String pattern = name.toLowerCase(Locale.ROOT);
		if (pattern.equals(host)) {
			return true;
		}
		if (isAddress(host) && isAddress(pattern)) {
			try {
				return InetAddress.getByName(host).equals(InetAddress.getByName(pattern));
			} catch (UnknownHostException e) {
				return false;
			}
		}
		if (pattern.startsWith("*.") && !isAddress(host)) { //$NON-NLS-1$
			int dot = host.indexOf('.');
			return dot > 0 && host.substring(dot).equals(pattern.substring(1));
		}
		return false;
	}

	/**
	 * Tells whether the text is an IPv4 or IPv6 address literal, which
	 * {@link InetAddress#getByName(String)} parses without a look-up.
	 */
	private static boolean isAddress(String text) {
		if (text.indexOf(':') >= 0) {
			return true;
		}
		if (text.isEmpty()) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != '.' && (c < '0' || c > '9')) {
				return false;
			}
		}
		return true;
	}
}
