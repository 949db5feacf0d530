// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package javax.provisioning;

/**
 * Describes a bundle with its content file.
 */
public interface BundleDescriptor {
	/**
	 * @return the content file
	 */
	Deliverable getContentFile();
}
