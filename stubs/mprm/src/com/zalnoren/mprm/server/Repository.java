// Stand-in: the server side of the mPRM stand-in (not the real product); serves a folder of bundle jars.
package com.zalnoren.mprm.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.zalnoren.mprm.admin.softrepository.ClientBundle;
import com.zalnoren.mprm.admin.softrepository.ClientBundleDeliverable;
import com.zalnoren.mprm.admin.softrepository.ClientBundleRequirement;
import com.zalnoren.mprm.admin.softrepository.RequirementValue;
import com.zalnoren.mprm.admin.softrepository.SoftwareRepositoryException;
import com.zalnoren.mprm.admin.softrepository.resolve.ResolutionResult;
import com.zalnoren.mprm.admin.softrepository.task.BundleReport;
import com.zalnoren.mprm.admin.softrepository.task.RepositoryTask;
import com.zalnoren.mprm.data.Enumerator;
import com.zalnoren.mprm.util.bundles.BundleUtilities;
import com.zalnoren.mprm.util.bundles.Package;

/**
 * The repository: a folder of bundle jars, read anew on every call.
 */
public final class Repository {
	/** The only bundle type listed. */
	public static final String OSGI_BUNDLE = "OSGi Bundle"; //$NON-NLS-1$

	private final File dir;
	private final AtomicLong fileIds = new AtomicLong();

	/**
	 * @param dir the folder of jars
	 */
	public Repository(File dir) {
		this.dir = dir;
	}

	/** One bundle jar of the folder. */
	static final class Entry {
		final File file;
		final String symbolicName;
		final String version;
		final Map<String, String> headers;
		final Map<String, Map<String, String>> localization;

		Entry(File file, String symbolicName, String version, Map<String, String> headers, Map<String, Map<String, String>> localization) {
			this.file = file;
			this.symbolicName = symbolicName;
			this.version = version;
			this.headers = headers;
			this.localization = localization;
		}

		String id() {
			return symbolicName + '_' + version;
		}

		ClientBundle toClientBundle(boolean withContent) throws IOException {
			List<ClientBundleRequirement> reqs = new ArrayList<ClientBundleRequirement>();
			for (String header : new String[] { "Import-Package", "Require-Bundle" }) { //$NON-NLS-1$ //$NON-NLS-2$
				List<String> entries = BundleUtilities.parseHeader(headers.get(header));
				if (!entries.isEmpty()) {
					RequirementValue[] values = new RequirementValue[entries.size()];
					for (int i = 0; i < values.length; i++) {
						values[i] = new RequirementValue(entries.get(i));
					}
					reqs.add(new ClientBundleRequirement(header, values));
				}
			}
			byte[] content = withContent ? Files.readAllBytes(file.toPath()) : null;
			return new ClientBundle(id(), symbolicName, version, headers.get("Bundle-Vendor"), headers.get("Bundle-Description"), //$NON-NLS-1$ //$NON-NLS-2$
					localization, reqs.toArray(new ClientBundleRequirement[0]), new ClientBundleDeliverable(file.length(), content));
		}
	}

	/**
	 * @return the bundle jars of the folder, sorted by file name; the first of equal ids wins
	 */
	synchronized List<Entry> entries() {
		List<Entry> result = new ArrayList<Entry>();
		Map<String, Entry> byId = new HashMap<String, Entry>();
		File[] files = dir.listFiles((d, name) -> name.endsWith(".jar")); //$NON-NLS-1$
		if (files == null) {
			return result;
		}
		Arrays.sort(files);
		for (File f : files) {
			Entry e = read(f);
			if (e != null && !byId.containsKey(e.id())) {
				byId.put(e.id(), e);
				result.add(e);
			}
		}
		return result;
	}

