package com.zalnoren.eclipse.mprm.wizard;

import com.zalnoren.eclipse.mprm.logic.Utility;
import com.zalnoren.mprm.admin.softrepository.ClientBundle;

import java.io.File;

/**
 * Bundle data. Used for collecting the information for a bundle.
 */
public class BundleData implements Comparable<BundleData> {
	public String id;

	public String globalId;

	public String version;

	// Contained only for bundles imported from file system
	public File location;

	// Contained only for bundles imported from repository
	public ClientBundle bundle;

	public boolean checked;

	public BundleData(String id, String globalId, String version) {
		this.id = id;
		this.globalId = globalId;
		this.version = version;
	}

	public BundleData(ClientBundle bundle) {
		this(bundle.getBundleID(), bundle.getGlobalId(), bundle.getVersion());
		this.bundle = bundle;
	}

	public String toString() {
		return Utility.toString(globalId, version);
	}

	/**
	 * Only globalId and version take part; id, location, bundle and checked are ignored. A null
	 * globalId or version throws NullPointerException.
	 */
	public boolean equals(Object bundleData) {
		boolean equals = bundleData instanceof BundleData;
		if (equals) {
			equals = ((BundleData) bundleData).globalId.equals(globalId) && ((BundleData) bundleData).version.equals(version);
		}
		return equals;
	}

	public int hashCode() {
		// Consistent with equals: equal objects concatenate to the same string, for example "a"
		// and "1.0" give "a1.0".
		return globalId.concat(version).hashCode();
	}

	/**
	 * Compares by global id first, then by version.
	 */
	public int compareTo(BundleData data) {
		int res = globalId.compareTo(data.globalId);
		return res == 0 ? version.compareTo(data.version) : res;
	}

}
