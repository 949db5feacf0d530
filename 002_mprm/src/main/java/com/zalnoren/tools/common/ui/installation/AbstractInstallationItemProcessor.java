package com.zalnoren.tools.common.ui.installation;

import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.Messages;
import com.zalnoren.tools.common.certificates.ICertificateDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;

/**
 * Installs items (e.g. bundle archives) to targets of one kind. Subclasses name the kind and its
 * targets and do the installing; this class prepares the items, i.e. signs the jar items with the
 * target's signing certificates.
 */
public abstract class AbstractInstallationItemProcessor {

	/**
	 * The preparation property that holds a list of {@link ICertificateDescriptor}s to sign the jar
	 * items with.
	 */
	protected static final String SIGNING_CERTIFICATES = "signing_certificates"; //$NON-NLS-1$

	private static final String JAR_MIME_TYPE = "application/java-archive"; //$NON-NLS-1$

	private static final String JAR_EXTENSION = ".jar"; //$NON-NLS-1$

	private static final int MAX_SIGNER_NAME_LENGTH = 8;

	/**
	 * Creates the processor.
	 */
	public AbstractInstallationItemProcessor() {
	}

	/**
	 * Returns the name of the kind of targets, e.g. "mPRM Server".
	 * 
	 * @return the name
	 */
	public abstract String getGeneralTargetName();

	/**
	 * Returns the targets that items can be installed to.
	 * 
	 * @return the targets, never <code>null</code>
	 */
	public abstract InstallationTarget[] getInstallationTargets();

	/**
	 * Returns the MIME types of the items this processor installs.
	 * 
	 * @return the MIME types
	 */
	public abstract String[] getSupportedMimeTypes();

	/**
	 * Returns the icon of the kind of targets.
	 * 
	 * @return the icon, or <code>null</code>
	 */
	public abstract ImageDescriptor getGeneralTargetImageDescriptor();

	/**
	 * Installs the items to the target. The processor owns the items and disposes them.
	 * 
	 * @param items
	 *            the items
	 * @param args
	 *            more properties for the preparation, or <code>null</code>
	 * @param target
	 *            the target
	 * @param monitor
	 *            the progress monitor
	 * @return the result
	 */
	public abstract IStatus processInstallationItems(InstallationItem[] items, Map args,
			InstallationTarget target, IProgressMonitor monitor);

	/**
	 * Returns the properties that {@link #prepareItems(InstallationItem[], Map, IProgressMonitor)}
	 * uses: the target's signing properties, then the given arguments.
	 * 
	 * @param target
	 *            the target, or <code>null</code>
	 * @param args
	 *            more properties, or <code>null</code>
	 * @return a new map
	 */
	protected Map getPreparationProperties(InstallationTarget target, Map args) {
		Map<Object, Object> result = new HashMap<Object, Object>();
		if (target != null) {
			Map<String, Object> signing = target.getSigningProperties();
			if (signing != null) {
				result.putAll(signing);
			}
		}
		if (args != null) {
			result.putAll(args);
		}
		return result;
	}

