package com.norvatia.ml.wrapper.api;

/**
 * Where a model lives: REDIS keeps it in Redis where the algorithm says so and otherwise in this
 * machine's model files; STRATUS keeps it in the model files, mirrored to the remote file store.
 */
public enum Storage {
    REDIS, STRATUS
}
