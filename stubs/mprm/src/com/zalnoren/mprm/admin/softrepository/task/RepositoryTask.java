// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package com.zalnoren.mprm.admin.softrepository.task;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A finished repository task (an import) with reports per file id.
 */
public class RepositoryTask implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<Long, BundleReport[]> reports = new LinkedHashMap<Long, BundleReport[]>();

	/**
	 * @param fileId the file id
	 * @param fileReports its reports
	 */
	public void addReports(long fileId, BundleReport[] fileReports) {
		reports.put(Long.valueOf(fileId), fileReports);
	}

	/**
	 * @return the ids of the files handled
	 */
	public long[] getFileIds() {
		return reports.keySet().stream().mapToLong(Long::longValue).toArray();
	}

	/**
	 * @param fileId a file id
	 * @return its reports (empty if unknown)
	 */
	public BundleReport[] getReports(long fileId) {
		BundleReport[] r = reports.get(Long.valueOf(fileId));
		return r == null ? new BundleReport[0] : r;
	}
}
