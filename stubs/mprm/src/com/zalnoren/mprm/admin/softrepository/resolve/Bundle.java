// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package com.zalnoren.mprm.admin.softrepository.resolve;

import java.io.Serializable;

import com.zalnoren.mprm.admin.softrepository.ClientBundle;
import com.zalnoren.mprm.admin.softrepository.SoftwareRepositoryException;

/**
 * A bundle node of a resolution; equal by id.
 */
public class Bundle implements Serializable {
	private static final long serialVersionUID = 1L;

	/** No failure. */
	public static final int NO_FAILURE = 0;
	/** Some requirement cannot be satisfied. */
	public static final int FAILURE_REQUIREMENTS = 1;
	/** Conflicts with another bundle. */
	public static final int FAILURE_CONFLICT = 2;
	/** Access denied. */
	public static final int FAILURE_ACCESS_DENIED = 3;

	private final String id;
	private final ClientBundle clientBundle;
	private Requirement[] requirements = new Requirement[0];
	private int failureCode;
	private Object[] failureReasons = new Object[0];

	/**
	 * @param clientBundle the repository bundle
	 */
	public Bundle(ClientBundle clientBundle) {
		this.id = clientBundle.getBundleID();
		this.clientBundle = clientBundle;
	}

	/**
	 * @param requirements the requirements of this bundle
	 */
	public void setBundleRequirements(Requirement[] requirements) {
		this.requirements = requirements;
	}

	/**
	 * @param code one of the failure codes
	 * @param reasons Bundle or Capability elements
	 */
	public void setFailure(int code, Object[] reasons) {
		failureCode = code;
		failureReasons = reasons;
	}

	/**
	 * @return the id (the repository bundle id)
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the failure code: 0 none, 1 requirements, 2 conflict, 3 access denied
	 * @throws SoftwareRepositoryException never here
	 */
	public int getFailureCode() throws SoftwareRepositoryException {
		return failureCode;
	}

	/**
	 * @return the requirements of this bundle
	 */
	public Requirement[] getBundleRequirements() {
		return requirements;
	}

	/**
	 * @return the repository bundle
	 * @throws SoftwareRepositoryException never here
	 */
	public ClientBundle getClientBundle() throws SoftwareRepositoryException {
		return clientBundle;
	}

	/**
	 * @return Bundle or Capability elements explaining the failure
	 * @throws SoftwareRepositoryException never here
	 */
	public Object[] getFailureReasons() throws SoftwareRepositoryException {
		return failureReasons;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Bundle && id.equals(((Bundle) obj).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
