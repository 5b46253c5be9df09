package com.lanrevan.common.error;

/**
 * An answer of the pay server lacks what the caller asked for.
 */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
