package com.zalnoren.eclipse.mprm.tests;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;

/**
 * Starts the mPRM stand-in server of stubs/mprm (bundle com.zalnoren.mprm.stub) in its own VM on
 * free loopback ports, over a repository folder, and writes small bundle jars for it.
 */
public final class StandInServerProcess implements AutoCloseable {

	public static final String USER = "admin"; //$NON-NLS-1$

	public static final String PASSWORD = "secret"; //$NON-NLS-1$

	private final Process process;

	public final File repository;

	public final int port;

	public final int sslPort;

	public StandInServerProcess(File repository) throws IOException {
		this.repository = repository;
		File classes = FileLocator.getBundleFileLocation(Platform.getBundle("com.zalnoren.mprm.stub")).get(); //$NON-NLS-1$
		process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				classes.getPath(), "com.zalnoren.mprm.server.StandInServer", "--repository", repository.getPath(), //$NON-NLS-1$ //$NON-NLS-2$
				"--port", "0", "--ssl-port", "0", "--user", USER, "--password", PASSWORD) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				.redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (line == null || !line.contains("ready on ports ")) { //$NON-NLS-1$
			process.destroy();
			throw new IOException("stand-in server did not start: " + line); //$NON-NLS-1$
		}
		String[] ports = line.substring(line.lastIndexOf(' ') + 1).split("/"); //$NON-NLS-1$
		port = Integer.parseInt(ports[0]);
		sslPort = Integer.parseInt(ports[1]);
	}

	/**
	 * Writes a bundle jar with the given manifest headers (Bundle-SymbolicName and Bundle-Version
	 * are set from the name and version) into a folder.
	 */
	public static File writeBundle(File folder, String name, String version, Map<String, String> headers) throws IOException {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.putValue("Manifest-Version", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
		main.putValue("Bundle-ManifestVersion", "2"); //$NON-NLS-1$ //$NON-NLS-2$
		main.putValue("Bundle-SymbolicName", name); //$NON-NLS-1$
		main.putValue("Bundle-Version", version); //$NON-NLS-1$
		headers.forEach(main::putValue);
		folder.mkdirs();
		File jar = new File(folder, name + '_' + version + ".jar"); //$NON-NLS-1$
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		return jar;
	}

	@Override
	public void close() {
		process.destroy();
	}
}
