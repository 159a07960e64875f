/*
 * Runtime exception for scanner failures that carries an integer error code, which ScanService's
 * scan loop compares between runs so only a changed error is reported.
 */
package com.zensadex.beaconstac.scanner;

/**
 * Custom {@link RuntimeException} for scanner data/flow exceptions
 */
public class ScannerException extends RuntimeException{
    /**
     * Stays -1 unless the message-and-code constructor sets it.
     */
    private int errorCode = -1;

    public ScannerException(String message) {
        super(message);
    }

    public ScannerException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ScannerException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