	/** Reads a jar's manifest and localization; null if it is not a bundle. */
	private static Entry read(File f) {
		try (JarFile jar = new JarFile(f)) {
			Manifest mf = jar.getManifest();
			Map<String, String> headers = mf == null ? null : headers(mf.getMainAttributes());
			if (headers == null || headers.get("Bundle-SymbolicName") == null) { //$NON-NLS-1$
				return null;
			}
			String sn = new Package(headers.get("Bundle-SymbolicName")).getPackageNames()[0]; //$NON-NLS-1$
			String v = headers.get("Bundle-Version"); //$NON-NLS-1$
			String base = headers.getOrDefault("Bundle-Localization", "OSGI-INF/l10n/bundle"); //$NON-NLS-1$ //$NON-NLS-2$
			Map<String, Map<String, String>> l10n = new HashMap<String, Map<String, String>>();
			for (JarEntry ze : Collections.list(jar.entries())) {
				String n = ze.getName();
				if (n.startsWith(base) && n.endsWith(".properties")) { //$NON-NLS-1$
					String suffix = n.substring(base.length(), n.length() - ".properties".length()); //$NON-NLS-1$
					if (suffix.isEmpty() || suffix.startsWith("_")) { //$NON-NLS-1$
						Properties p = new Properties();
						try (InputStream in = jar.getInputStream(ze)) {
							p.load(in);
						}
						Map<String, String> m = new HashMap<String, String>();
						p.stringPropertyNames().forEach(k -> m.put(k, p.getProperty(k)));
						l10n.put(suffix.isEmpty() ? "" : suffix.substring(1), m); //$NON-NLS-1$
					}
				}
			}
			return new Entry(f, sn, v == null ? "0.0.0" : v.trim(), headers, l10n); //$NON-NLS-1$
		} catch (Exception e) {
			return null;
		}
	}

	private static Map<String, String> headers(Attributes attributes) {
		Map<String, String> h = new HashMap<String, String>();
		attributes.forEach((k, v) -> h.put(k.toString(), v.toString()));
		return h;
	}

	/**
	 * @param type the bundle type
	 * @return ClientBundles (without content) of that type
	 * @throws IOException on read failure
	 */
	public Enumerator listBundles(String type) throws IOException {
		List<ClientBundle> list = new ArrayList<ClientBundle>();
		if (OSGI_BUNDLE.equals(type)) {
			for (Entry e : entries()) {
				list.add(e.toClientBundle(false));
			}
		}
		return new Enumerator(list);
	}

	/**
	 * @param id a bundle id
	 * @return the ClientBundle with its content
	 * @throws Exception if unknown
	 */
	public ClientBundle getBundleByID(String id) throws Exception {
		for (Entry e : entries()) {
			if (e.id().equals(id)) {
				return e.toClientBundle(true);
			}
		}
		throw new SoftwareRepositoryException("No bundle with id " + id); //$NON-NLS-1$
	}

	/**
	 * @param ids the asked bundle ids
	 * @param capabilities the client's capabilities
	 * @param max the maximum number of solutions
	 * @return the result
	 * @throws IOException on read failure
	 */
	public ResolutionResult resolve(String[] ids, Hashtable<String, List<String>> capabilities, int max) throws IOException {
		List<Entry> all = entries();
		Map<Entry, ClientBundle> described = new HashMap<Entry, ClientBundle>();
		for (Entry e : all) {
			described.put(e, e.toClientBundle(false));
		}
		return new Resolver(all, described, capabilities).resolve(ids == null ? new String[0] : ids, max);
	}

