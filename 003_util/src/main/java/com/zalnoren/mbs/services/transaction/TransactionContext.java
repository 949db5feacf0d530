package com.zalnoren.mbs.services.transaction;

/**
 * A transaction that worker threads join while they run a job on its behalf.
 */
public interface TransactionContext {

    /**
     * Makes the given thread take part in this transaction.
     *
     * @param thread the thread that runs work for this transaction
     * @throws TransactionException if the thread cannot join the transaction
     */
    void associateThread(Thread thread) throws TransactionException;

    /**
     * Ends the current thread's part in this transaction.
     */
    void disassociateThread();
}
