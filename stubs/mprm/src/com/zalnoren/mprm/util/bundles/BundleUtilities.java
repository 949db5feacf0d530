// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package com.zalnoren.mprm.util.bundles;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * Manifest helpers.
 */
public final class BundleUtilities {
	/** Capability name of the packages a bundle exports; values "name;version=V". */
	public static final String CAP_PACKAGE = "Export-Package"; //$NON-NLS-1$
	/** Capability name of the bundle itself; values "symbolicName;bundle-version=V". */
	public static final String CAP_BUNDLE = "Bundle-SymbolicName"; //$NON-NLS-1$

	private BundleUtilities() {
	}

	/**
	 * Splits a manifest header into its entries at the commas outside quotes.
	 * @param header the header value
	 * @return the trimmed entries (String), empty for null
	 */
	public static List<String> parseHeader(String header) {
		return split(header, ',');
	}

	/**
	 * What a bundle provides: {@link #CAP_PACKAGE} and {@link #CAP_BUNDLE}.
	 * @param manifest the main attributes, header name to value
	 * @return capability name to list of values (String)
	 */
	public static Hashtable<String, List<String>> getManifestCapabilities(Dictionary<Object, Object> manifest) {
		Hashtable<String, List<String>> caps = new Hashtable<String, List<String>>();
		Object sn = manifest.get("Bundle-SymbolicName"); //$NON-NLS-1$
		Object bv = manifest.get("Bundle-Version"); //$NON-NLS-1$
		if (sn != null) {
			String name = new Package(sn.toString()).getPackageNames()[0];
			List<String> values = new ArrayList<String>(1);
			values.add(name + ";bundle-version=" + (bv == null ? "0.0.0" : bv.toString().trim())); //$NON-NLS-1$ //$NON-NLS-2$
			caps.put(CAP_BUNDLE, values);
		}
		Object exports = manifest.get("Export-Package"); //$NON-NLS-1$
		if (exports != null) {
			List<String> values = new ArrayList<String>();
			for (String entry : parseHeader(exports.toString())) {
				Package p = new Package(entry);
				String v = p.getParameter("version"); //$NON-NLS-1$
				if (v == null) {
					v = p.getParameter("specification-version"); //$NON-NLS-1$
				}
				for (String pkg : p.getPackageNames()) {
					values.add(pkg + ";version=" + (v == null ? "0.0.0" : v)); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			if (!values.isEmpty()) {
				caps.put(CAP_PACKAGE, values);
			}
		}
		return caps;
	}

	/** Splits at sep outside double quotes; trims and drops empty parts. */
	static List<String> split(String text, char sep) {
		List<String> parts = new ArrayList<String>();
		if (text == null) {
			return parts;
		}
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			}
			if (c == sep && !quoted) {
				add(parts, current);
			} else {
				current.append(c);
			}
		}
		add(parts, current);
		return parts;
	}

	private static void add(List<String> parts, StringBuilder current) {
		String s = current.toString().trim();
		if (!s.isEmpty()) {
			parts.add(s);
		}
		current.setLength(0);
	}
}
