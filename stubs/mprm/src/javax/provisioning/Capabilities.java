// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package javax.provisioning;

import java.util.List;
import java.util.Set;

/**
 * Capabilities of a client: names, each with a list of values.
 */
public interface Capabilities {
	/**
	 * @param name a capability name
	 * @return its values, or null
	 */
	List<?> getCapability(String name);

	/**
	 * @return all capability names
	 */
	Set<?> getCapabilityNames();
}
