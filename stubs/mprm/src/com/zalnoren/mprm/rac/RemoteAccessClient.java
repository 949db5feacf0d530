// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package com.zalnoren.mprm.rac;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.provisioning.BundleDescriptor;
import javax.provisioning.Capabilities;

import com.zalnoren.mprm.admin.softrepository.SoftwareRepository;
import com.zalnoren.mprm.admin.softrepository.SoftwareRepositoryException;
import com.zalnoren.mprm.admin.softrepository.resolve.ResolutionResult;
import com.zalnoren.mprm.admin.softrepository.task.RepositoryTask;
import com.zalnoren.mprm.common.ManagementException;
import com.zalnoren.mprm.data.Enumerator;

/**
 * A connection to an mPRM (stand-in) server. URLs: {@code socket://host:port},
 * {@code stream://host:port/httptrprt?transport=http} (plain TCP), {@code ssl://host:port},
 * {@code stream://host:port/httptrprt?transport=https} (TLS) and plain {@code host:port}.
 */
public final class RemoteAccessClient {
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int LOGIN_TIMEOUT = 20000;

	private final Channel channel;

	private RemoteAccessClient(Channel channel) {
		this.channel = channel;
	}

	/**
	 * Opens a connection and logs in.
	 * @param url the server URL
	 * @param user the user name
	 * @param credentials holds "userPassword"
	 * @param params may hold "trustManager" (X509TrustManager) and "hostnameVerifier" (HostnameVerifier)
	 * @return the connected client
	 * @throws ManagementException if the connection, the TLS handshake or the login fails
	 */
	@SuppressWarnings("rawtypes")
	public static RemoteAccessClient connect(String url, String user, Dictionary credentials, Dictionary params) throws ManagementException {
		if (url == null) {
			throw new ManagementException("No server URL"); //$NON-NLS-1$
		}
		String spec = url.indexOf("://") < 0 ? "socket://" + url : url; //$NON-NLS-1$ //$NON-NLS-2$
		URI uri;
		try {
			uri = new URI(spec);
		} catch (Exception e) {
			throw new ManagementException("Invalid server URL: " + url, e); //$NON-NLS-1$
		}
		String host = uri.getHost();
		int port = uri.getPort();
		if (host == null || port < 0) {
			throw new ManagementException("Invalid server URL: " + url); //$NON-NLS-1$
		}
		String scheme = uri.getScheme();
		boolean tls = "ssl".equals(scheme) //$NON-NLS-1$
				|| ("stream".equals(scheme) && uri.getQuery() != null && uri.getQuery().contains("transport=https")); //$NON-NLS-1$ //$NON-NLS-2$
		Object password = credentials == null ? null : credentials.get("userPassword"); //$NON-NLS-1$
		Object trust = params == null ? null : params.get("trustManager"); //$NON-NLS-1$
		Object verifier = params == null ? null : params.get("hostnameVerifier"); //$NON-NLS-1$

		Socket socket = null;
		Channel channel = null;
		try {
			if (tls) {
				SSLContext context;
				if (trust instanceof TrustManager) {
					context = SSLContext.getInstance("TLS"); //$NON-NLS-1$
					context.init(null, new TrustManager[] { (TrustManager) trust }, null);
				} else {
					context = SSLContext.getDefault();
				}
				Socket plain = new Socket();
				socket = plain;
				plain.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
				plain.setSoTimeout(LOGIN_TIMEOUT);
				SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(plain, host, port, true);
				socket = ssl;
				if (!(verifier instanceof HostnameVerifier)) {
					SSLParameters sslParams = ssl.getSSLParameters();
					sslParams.setEndpointIdentificationAlgorithm("HTTPS"); //$NON-NLS-1$
					ssl.setSSLParameters(sslParams);
				}
				ssl.startHandshake();
				if (verifier instanceof HostnameVerifier && !((HostnameVerifier) verifier).verify(host, ssl.getSession())) {
					throw new ManagementException("Host name verification failed for " + host, //$NON-NLS-1$
							new IOException("Host name " + host + " not verified")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				socket = new Socket();
				socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
				socket.setSoTimeout(LOGIN_TIMEOUT);
			}
			channel = new Channel(socket);
			channel.write(new Object[] { "login", user, password == null ? null : password.toString() }); //$NON-NLS-1$
			Object reply = channel.read();
			if (reply instanceof Throwable) {
				throw (Throwable) reply;
			}
			socket.setSoTimeout(0);
			return new RemoteAccessClient(channel);
		} catch (ManagementException e) {
			closeQuietly(socket);
			throw e;
		} catch (Throwable e) {
			closeQuietly(socket);
			throw new ManagementException("Cannot connect to " + url + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @param serviceName the service interface name; only SoftwareRepository is served
	 * @return the service
	 * @throws ManagementException if the service is unknown
	 */
	public Object getService(String serviceName) throws ManagementException {
		if (SoftwareRepository.class.getName().equals(serviceName)) {
			return new RemoteRepository();
		}
		throw new ManagementException("No such service: " + serviceName); //$NON-NLS-1$
	}

	/**
	 * Closes the connection.
	 */
	public void close() {
		try {
			synchronized (channel) {
				channel.write(new Object[] { "close" }); //$NON-NLS-1$
			}
		} catch (IOException e) {
			// already closed
		}
		channel.close();
	}

	private static void closeQuietly(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/** Sends one call and returns its reply; the server answers a value or a Throwable. */
	Object call(Object... request) throws SoftwareRepositoryException {
		Object reply;
		synchronized (channel) {
			try {
				channel.write(request);
				reply = channel.read();
			} catch (Exception e) {
				throw new SoftwareRepositoryException("Server call " + request[0] + " failed: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (reply instanceof SoftwareRepositoryException) {
			throw (SoftwareRepositoryException) reply;
		}
		if (reply instanceof Throwable) {
			throw new SoftwareRepositoryException(((Throwable) reply).getMessage(), (Throwable) reply);
		}
		return reply;
	}

	/** The repository proxy: each call goes to the server. */
	private final class RemoteRepository implements SoftwareRepository {
		@Override
		public Enumerator listBundles(String type) throws SoftwareRepositoryException {
			return (Enumerator) call("listBundles", type); //$NON-NLS-1$
		}

		@Override
		public BundleDescriptor getBundleByID(String id) throws SoftwareRepositoryException {
			return (BundleDescriptor) call("getBundleByID", id); //$NON-NLS-1$
		}

		@Override
		public ResolutionResult resolveDependencies(String[] ids, Capabilities capabilities, Object reserved1, Object reserved2, int maxResults)
				throws ManagementException {
			Hashtable<String, ArrayList<String>> caps = new Hashtable<String, ArrayList<String>>();
			if (capabilities != null) {
				for (Object name : capabilities.getCapabilityNames()) {
					List<?> values = capabilities.getCapability((String) name);
					ArrayList<String> copy = new ArrayList<String>();
					if (values != null) {
						for (Object v : values) {
							copy.add(String.valueOf(v));
						}
					}
					caps.put((String) name, copy);
				}
			}
			return (ResolutionResult) call("resolveDependencies", ids, caps, Integer.valueOf(maxResults)); //$NON-NLS-1$
		}

		@Override
		public RepositoryTask importBundlesSync(InputStream in, Object reserved) throws SoftwareRepositoryException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				in.transferTo(bytes);
			} catch (IOException e) {
				throw new SoftwareRepositoryException("Cannot read the content to import: " + e.getMessage(), e); //$NON-NLS-1$
			}
			return (RepositoryTask) call("importBundlesSync", bytes.toByteArray()); //$NON-NLS-1$
		}
	}
}
