// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package com.zalnoren.mprm.util.bundles;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One entry of a package header, e.g. {@code a.b;c.d;version="[1.0,2.0)";resolution:=optional}.
 */
public class Package {
	private final String[] names;
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	/**
	 * @param headerEntry one entry of Import-Package, Export-Package or Require-Bundle
	 */
	public Package(String headerEntry) {
		List<String> nameList = new ArrayList<String>();
		for (String part : BundleUtilities.split(headerEntry, ';')) {
			int eq = part.indexOf('=');
			if (eq < 0) {
				if (!part.isEmpty()) {
					nameList.add(part);
				}
				continue;
			}
			boolean directive = eq > 0 && part.charAt(eq - 1) == ':';
			String key = part.substring(0, directive ? eq - 1 : eq).trim();
			String value = part.substring(eq + 1).trim();
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
				value = value.substring(1, value.length() - 1);
			}
			parameters.put(directive ? key + ':' : key, value);
		}
		names = nameList.toArray(new String[0]);
	}

	/**
	 * @return the package (or bundle) names of the entry
	 */
	public String[] getPackageNames() {
		return names;
	}

	/**
	 * @return the version attribute (or bundle-version), unquoted, or null
	 */
	public String getStringVesion() {
		String v = parameters.get("version"); //$NON-NLS-1$
		return v != null ? v : parameters.get("bundle-version"); //$NON-NLS-1$
	}

	/**
	 * @param key an attribute name, or a directive name ending with ':' (e.g. "resolution:")
	 * @return its unquoted value, or null
	 */
	public String getParameter(String key) {
		return parameters.get(key);
	}
}
