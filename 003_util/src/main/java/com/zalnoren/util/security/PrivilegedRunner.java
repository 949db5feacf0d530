package com.zalnoren.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs a PrivilegedDispatcher inside AccessController.doPrivileged.
 */
@SuppressWarnings("removal")
public class PrivilegedRunner {

    private PrivilegedRunner() {
    }

    /**
     * Calls dispatcher.dispatchPrivileged(target, action, null, null, null) as a privileged
     * action and returns its result.
     *
     * @param acc        the context that limits the privileges, or null for none
     * @param dispatcher the action to run
     * @param target     passed on to the dispatcher
     * @param action     passed on to the dispatcher
     * @return the dispatcher's result
     * @throws Exception the exception thrown by the dispatcher
     */
    public static Object doPrivileged(AccessControlContext acc, final PrivilegedDispatcher dispatcher,
            final int target, final Object action) throws Exception {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                public Object run() throws Exception {
                    return dispatcher.dispatchPrivileged(target, action, null, null, null);
                }
            }, acc);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }
}
