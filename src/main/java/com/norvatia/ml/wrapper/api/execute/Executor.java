/*
 * Template for a one-shot run: execute calls preExecutorProcess and then executeAlgorithm with the
 * same data, parameters and model type, and returns the second call's response.
 */
package com.norvatia.ml.wrapper.api.execute;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;

/** Runs an algorithm on its data in one call, with no model kept. */
public abstract class Executor {

    public QueryResponse execute(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException {
        // Runs first so that a subclass can check or prepare the inputs; if it throws, the
        // algorithm does not run.
        preExecutorProcess(data, algorithmParameters, modelType);
        return executeAlgorithm(data, algorithmParameters, modelType);
    }

    protected abstract QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException;

    protected abstract void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException;
}
