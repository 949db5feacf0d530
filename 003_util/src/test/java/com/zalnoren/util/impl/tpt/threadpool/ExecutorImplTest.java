/*
 * Tests ExecutorImpl, a worker thread that gets a job through setRunnable and, as the assertions
 * expect, goes back to ThreadPoolManagerImpl.threadPool when the job ends. The checks cover the
 * context the job runs in, the calls made on a TransactionContext, failures logged through
 * TPTUtil.log, and the thread ending when it is not pooled or is terminated. Each test may replace
 * the static pool and logger, and restore() puts them back afterwards. awaitIdle stands in for a
 * completion signal: it polls until the thread is idle.
 */
package com.zalnoren.util.impl.tpt.threadpool;

import static org.junit.jupiter.api.Assertions.*;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.util.impl.tpt.TPTUtil;
import com.zalnoren.util.log.LogEntry;
import com.zalnoren.util.log.Logger;

@SuppressWarnings("removal")
class ExecutorImplTest {

    /**
     * JUnit creates a new instance for each test, so these fields hold the static values in force
     * before that test.
     */
    private final ObjectPool oldPool = ThreadPoolManagerImpl.threadPool;
    private final Logger oldLog = TPTUtil.log;
    private final List<String> events = new ArrayList<>();

    @AfterEach
    void restore() {
        ThreadPoolManagerImpl.threadPool = oldPool;
        TPTUtil.log = oldLog;
    }

    /**
     * Synchronized because executor threads call it while the test thread reads the list.
     */
    private synchronized void event(String e) {
        events.add(e);
    }

    /** Waits until the executor has finished its job and waits for the next one. */
    private static void awaitIdle(ExecutorImpl e) throws InterruptedException {
        // Polls at most 250 times, 20 ms apart, so about 5 seconds: it stops once no job is set
        // and the thread is in WAITING. On a timeout the assertions that follow fail rather than
        // hang.
        for (int i = 0; i < 250 && (e.getRunnable() != null || e.getState() != Thread.State.WAITING); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    void runsJobInContextAndGoesBackToPool() throws InterruptedException {
        ThreadPoolManagerImpl.threadPool = new ObjectPool(1);
        TransactionContext tx = new TransactionContext() {
            public void associateThread(Thread t) {
                event("associate " + t.getName());
            }
            public void disassociateThread() {
                event("disassociate in " + TPTUtil.currentContext());
            }
        };
        ExecutorImpl e = ThreadPoolManagerImpl.getExecutor();
        // The expected events show the transaction context being associated with the thread, named
        // "worker", before the job. The job then sees "caller" as its context, and the thread is
        // disassociated after the context is back to TPTUtil.myContext.
        e.setRunnable(() -> event("job in " + TPTUtil.currentContext()), "worker", "caller", null, null, tx);
        awaitIdle(e);
        // With a pool of one, getting the same executor back shows that it returned itself to the
        // pool.
        assertSame(e, ThreadPoolManagerImpl.getExecutor());
        // This run passes an AccessControlContext and no transaction context, so no associate or
        // disassociate events are expected for it.
        e.setRunnable(() -> event("privileged job in " + TPTUtil.currentContext()), null, "other", null,
                AccessController.getContext(), null);
        awaitIdle(e);
        assertEquals(List.of("associate worker", "job in caller", "disassociate in " + TPTUtil.myContext,
                "privileged job in other"), events);
        assertEquals("[ThreadPool Manager] - Idle Thread", e.getName());
        e.terminate();
    }

    @Test
    void failingJobIsLoggedAndThreadGoesBackToPool() throws InterruptedException {
        // Records the level and the cause's message; level 1 is Logger.ERROR.
        TPTUtil.log = new Logger() {
            protected void entry(LogEntry entry) {
                event(entry.level + " " + entry.throwable.getMessage());
            }
        };
        ExecutorImpl e = ThreadPoolManagerImpl.getExecutor();
        e.setRunnable(() -> { throw new IllegalStateException("boom"); }, null, "caller", null, null, null);
        awaitIdle(e);
        assertEquals(List.of("1 boom"), events);
        assertSame(e, ThreadPoolManagerImpl.getExecutor());
        e.terminate();
    }

    @Test
    void threadEndsAfterOneJobWhenNotFromPoolOrRefused() throws InterruptedException {
        // Not from the pool, so this thread is expected to end after its one job.
        ExecutorImpl single = new ExecutorImpl();
        single.fromPool(false);
        single.setRunnable(() -> event("single"), null, null, null, null, null);
        // A pool of capacity 0 is set before "refused" is created, so that thread cannot go back
        // and is also expected to end.
        ThreadPoolManagerImpl.threadPool = new ObjectPool(0);
        ExecutorImpl refused = new ExecutorImpl();
        refused.setRunnable(() -> event("refused"), null, null, null, null, null);
        single.join(5000);
        refused.join(5000);
        assertFalse(single.isAlive() || refused.isAlive());
        assertEquals(2, events.size());
    }

    @Test
    void terminateEndsIdleThread() throws InterruptedException {
        ThreadPoolManagerImpl.threadPool = new ObjectPool(1);
        ExecutorImpl e = new ExecutorImpl();
        e.setRunnable(() -> { }, null, null, null, null, null);
        awaitIdle(e);
        // Once terminated, the idle thread ends and the pool is expected to hand out a different
        // executor.
        e.terminate();
        e.join(5000);
        assertFalse(e.isAlive());
        ExecutorImpl next = ThreadPoolManagerImpl.getExecutor();
        assertNotSame(e, next);
        next.terminate();
    }
}