	/**
	 * Imports a provisioning archive (META-INF/provisioning.xml naming its content files) or a
	 * plain bundle jar.
	 * @param data the uploaded bytes
	 * @return the finished task with one report per file
	 */
	public synchronized RepositoryTask importBundles(byte[] data) {
		RepositoryTask task = new RepositoryTask();
		byte[] provisioning = null;
		Map<String, byte[]> zipEntries = new HashMap<String, byte[]>();
		try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data))) {
			for (ZipEntry ze = zin.getNextEntry(); ze != null; ze = zin.getNextEntry()) {
				if (!ze.isDirectory()) {
					zipEntries.put(ze.getName(), zin.readAllBytes());
				}
			}
			provisioning = zipEntries.get("META-INF/provisioning.xml"); //$NON-NLS-1$
		} catch (IOException e) {
			zipEntries.clear();
		}
		if (zipEntries.isEmpty()) {
			task.addReports(fileIds.incrementAndGet(), new BundleReport[] { error("upload", "The uploaded content is not a zip or jar archive") }); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (provisioning == null) {
			task.addReports(fileIds.incrementAndGet(), new BundleReport[] { store("upload", data) }); //$NON-NLS-1$
		} else {
			try {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setExpandEntityReferences(false);
				Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(provisioning));
				NodeList bundles = doc.getElementsByTagNameNS("*", "client-bundle"); //$NON-NLS-1$ //$NON-NLS-2$
				if (bundles.getLength() == 0) {
					bundles = doc.getElementsByTagName("client-bundle"); //$NON-NLS-1$
				}
				for (int i = 0; i < bundles.getLength(); i++) {
					Element cb = (Element) bundles.item(i);
					String contentId = text(cb, "content-id"); //$NON-NLS-1$
					NodeList files = cb.getElementsByTagName("content-file"); //$NON-NLS-1$
					List<BundleReport> reports = new ArrayList<BundleReport>();
					if (files.getLength() == 0) {
						reports.add(error(contentId, "No content file for " + contentId + ": it is not an OSGi bundle")); //$NON-NLS-1$ //$NON-NLS-2$
					}
					for (int j = 0; j < files.getLength(); j++) {
						String path = files.item(j).getTextContent().trim();
						String name = path.startsWith("/") ? path.substring(1) : path; //$NON-NLS-1$
						byte[] content = zipEntries.get(name);
						reports.add(content == null ? error(path, "Content file " + path + " is missing from the archive") //$NON-NLS-1$ //$NON-NLS-2$
								: store(path, content));
					}
					task.addReports(fileIds.incrementAndGet(), reports.toArray(new BundleReport[0]));
				}
			} catch (Exception e) {
				task.addReports(fileIds.incrementAndGet(), new BundleReport[] { error("provisioning.xml", "Cannot read META-INF/provisioning.xml: " + e) }); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return task;
	}

	private static String text(Element parent, String tag) {
		NodeList l = parent.getElementsByTagName(tag);
		return l.getLength() == 0 ? "?" : l.item(0).getTextContent().trim(); //$NON-NLS-1$
	}

	private static BundleReport error(String name, String message) {
		return new BundleReport(name, new String[] { message }, new String[0]);
	}

	/** Stores a bundle jar as symbolicName_version.jar, replacing one of the same name and version. */
	private BundleReport store(String name, byte[] content) {
		String sn = null;
		String version = null;
		try (JarInputStream jin = new JarInputStream(new ByteArrayInputStream(content))) {
			Manifest mf = jin.getManifest();
			if (mf != null) {
				Attributes a = mf.getMainAttributes();
				sn = a.getValue("Bundle-SymbolicName"); //$NON-NLS-1$
				version = a.getValue("Bundle-Version"); //$NON-NLS-1$
			}
		} catch (IOException e) {
			// not a jar
		}
		if (sn == null) {
			try {
				File tmp = File.createTempFile("upload", ".jar"); //$NON-NLS-1$ //$NON-NLS-2$
				try {
					Files.write(tmp.toPath(), content);
					Entry e = read(tmp);
					if (e != null) {
						sn = e.symbolicName;
						version = e.version;
					}
				} finally {
					tmp.delete();
				}
			} catch (IOException e) {
				// not a bundle
			}
		}
		if (sn == null) {
			return error(name, name + " is not an OSGi bundle (no Bundle-SymbolicName)"); //$NON-NLS-1$
		}
		sn = new Package(sn).getPackageNames()[0];
		version = version == null ? "0.0.0" : version.trim(); //$NON-NLS-1$
		List<String> warnings = new ArrayList<String>();
		for (Entry e : entries()) {
			if (e.symbolicName.equals(sn) && e.version.equals(version)) {
				e.file.delete();
				warnings.add("Bundle " + sn + " (" + version + ") replaced the one already in the repository"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		try {
			Files.write(new File(dir, sn + '_' + version + ".jar").toPath(), content); //$NON-NLS-1$
		} catch (IOException e) {
			return new BundleReport(name, new String[] { "Cannot store " + name + ": " + e }, warnings.toArray(new String[0])); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new BundleReport(name, new String[0], warnings.toArray(new String[0]));
	}
}
