/*
 * Installs bundle archives to a server run by StandInServerProcess, both through MPRMProcessor
 * directly and through the install command. Before each test a server process on a fresh
 * repository folder is started, and its ServerData is registered in ServerList. After each test
 * the entry is removed, the process closed and the keystore property cleared. Results are checked
 * two ways: through files in the server's repository folder, and through bundle ids that
 * listBundles reads over a RemoteAccessClient. install() passes one item to
 * processInstallationItems and returns the resulting status tree.
 */
package com.zalnoren.eclipse.mprm.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalnoren.eclipse.mprm.internal.Activator;
import com.zalnoren.eclipse.mprm.internal.ServerData;
import com.zalnoren.eclipse.mprm.internal.ServerList;
import com.zalnoren.eclipse.mprm.logic.MPRMProcessor;
import com.zalnoren.mprm.admin.softrepository.ClientBundle;
import com.zalnoren.mprm.admin.softrepository.SoftwareRepository;
import com.zalnoren.mprm.data.Enumerator;
import com.zalnoren.mprm.rac.RemoteAccessClient;
import com.zalnoren.tools.common.certificates.CertUtils;
import com.zalnoren.tools.common.ui.installation.FileInstallationItem;
import com.zalnoren.tools.common.ui.installation.InstallationItem;

/**
 * Bundle archives are installed to an mPRM (stand-in) server through MPRMProcessor, the
 * server picked with MprmServerSelector.
 */
public class InstallationTest {

	/**
	 * Command id, also used to find the command's menu contribution in visibleWhen().
	 */
	private static final String COMMAND = "com.zalnoren.tools.mprm.eclipse.install"; //$NON-NLS-1$

	/**
	 * A fresh directory per test for the repository, the input jars and the keystore.
	 */
	@TempDir
	File temp;

	/**
	 * Started before each test and closed after it; assertions read its repository folder.
	 */
	private StandInServerProcess server;

	/**
	 * The entry registered in ServerList; listBundles also connects with its URL.
	 */
	private ServerData data;

	@BeforeEach
	void startServer() throws Exception {
		server = new StandInServerProcess(new File(temp, "repository")); //$NON-NLS-1$
		data = Workbench.server(server, 0, StandInServerProcess.PASSWORD);
		// Registered so the selection dialog can list it.
		ServerList.getDefault().addServer(data);
	}

	@AfterEach
	void stopServer() {
		ServerList.getDefault().removeServer(data);
		server.close();
		// signsWithTheServersCertificates sets this property. Clearing it keeps later tests from
		// finding that keystore.
		System.clearProperty(CertUtils.KEYSTORE_PROPERTY);
	}

	/**
	 * The command on a bundle jar in the Project Explorer: the handler asks the server with the
	 * selector's dialog (answered here), and the processor's job puts the jar into the repository.
	 */
	@Test
	void commandInstallsTheSelectedJar() throws Exception {
		IWorkbench workbench = PlatformUI.getWorkbench();
		Command command = workbench.getService(ICommandService.class).getCommand(COMMAND);
		// The command's name is built from the processor's general target name.
		assertEquals("Install to " + new MPRMProcessor().getGeneralTargetName(), command.getName()); //$NON-NLS-1$
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("install"); //$NON-NLS-1$
		// The project can survive from an earlier test in the same workspace, so it is created
		// only when missing and is always opened.
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		// The jar is written straight to disk, so the refresh below is needed before the workspace
		// knows the file.
		File jar = StandInServerProcess.writeBundle(project.getLocation().toFile(), "cmd.bundle", "1.0.0", Map.of()); //$NON-NLS-1$ //$NON-NLS-2$
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		IFile file = project.getFile(jar.getName());
		// A non-jar file to check that the menu entry is hidden for it.
		IFile text = project.getFile("readme.txt"); //$NON-NLS-1$
		if (!text.exists()) {
			text.create(new ByteArrayInputStream(new byte[0]), true, null);
		}
		Expression visibleWhen = visibleWhen();
		// Evaluated against a selection holding only that one file: true for the bundle jar, false
		// for the text file.
		assertEquals(EvaluationResult.TRUE, visibleWhen.evaluate(selection(file)));
		assertEquals(EvaluationResult.FALSE, visibleWhen.evaluate(selection(text)));

		// Registers an answer for the selection dialog. The row index comes from ServerList, so
		// the table is expected to list the servers in that order.
		Workbench.answer("Install to mPRM Server", shell -> { //$NON-NLS-1$
			Workbench.select(Workbench.find(shell, Table.class).get(0), ServerList.getDefault().getServers().indexOf(data));
			Workbench.click(shell, IDialogConstants.OK_LABEL);
		});
		IHandlerService handlers = workbench.getService(IHandlerService.class);
		// Selection and shell are set explicitly on the snapshot, so the handler sees the jar
		// whatever the workbench currently has selected.
		IEvaluationContext context = handlers.createContextSnapshot(false);
		context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(file));
		context.addVariable(ISources.ACTIVE_SHELL_NAME, workbench.getActiveWorkbenchWindow().getShell());
		handlers.executeCommandInContext(new ParameterizedCommand(command, null), null, context);

