// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package com.zalnoren.mprm.admin.softrepository;

import java.io.InputStream;

import javax.provisioning.BundleDescriptor;
import javax.provisioning.Capabilities;

import com.zalnoren.mprm.admin.softrepository.resolve.ResolutionResult;
import com.zalnoren.mprm.admin.softrepository.task.RepositoryTask;
import com.zalnoren.mprm.common.ManagementException;
import com.zalnoren.mprm.data.Enumerator;

/**
 * The software repository service of the server.
 */
public interface SoftwareRepository {
	/**
	 * @param type the bundle type, "OSGi Bundle"
	 * @return an Enumerator of ClientBundle
	 * @throws SoftwareRepositoryException on failure
	 */
	Enumerator listBundles(String type) throws SoftwareRepositoryException;

	/**
	 * @param id a bundle id
	 * @return the bundle with its content
	 * @throws SoftwareRepositoryException if unknown
	 */
	BundleDescriptor getBundleByID(String id) throws SoftwareRepositoryException;

	/**
	 * @param ids the ids of the bundles to install
	 * @param capabilities what the client already provides
	 * @param reserved1 unused, may be null
	 * @param reserved2 unused, may be null
	 * @param maxResults the maximum number of solutions
	 * @return the resolution result
	 * @throws ManagementException on failure
	 */
	ResolutionResult resolveDependencies(String[] ids, Capabilities capabilities, Object reserved1, Object reserved2, int maxResults)
			throws ManagementException;

	/**
	 * @param in a provisioning archive or a bundle jar
	 * @param reserved unused, may be null
	 * @return the finished task
	 * @throws SoftwareRepositoryException on failure
	 */
	RepositoryTask importBundlesSync(InputStream in, Object reserved) throws SoftwareRepositoryException;
}
