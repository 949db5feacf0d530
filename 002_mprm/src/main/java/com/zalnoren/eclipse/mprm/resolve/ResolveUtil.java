/*
 * Static helpers for the resolve code: formatting an id with its version, reading a client
 * bundle's content size, and treating null or zero-length arrays alike; the private constructor
 * keeps the class from being instantiated.
 */
package com.zalnoren.eclipse.mprm.resolve;

import com.zalnoren.mprm.admin.softrepository.ClientBundle;
import com.zalnoren.mprm.admin.softrepository.ClientBundleDeliverable;
import com.zalnoren.mprm.admin.softrepository.SoftwareRepositoryException;

import javax.provisioning.Deliverable;

public final class ResolveUtil {

    private ResolveUtil() {
        // prevent instances
    }

    /**
     * For "a.b" and "1.0" this gives "a.b(1.0)"; the buffer is sized to both lengths plus two for
     * the parentheses, and a null argument throws on length().
     */
    public static String toString(String globalId, String version) {
        StringBuffer strBuffer = new StringBuffer(globalId.length() + version.length() + 2);
        strBuffer.append(globalId).append('(').append(version).append(')');
        return strBuffer.toString();
    }

    public static long getClientBundleSize(ClientBundle clientBundle) throws SoftwareRepositoryException {
        Deliverable contentFile = clientBundle.getContentFile();
        // A null content file fails instanceof too, so any non-deliverable content reports size 0.
        if (contentFile instanceof ClientBundleDeliverable) {
            return ((ClientBundleDeliverable) contentFile).getSize();
        }
        return 0;
    }

    /**
     * ResolveSolutionManager uses this to treat missing and empty bundle or requirement arrays the
     * same way.
     */
    public static boolean isEmptyArray(Object[] array) {
        if(array == null || array.length == 0) {
            return true;
        }
        
        return false;
    }
}
