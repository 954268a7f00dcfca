package com.torlelin.client;

/**
 * Unchecked, so agent and file failures reach callers without throws clauses.
 */
public class InternalException extends RuntimeException {
    /**
     * Failure type names; an agent-side failure passes its own "cause" text instead.
     */
    public static final String INTERNAL_ERROR = "INTERNAL_ERROR";
    public static final String USER_INPUT_ERROR = "USER_INPUT_ERROR";
    public static final String OPERATION_FAILURE = "OPERATION_FAILURE";
    public static final String STOP_BY_USER = "STOP_BY_USER";

    public InternalException(Throwable cause, String message, String type) {
        super(message, cause);
    }
}
