package com.zalnoren.util.security;

/**
 * An action that PrivilegedRunner runs with the permissions of the dispatcher's own code.
 */
public interface PrivilegedDispatcher {

    /**
     * Performs the action. The meaning of the arguments is up to the dispatcher.
     *
     * @param target  which action to perform
     * @param action  the object the action works on
     * @param params  further arguments, or null
     * @param cause   further arguments, or null
     * @param context further arguments, or null
     * @return the result of the action
     * @throws Exception if the action fails
     */
    Object dispatchPrivileged(int target, Object action, Object params, Object cause,
            Object context) throws Exception;
}