	/**
	 * Signs every jar item (by MIME type or by a <code>.jar</code> location) in place with each
	 * certificate under {@value #SIGNING_CERTIFICATES} in the properties. Nothing is done when
	 * there are no certificates.
	 * 
	 * @param items
	 *            the items
	 * @param props
	 *            the preparation properties, or <code>null</code>
	 * @param monitor
	 *            the progress monitor
	 * @return OK, an ERROR status if an item cannot be signed, or CANCEL
	 */
	protected IStatus prepareItems(InstallationItem[] items, Map props, IProgressMonitor monitor) {
		List<ICertificateDescriptor> certificates = getCertificates(props);
		SubMonitor progress = SubMonitor.convert(monitor, items == null ? 0 : items.length);
		if (items == null || certificates.isEmpty()) {
			progress.done();
			return Status.OK_STATUS;
		}
		List<String> signerNames = getSignerNames(certificates);
		for (InstallationItem item : items) {
			if (progress.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			if (isJar(item)) {
				progress.subTask(NLS.bind(Messages.InstallationItemProcessor_Signing, item.getName()));
				try {
					File file = new File(item.getLocation());
					for (int i = 0; i < certificates.size(); i++) {
						sign(file, certificates.get(i), signerNames.get(i));
					}
				} catch (Exception e) {
					String reason = e.getMessage() == null ? e.toString() : e.getMessage();
					return new Status(IStatus.ERROR, AbstractInstallationItemProcessor.class,
							NLS.bind(Messages.InstallationItemProcessor_Signing_Error, item.getName(),
									reason), e);
				}
			}
			progress.worked(1);
		}
		progress.done();
		return Status.OK_STATUS;
	}

	/**
	 * Returns the certificate descriptors in the properties.
	 */
	private static List<ICertificateDescriptor> getCertificates(Map props) {
		List<ICertificateDescriptor> result = new ArrayList<ICertificateDescriptor>();
		Object value = props == null ? null : props.get(SIGNING_CERTIFICATES);
		Iterable<?> all = value instanceof Iterable ? (Iterable<?>) value
				: value instanceof Object[] ? Arrays.asList((Object[]) value) : null;
		if (all != null) {
			for (Object certificate : all) {
				if (certificate instanceof ICertificateDescriptor) {
					result.add((ICertificateDescriptor) certificate);
				}
			}
		}
		return result;
	}

	/**
	 * Returns distinct signature file names (up to 8 of A-Z, 0-9, _ and -) made from the aliases.
	 */
	private static List<String> getSignerNames(List<ICertificateDescriptor> certificates) {
		List<String> result = new ArrayList<String>();
		Set<String> used = new HashSet<String>();
		for (ICertificateDescriptor certificate : certificates) {
			String alias = certificate.getAlias() == null ? "" : certificate.getAlias(); //$NON-NLS-1$
			StringBuilder name = new StringBuilder();
			for (char c : alias.toUpperCase(Locale.ROOT).toCharArray()) {
				if (name.length() == MAX_SIGNER_NAME_LENGTH) {
					break;
				}
				boolean valid = (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-';
				name.append(valid ? c : '_');
			}
			if (name.length() == 0) {
				name.append("SIGNER"); //$NON-NLS-1$
			}
			String candidate = name.toString();
			for (int i = 1; used.contains(candidate); i++) {
				String suffix = Integer.toString(i);
				candidate = name.substring(0, Math.min(name.length(),
						MAX_SIGNER_NAME_LENGTH - suffix.length())) + suffix;
			}
			used.add(candidate);
			result.add(candidate);
		}
		return result;
	}

	/**
	 * Tells whether an item is a jar file to sign.
	 */
	private static boolean isJar(InstallationItem item) {
		String location = item.getLocation();
		if (location == null) {
			return false;
		}
		return JAR_MIME_TYPE.equals(item.getMimeType())
				|| location.toLowerCase(Locale.ROOT).endsWith(JAR_EXTENSION);
	}

	/**
	 * Signs a jar file into a temporary file beside it, which then replaces it.
	 */
	private static void sign(File file, ICertificateDescriptor certificate, String signerName)
			throws Exception {
		PrivateKey key = certificate.getPrivateKey();
		if (key == null) {
			throw new IOException(NLS.bind(Messages.InstallationItemProcessor_No_Private_Key,
					certificate.getAlias()));
		}
		Certificate[] chain = certificate.getCertificateChain();
		CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)); //$NON-NLS-1$
		JarSigner signer = new JarSigner.Builder(key, path).signerName(signerName).build();
		File parent = file.getAbsoluteFile().getParentFile();
		File signed = File.createTempFile("signing", JAR_EXTENSION, parent); //$NON-NLS-1$
		boolean done = false;
		ZipFile zip = null;
		OutputStream out = null;
		try {
			zip = new ZipFile(file);
			out = new FileOutputStream(signed);
			signer.sign(zip, out);
			FileUtils.close(out, zip);
			Files.move(signed.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			done = true;
		} finally {
			FileUtils.close(out, zip);
			if (!done) {
				signed.delete();
			}
		}
	}
}
