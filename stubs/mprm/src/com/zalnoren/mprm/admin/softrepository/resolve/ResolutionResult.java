// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package com.zalnoren.mprm.admin.softrepository.resolve;

import java.io.Serializable;
import java.util.List;

import com.zalnoren.mprm.admin.softrepository.SoftwareRepositoryException;

/**
 * The result of resolving: all bundles met, the initial requirements and the solutions.
 */
public class ResolutionResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Bundle[] bundles;
	private final Requirement[] initialRequirements;
	private final List<Bundle[]> solutions;

	/**
	 * @param bundles all bundles met
	 * @param initialRequirements one per asked bundle
	 * @param solutions each a set of bundles to install
	 */
	public ResolutionResult(Bundle[] bundles, Requirement[] initialRequirements, List<Bundle[]> solutions) {
		this.bundles = bundles;
		this.initialRequirements = initialRequirements;
		this.solutions = solutions;
	}

	/**
	 * @return the number of solutions
	 */
	public int getSolutionsCount() {
		return solutions.size();
	}

	/**
	 * @param index the solution index
	 * @return the bundles of that solution
	 */
	public Bundle[] getResultBundles(int index) {
		return solutions.get(index);
	}

	/**
	 * @return all bundles met
	 */
	public Bundle[] getBundles() {
		return bundles;
	}

	/**
	 * @return one requirement per asked bundle
	 * @throws SoftwareRepositoryException never here
	 */
	public Requirement[] getInitialRequirements() throws SoftwareRepositoryException {
		return initialRequirements;
	}
}
