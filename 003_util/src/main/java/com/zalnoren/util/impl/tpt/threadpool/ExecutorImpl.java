package com.zalnoren.util.impl.tpt.threadpool;

import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionException;
import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.impl.tpt.TPTUtil;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.threadpool.ThreadContext;

import java.security.AccessControlContext;
import java.security.AccessController;

/**
 * Pooled worker thread. It starts in the constructor, waits until setRunnable hands it a job, runs
 * the job and then offers itself back to the pool, looping until terminated is set.
 */
public class ExecutorImpl extends ThreadUtils.ThreadTSS implements Executor, ThreadContext {
    ThreadPoolFactoryImpl factory ;
    boolean accessed = false;
    private Runnable job = null;
    private String oldContext;
    private boolean terminated = false;
    AccessControlContext acc;
    PEA pea;
    TransactionContext transaction;
    boolean fromPool = true;
    
    /**
     * All fields are assigned before notify(), under this monitor, so the woken run loop sees the
     * complete job and its context.
     */
    public synchronized void setRunnable(Runnable job, String name, String oldContext,
            									ThreadPoolFactoryImpl factory, AccessControlContext acc, TransactionContext transaction) {
        this.job = job;
        this.oldContext = oldContext;
        this.factory = factory;
        if (TPTUtil.useNames) {
            setName(name == null ? "[ThreadPool Manager] - Occupied Thread " : name);
        }
        this.acc = acc;
        this.transaction = transaction;
        notify();
    }

    
    public void run() {
        while (!terminated) {
            if (job != null) {      
                try {
                    if (UtilActivator.debugLevel==2 && UtilActivator.LOG_DEBUG) {
                        UtilActivator.log.debug(NLS.fmt("[Threadpool] START Running: {0}", this.getName()), null);
                    }
                    
                    // The job runs in the caller's context; the switch after the catch goes back
                    // to TPTUtil.myContext after every job, whether it completed or threw.
                    TPTUtil.switchToContext(oldContext);
                    accessed = true; 
    
	                if (transaction != null) {
	                    try {
	                        transaction.associateThread(Thread.currentThread());
	                    } catch (TransactionException e) {
	                        if (TPTUtil.log != null) {
	                            TPTUtil.log.error(NLS.fmt("[ThreadPool Manager] Cannot associate {0} with transaction {1}", this, transaction), e);
	                        }
	                    }
	                }
    
                    // The job runs under the caller's AccessControlContext. acc is cleared
                    // afterwards so a later job without one does not inherit it. The PEA instance
                    // is reused across jobs.
                    if (acc != null) {
                        if (pea == null) {
                            pea = new PEA();
                        }
                        pea.job = job;
                        AccessController.doPrivileged(pea, acc);
                        acc = null;
                    } else {
                        job.run(); 
                    }
                } catch (Throwable t) {
                    try {
                        throw new Exception();
                    } catch (Exception e) {                   
		                if (TPTUtil.log != null) {
		                    TPTUtil.log.error(NLS.fmt(
		                            "[ThreadPool Manager]\r\nException while executing: \r\nNAME: {0}\r\nJOB: {1}\r\n",
		                            this,
									job), t);
		                }
                        // ThreadDeath ends the thread at once. The context is not switched back,
                        // the transaction is not disassociated and the thread is not returned to
                        // the pool.
                        if (t instanceof ThreadDeath) {
                            /* Kill Thread */
                            job = null;
                            terminated = true;
                            return;
                        }
                    }
                }
                
                TPTUtil.switchToContext(TPTUtil.myContext);
                /** if has transaction, disassociate current thread from transaction */
	            if (transaction != null) {
	                transaction.disassociateThread();
	            }
                if (UtilActivator.debugLevel==2 && UtilActivator.LOG_DEBUG) {
                    UtilActivator.log.debug(NLS.fmt("[Threadpool] END Running: {0}", this.getName()), null);
                }
	            
                job = null;

                // A thread not taken from the pool ends after a single job.
                if(fromPool==false) {
                	terminated = true;
                	// Terminate 
                	return ;
                }

                if (TPTUtil.useNames) {
                    setName("[ThreadPool Manager] - Idle Thread");
                }

                // If there is no pool, or the pool refuses this thread, terminated is set and
                // continue leaves the loop through clear().
                if (ThreadPoolManagerImpl.threadPool == null ||
                    !ThreadPoolManagerImpl.threadPool.releaseObject(this)) {
                    terminated = true;
                    /* Thread could not be returned to the pool and should be terminated */
                    continue;
                }
            }

            // Wait...
            if (job != null) {
                // A job may already have been handed over after the release, so waiting would miss
                // it.
                continue;
            }

            synchronized (this) {
                // Both checks are repeated under the lock. setRunnable and terminate notify on the
                // same monitor, so a job or stop request arriving after the unsynchronized check
                // is not lost.
                if (job == null) {
                    if (!terminated) {
                        try {
                            wait();
                        } catch (InterruptedException ie) { }
                    }
                }
            }
        }
        clear();
    }

    /**
     * Clears all thread specific data
     */
    public void clear() {
        job = null;
    }

    /**
     * This method will stop the thread. There will be no check if there is
     * already running job.
     */
    public synchronized void terminate() {
        // A running job is not interrupted. The loop exits at its next check of terminated.
        terminated = true;
        this.notify();
	}

    /**
     * Creates a new Executor instance
     */
    public ExecutorImpl() {
        super(null, null, TPTUtil.useNames ? "[ThreadPool Manager] - Idle Thread"
                : "ThreadPool Manager Thread");
        start();
    }

    /**
     * Returns the Runnable which this delegator delegate the run event to.
     *
     * @return The delegator runnable job.
     */
    public Runnable getRunnable() {
        return job;
    }

    /**
     * This method is used to check whether the actual priority of the thread
     * differs from the one stored locally.
     *
     * @param p
     *          the priority of the thread
     */
    public void setPriorityI(int p) {
        // setPriority is called only when the value actually changes.
        if (getPriority() != p) {
            setPriority(p);
        }
    }

    /**
     * Defines whether this thread is accessed within its execution path
     *
     * @return the state of the access flag
     */
    public boolean getAccessed() {
        return accessed;
    }

    /**
     * Defines whether this thread is accessed within its execution path
     *
     * @param accessed
     *          the value of the access flag
     */
    public void setAccessed(boolean accessed) {
        this.accessed = accessed;
    }

    public ThreadPoolFactoryImpl getThreadPoolFactory() {
        return factory;
    }

    public void fromPool(boolean fromPool) {
    	this.fromPool = fromPool;
    }
}
