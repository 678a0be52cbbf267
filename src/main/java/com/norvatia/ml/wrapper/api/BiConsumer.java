/*
 * A two-argument callback whose accept may throw MLException.
 */
package com.norvatia.ml.wrapper.api;

import com.norvatia.ml.wrapper.exception.MLException;

@FunctionalInterface
public interface BiConsumer<T, U> {

    void accept(T t, U u) throws MLException;
}
