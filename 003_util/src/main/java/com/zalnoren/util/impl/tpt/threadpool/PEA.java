package com.zalnoren.util.impl.tpt.threadpool;

import java.security.PrivilegedAction;

/**
 * Privileged action that runs a job, so the job can run under a given AccessControlContext.
 */
class PEA implements PrivilegedAction<Object> {

    /**
     * The job to run; cleared when it starts so the action does not keep it.
     */
    Runnable job;

    public Object run() {
        Runnable j = job;
        job = null;
        j.run();
        return null;
    }
}
