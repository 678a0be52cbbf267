package com.norvatia.ml.wrapper.api.data;

/** The input of a train, update, query or execution, built by the caller. */
public abstract class Data {
}
