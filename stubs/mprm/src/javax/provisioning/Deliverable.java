// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package javax.provisioning;

import java.io.IOException;
import java.io.InputStream;

/**
 * A content file.
 */
public interface Deliverable {
	/**
	 * @return a stream of the content
	 * @throws IOException if the content is not available
	 */
	InputStream getInputStream() throws IOException;
}
