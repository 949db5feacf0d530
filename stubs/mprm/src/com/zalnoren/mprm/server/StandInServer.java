// Stand-in: the server side of the mPRM stand-in (not the real product); serves a folder of bundle jars.
package com.zalnoren.mprm.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import com.zalnoren.mprm.common.ManagementException;
import com.zalnoren.mprm.rac.Channel;

/**
 * The stand-in mPRM server. Usage:
 * {@code java -cp <classes> com.zalnoren.mprm.server.StandInServer --repository DIR --port N
 * [--ssl-port M] [--user U] [--password P] [--keystore FILE]}. Binds 127.0.0.1 only; port 0 picks a
 * free port. Prints "mPRM stand-in server ready on ports N/M" when ready.
 */
public final class StandInServer {
	private static final String STORE_PASSWORD = "standin"; //$NON-NLS-1$

	private final Repository repository;
	private final String user;
	private final String password;

	/**
	 * @param repository the repository
	 * @param user the accepted user
	 * @param password the accepted password
	 */
	public StandInServer(Repository repository, String user, String password) {
		this.repository = repository;
		this.user = user;
		this.password = password;
	}

	/**
	 * @param args see the class comment
	 * @throws Exception if the server cannot start
	 */
	public static void main(String[] args) throws Exception {
		String dir = null;
		String keystore = null;
		String user = "admin"; //$NON-NLS-1$
		String password = "admin"; //$NON-NLS-1$
		int port = -1;
		int sslPort = -1;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--repository": dir = args[i + 1]; break; //$NON-NLS-1$
			case "--port": port = Integer.parseInt(args[i + 1]); break; //$NON-NLS-1$
			case "--ssl-port": sslPort = Integer.parseInt(args[i + 1]); break; //$NON-NLS-1$
			case "--user": user = args[i + 1]; break; //$NON-NLS-1$
			case "--password": password = args[i + 1]; break; //$NON-NLS-1$
			case "--keystore": keystore = args[i + 1]; break; //$NON-NLS-1$
			default: throw new IllegalArgumentException("Unknown option " + args[i]); //$NON-NLS-1$
			}
		}
		if (dir == null || port < 0) {
			System.err.println("Usage: StandInServer --repository DIR --port N [--ssl-port M] [--user U] [--password P] [--keystore FILE]"); //$NON-NLS-1$
			System.exit(2);
		}
		File repoDir = new File(dir).getAbsoluteFile();
		repoDir.mkdirs();
		StandInServer server = new StandInServer(new Repository(repoDir), user, password);
		InetAddress loopback = InetAddress.getByName("127.0.0.1"); //$NON-NLS-1$
		ServerSocket plain = new ServerSocket(port, 50, loopback);
		String sslText = "-"; //$NON-NLS-1$
		if (sslPort >= 0) {
			File ks = keystore != null ? new File(keystore) : new File(repoDir.getParentFile(), "mprm-standin.p12"); //$NON-NLS-1$
			ServerSocket ssl = server.tlsFactory(ks).createServerSocket(sslPort, 50, loopback);
			sslText = String.valueOf(ssl.getLocalPort());
			server.acceptLoop(ssl);
		}
		server.acceptLoop(plain);
		System.out.println("mPRM stand-in server ready on ports " + plain.getLocalPort() + '/' + sslText); //$NON-NLS-1$
		System.out.flush();
	}

	/** Makes (once, with keytool) and loads a self-signed key for localhost / 127.0.0.1. */
	private SSLServerSocketFactory tlsFactory(File ks) throws Exception {
		if (!ks.isFile()) {
			ks.getAbsoluteFile().getParentFile().mkdirs();
			File tmp = new File(ks.getAbsolutePath() + '.' + ProcessHandle.current().pid() + ".tmp"); //$NON-NLS-1$
			File keytool = new File(System.getProperty("java.home"), "bin/keytool"); //$NON-NLS-1$ //$NON-NLS-2$
			Process p = new ProcessBuilder(keytool.getPath(), "-genkeypair", "-alias", "mprm", "-keyalg", "RSA", "-keysize", "2048", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
					"-validity", "3650", "-dname", "CN=localhost, O=mPRM stand-in", "-ext", "SAN=dns:localhost,ip:127.0.0.1", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
					"-storetype", "PKCS12", "-keystore", tmp.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (p.waitFor() != 0 || !tmp.isFile()) {
				throw new IOException("keytool failed to make " + tmp); //$NON-NLS-1$
			}
			if (ks.isFile()) {
				tmp.delete();
			} else {
				Files.move(tmp.toPath(), ks.toPath(), StandardCopyOption.ATOMIC_MOVE);
			}
		}
		KeyStore store = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, STORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS"); //$NON-NLS-1$
		context.init(kmf.getKeyManagers(), null, null);
		return context.getServerSocketFactory();
	}

	private void acceptLoop(ServerSocket serverSocket) {
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = serverSocket.accept();
					Thread h = new Thread(() -> serve(s), "mprm-standin-connection"); //$NON-NLS-1$
					h.setDaemon(true);
					h.start();
				} catch (IOException e) {
					System.err.println("accept failed: " + e); //$NON-NLS-1$
				}
			}
		}, "mprm-standin-accept-" + serverSocket.getLocalPort()); //$NON-NLS-1$
		t.start();
	}

	/** Serves one connection: a login, then calls until "close" or end of stream. */
	private void serve(Socket socket) {
		Channel ch = null;
		try {
			socket.setSoTimeout(30000);
			ch = new Channel(socket);
			Object[] login = (Object[]) ch.read();
			if (!"login".equals(login[0]) || !user.equals(login[1]) || !password.equals(login[2])) { //$NON-NLS-1$
				ch.write(new ManagementException("Authentication failed for user " + login[1], //$NON-NLS-1$
						new SecurityException("Wrong user name or password"))); //$NON-NLS-1$
				return;
			}
			ch.write(Boolean.TRUE);
			socket.setSoTimeout(0);
			while (true) {
				Object[] request = (Object[]) ch.read();
				String method = (String) request[0];
				if ("close".equals(method)) { //$NON-NLS-1$
					return;
				}
				Object reply;
				try {
					reply = call(method, request);
				} catch (Exception e) {
					reply = e instanceof ManagementException ? e : new ManagementException(String.valueOf(e), new IOException(String.valueOf(e)));
				}
				ch.write(reply);
			}
		} catch (Exception e) {
			// connection ended or broken
		} finally {
			if (ch != null) {
				ch.close();
			} else {
				try {
					socket.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Object call(String method, Object[] r) throws Exception {
		switch (method) {
		case "listBundles": //$NON-NLS-1$
			return repository.listBundles((String) r[1]);
		case "getBundleByID": //$NON-NLS-1$
			return repository.getBundleByID((String) r[1]);
		case "resolveDependencies": //$NON-NLS-1$
			return repository.resolve((String[]) r[1], (Hashtable<String, List<String>>) r[2], ((Integer) r[3]).intValue());
		case "importBundlesSync": //$NON-NLS-1$
			return repository.importBundles((byte[]) r[1]);
		default:
			throw new ManagementException("Unknown call " + method); //$NON-NLS-1$
		}
	}
}
