package com.calvodex.apminsight.common.exception;

/**
 * Checked exception of the program's own services: raised where a request cannot be served
 * (a payload that cannot be read, a store that cannot be reached), caught by the servlets and
 * helpers that answer the caller with a plain failure response instead.
 */
public class APMException extends Exception {

    private static final long serialVersionUID = 1L;

    public APMException(String message) {
        super(message);
    }

    /**
     * Keeps the cause so that the underlying read or store failure stays in the stack trace.
     */
    public APMException(String message, Throwable cause) {
        super(message, cause);
    }
}
