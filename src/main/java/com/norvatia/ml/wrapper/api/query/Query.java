/*
 * Template for querying a stored model: query fetches the model under a per-model lock, checks the
 * algorithm through Property, and then hands the request to the subclass's queryModel.
 */
package com.norvatia.ml.wrapper.api.query;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.Property;

public abstract class Query {

    /**
     * Brings the model to this machine when it is kept remotely, checks that it was trained by
     * this algorithm, then queries it.
     */
    public QueryResponse query(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        ModelKey modelKey = queryParameters.getModelKey();
        // Locks on the interned model id, so threads querying the same id share one monitor and do
        // not fetch and unzip its files at the same time; the lock is released before queryModel,
        // so the querying itself runs unlocked.
        synchronized (modelKey.getModelId().intern()) {
            fetchModel(modelKey, storage);
            checkAlgorithmMisMatch(modelKey);
        }
        return queryModel(queryParameters, algorithmParameters, storage);
    }

    protected abstract QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException;

    protected void fetchModel(ModelKey modelKey, Storage storage) throws MLException {
        // Only STRATUS pulls the model zip and property from the remote store and unpacks them;
        // for REDIS nothing is fetched here.
        if (storage.equals(Storage.STRATUS)) {
            FileStorageHandler.getImplementation().restoreModel(modelKey.getModelId(), modelKey.getZUID());
        }
    }

    protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {
        Property.checkAlgorithm(modelKey);
    }
}
