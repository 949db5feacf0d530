// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package com.zalnoren.mprm.admin.softrepository;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import javax.provisioning.BundleDescriptor;
import javax.provisioning.Deliverable;

/**
 * A bundle of the repository as the client sees it.
 */
public class ClientBundle implements BundleDescriptor, Serializable {
	private static final long serialVersionUID = 1L;

	private final String bundleID;
	private final String globalId;
	private final String version;
	private final String vendor;
	private final String description;
	private final Map<String, Map<String, String>> localization;
	private final ClientBundleRequirement[] requirements;
	private final ClientBundleDeliverable contentFile;

	/**
	 * @param bundleID the repository id
	 * @param globalId the symbolic name
	 * @param version the version
	 * @param vendor Bundle-Vendor (may be a %key)
	 * @param description Bundle-Description (may be a %key)
	 * @param localization locale suffix ("", "de", "de_DE") to key/value of the bundle localization
	 * @param requirements the requirements
	 * @param contentFile the content file
	 */
	public ClientBundle(String bundleID, String globalId, String version, String vendor, String description,
			Map<String, Map<String, String>> localization, ClientBundleRequirement[] requirements, ClientBundleDeliverable contentFile) {
		this.bundleID = bundleID;
		this.globalId = globalId;
		this.version = version;
		this.vendor = vendor;
		this.description = description;
		this.localization = localization;
		this.requirements = requirements;
		this.contentFile = contentFile;
	}

	/**
	 * @return the repository id
	 */
	public String getBundleID() {
		return bundleID;
	}

	/**
	 * @return the symbolic name
	 */
	public String getGlobalId() {
		return globalId;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param locale the locale, may be null
	 * @return the vendor for the locale, or null
	 * @throws SoftwareRepositoryException never here
	 */
	public String getVendor(Locale locale) throws SoftwareRepositoryException {
		return localize(vendor, locale);
	}

	/**
	 * @param locale the locale, may be null
	 * @return the description for the locale, or null
	 * @throws SoftwareRepositoryException never here
	 */
	public String getDescription(Locale locale) throws SoftwareRepositoryException {
		return localize(description, locale);
	}

	/**
	 * @return the Import-Package and Require-Bundle requirements
	 * @throws SoftwareRepositoryException never here
	 */
	public ClientBundleRequirement[] getExtendedRequirements() throws SoftwareRepositoryException {
		return requirements;
	}

	@Override
	public Deliverable getContentFile() {
		return contentFile;
	}

	private String localize(String value, Locale locale) {
		if (value == null || !value.startsWith("%") || localization == null) { //$NON-NLS-1$
			return value;
		}
		String key = value.substring(1);
		String[] suffixes = locale == null ? new String[] { "" } //$NON-NLS-1$
				: new String[] { locale.getLanguage() + '_' + locale.getCountry(), locale.getLanguage(), "" }; //$NON-NLS-1$
		for (String suffix : suffixes) {
			Map<String, String> props = localization.get(suffix);
			if (props != null && props.get(key) != null) {
				return props.get(key);
			}
		}
		return key;
	}

	@Override
	public String toString() {
		return globalId + '(' + version + ')';
	}
}
