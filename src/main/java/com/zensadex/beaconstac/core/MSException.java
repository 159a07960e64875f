package com.zensadex.beaconstac.core;

/**
 * Beaconstac's custom Exception type.
 */
public class MSException extends Exception {

    /**
     * Only the (message, errorCode) constructor replaces these, so every other constructor leaves
     * getErrorCode at UNKNOWN_ERROR and getErrorMessage at "unknown error".
     */
    private String errorMessage = "unknown error";
    private int errorCode = ErrorCodes.UNKNOWN_ERROR;


    /**
     * Any object is accepted and its toString becomes the message; a null argument throws
     * NullPointerException.
     */
    public MSException(Object exception) {
        super(exception.toString());
    }

    /**
     * Constructor with specified error message.
     *
     * @param message
     */
    public MSException(String message) {
        super(message);
    }

    /**
     * Constructor with specified error message and error code.
     *
     * @param message
     * @param errorCode
     */
    public MSException(String message, int errorCode) {
        super(message);

        errorMessage = message;
        this.errorCode = errorCode;
    }

    /**
     * Extends Exception's constructor.
     *
     * @param reason
     * @param cause
     */
    public MSException(String reason, Throwable cause) {
        super(reason, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
