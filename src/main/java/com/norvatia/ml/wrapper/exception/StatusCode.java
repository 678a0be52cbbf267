/*
 * The statuses that an MLException carries back to the service.
 */
package com.norvatia.ml.wrapper.exception;

public enum StatusCode {
    BAD_REQUEST, INTERNAL_SERVER_ERROR, MODEL_NOT_FOUND
}
