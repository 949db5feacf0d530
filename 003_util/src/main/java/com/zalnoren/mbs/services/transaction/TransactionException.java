package com.zalnoren.mbs.services.transaction;

/**
 * Thrown when a thread cannot take part in a transaction.
 */
public class TransactionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public TransactionException(String message) {
        super(message);
    }
}