		// The server stores the bundle as symbolic name, underscore, version, ".jar".
		File stored = new File(server.repository, "cmd.bundle_1.0.0.jar"); //$NON-NLS-1$
		// The install runs in the processor's job after the command returns, so the test waits for
		// the stored file.
		Workbench.waitUntil(stored::isFile);
		assertTrue(listBundles().contains("cmd.bundle_1.0.0")); //$NON-NLS-1$
		// Installing leaves the project's jar in place.
		assertTrue(jar.isFile());
	}

	/**
	 * A bundle is listed after its install; the same again gives the server's warning; a jar that
	 * is not a bundle gives the server's error under the item's name; a server that is down gives
	 * an ERROR and the items are disposed all the same.
	 */
	@Test
	void serverReportsAndConnectionFailure() throws Exception {
		File bundle = StandInServerProcess.writeBundle(new File(temp, "in"), "a.bundle", "1.0.0", Map.of()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IStatus status = install(data, new FileInstallationItem(bundle));
		assertTrue(status.isOK(), status::toString);
		assertTrue(new File(server.repository, "a.bundle_1.0.0.jar").isFile()); //$NON-NLS-1$
		assertTrue(listBundles().contains("a.bundle_1.0.0")); //$NON-NLS-1$

		// Installing the same jar again gives WARNING. The first child names the item's file, and
		// its own child carries the server's "replaced" message.
		status = install(data, new FileInstallationItem(bundle));
		assertEquals(IStatus.WARNING, status.getSeverity(), status::toString);
		assertTrue(status.getChildren()[0].getMessage().contains("a.bundle_1.0.0.jar"), status::toString); //$NON-NLS-1$
		assertTrue(status.getChildren()[0].getChildren()[0].getMessage().contains("replaced"), status::toString); //$NON-NLS-1$

		File plain = new File(temp, "plain.jar"); //$NON-NLS-1$
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
		// A jar with only a manifest version and no bundle headers, which the server rejects.
		new JarOutputStream(new FileOutputStream(plain), manifest).close();
		status = install(data, new FileInstallationItem(plain));
		assertEquals(IStatus.ERROR, status.getSeverity(), status::toString);
		assertTrue(status.getMessage().contains("plain.jar"), status::toString); //$NON-NLS-1$
		assertTrue(status.getChildren()[0].getMessage().contains("not an OSGi bundle"), status::toString); //$NON-NLS-1$
		// The rejected jar must not reach the repository, so the list still holds only the first
		// bundle.
		assertEquals(List.of("a.bundle_1.0.0"), listBundles()); //$NON-NLS-1$

		int freePort;
		// Binding port 0 gets a free port. Closing the socket leaves nothing listening there.
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		FileInstallationItem item = new FileInstallationItem(bundle);
		// A second ServerData for the same process with its port changed. It is not registered in
		// ServerList.
		ServerData down = Workbench.server(server, 0, StandInServerProcess.PASSWORD);
		down.port = freePort;
		status = install(down, item);
		assertEquals(IStatus.ERROR, status.getSeverity(), status::toString);
		// The item's location is gone even after the failed install, showing the item was
		// disposed.
		assertFalse(new File(item.getLocation()).exists());
	}

	/**
	 * A server with a signing certificate: the jar is signed before upload, and the stored jar
	 * verifies with the certificate of the test keystore; the file itself stays unsigned.
	 */
	@Test
	void signsWithTheServersCertificates() throws Exception {
		File keystore = new File(temp, "keystore.p12"); //$NON-NLS-1$
		// Runs keytool from the running Java home to make an RSA key pair with alias tester, valid
		// for 2 days, in a new PKCS12 keystore.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), //$NON-NLS-1$ //$NON-NLS-2$
				"-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "testpass", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				"-alias", "tester", "-dname", "CN=Tester", "-keyalg", "RSA", "-validity", "2").inheritIO().start(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		assertEquals(0, keytool.waitFor());
		// Points CertUtils' keystore property at the new file and puts its password under
		// CertUtils' secure storage node and key.
		System.setProperty(CertUtils.KEYSTORE_PROPERTY, keystore.getPath());
		SecurePreferencesFactory.getDefault().node(CertUtils.SECURE_STORAGE_NODE).put(CertUtils.SECURE_STORAGE_KEY, "testpass", true); //$NON-NLS-1$
		// Naming the alias in signCertUids makes the processor sign the jar before upload.
		data.signCertUids = new ArrayList<Object>(List.of("tester")); //$NON-NLS-1$

		File jar = new File(temp, "signed.jar"); //$NON-NLS-1$
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", "signed.bundle"); //$NON-NLS-1$ //$NON-NLS-2$
		manifest.getMainAttributes().putValue("Bundle-Version", "2.0.0"); //$NON-NLS-1$ //$NON-NLS-2$
		// One content entry, so the signature has a file to cover.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			out.putNextEntry(new JarEntry("data.txt")); //$NON-NLS-1$
			out.write("content".getBytes()); //$NON-NLS-1$
		}
		IStatus status = install(data, new FileInstallationItem(jar));
		assertTrue(status.isOK(), status::toString);

		KeyStore store = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		try (FileInputStream in = new FileInputStream(keystore)) {
			store.load(in, "testpass".toCharArray()); //$NON-NLS-1$
		}
		Certificate certificate = store.getCertificate("tester"); //$NON-NLS-1$
		// Opened with verification on. JarFile only reports an entry's code signers after the
		// entry has been read to its end, hence readAllBytes.
		try (JarFile stored = new JarFile(new File(server.repository, "signed.bundle_2.0.0.jar"), true)) { //$NON-NLS-1$
			JarEntry entry = stored.getJarEntry("data.txt"); //$NON-NLS-1$
			stored.getInputStream(entry).readAllBytes();
			assertNotNull(entry.getCodeSigners());
			// The first certificate of the signer's path must equal the keystore's certificate for
			// alias tester.
			assertEquals(certificate, entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0));
		}
		// The local file must stay unsigned; signing happens only on the uploaded copy.
		try (JarFile original = new JarFile(jar, true)) {
			JarEntry entry = original.getJarEntry("data.txt"); //$NON-NLS-1$
			original.getInputStream(entry).readAllBytes();
			assertNull(entry.getCodeSigners());
		}
	}

	private static IStatus install(ServerData target, InstallationItem item) {
		// Wraps one item in an array and passes null for the second argument and a monitor that
		// reports nothing.
		return new MPRMProcessor().processInstallationItems(new InstallationItem[] { item }, null, target,
				new NullProgressMonitor());
	}

	private List<String> listBundles() throws Exception {
		// Connects as USER with the password credential and lists the bundles of type "OSGi
		// Bundle". The client is closed even if listing fails.
		Hashtable<String, Object> credentials = new Hashtable<String, Object>();
		credentials.put("userPassword", StandInServerProcess.PASSWORD); //$NON-NLS-1$
		RemoteAccessClient client = RemoteAccessClient.connect(data.getURLString(), StandInServerProcess.USER, credentials, null);
		try {
			SoftwareRepository repository = (SoftwareRepository) client.getService(SoftwareRepository.class.getName());
			List<String> result = new ArrayList<String>();
			for (Enumerator e = repository.listBundles("OSGi Bundle"); e.hasMoreElements();) { //$NON-NLS-1$
				result.add(((ClientBundle) e.nextElement()).getBundleID());
			}
			return result;
		} finally {
			client.close();
		}
	}

	/** The visibleWhen of the command in the Project Explorer's context menu. */
	private static Expression visibleWhen() throws Exception {
		// Searches this plug-in's menu contributions to the Project Explorer popup for the command
		// child with COMMAND's id. get() throws if none is found.
		IConfigurationElement element = Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.menus")) //$NON-NLS-1$
				.filter(e -> e.getContributor().getName().equals(Activator.PLUGIN_ID)
						&& e.getAttribute("locationURI").startsWith("popup:org.eclipse.ui.navigator.ProjectExplorer#PopupMenu")) //$NON-NLS-1$ //$NON-NLS-2$
				.flatMap(e -> Arrays.stream(e.getChildren("command"))) //$NON-NLS-1$
				.filter(c -> COMMAND.equals(c.getAttribute("commandId"))).findFirst().get(); //$NON-NLS-1$
		// Converts the first child element of visibleWhen into an Expression that can be
		// evaluated.
		return ExpressionConverter.getDefault().perform(element.getChildren("visibleWhen")[0].getChildren()[0]); //$NON-NLS-1$
	}

	private static EvaluationContext selection(IFile file) {
		// The default variable is a plain Object. Only "selection" is set, and the expression
		// reads that variable.
		EvaluationContext context = new EvaluationContext(null, new Object());
		context.addVariable("selection", new StructuredSelection(file)); //$NON-NLS-1$
		return context;
	}
}
