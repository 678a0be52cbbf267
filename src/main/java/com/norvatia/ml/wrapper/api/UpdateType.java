/*
 * The kinds of update a trainer's update call accepts.
 */
package com.norvatia.ml.wrapper.api;

public enum UpdateType {
    APPEND, RETRAIN
}
