package com.norvatia.ml.wrapper.exception;

/**
 * The checked exception of every algorithm: a status for the service, a message and its cause.
 * Without a status the request is taken as a bad one.
 */
public class MLException extends Exception {

    private final StatusCode statusCode;
    private final String errorCode;

    public MLException(StatusCode statusCode, String message, Throwable cause) {
        this(statusCode, message, null, cause);
    }

    public MLException(String message, Throwable cause) {
        this(StatusCode.BAD_REQUEST, message, null, cause);
    }

    public MLException(StatusCode statusCode, String message, String errorCode, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode == null ? StatusCode.BAD_REQUEST : statusCode;
        this.errorCode = errorCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
