/*
 * Identifies a stored model by its algorithm, the zuid and the model id, and builds its Redis keys
 * from those three parts.
 */
package com.norvatia.ml.wrapper.api;

import com.norvatia.ml.wrapper.api.algorithm.Algorithm;

public class ModelKey {

    private final Algorithm algorithm;
    private final String zuid;
    private final String modelId;

    public ModelKey(Algorithm algorithm, String zuid, String modelId) {
        this.algorithm = algorithm;
        this.zuid = zuid;
        this.modelId = modelId;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public String getZUID() {
        return zuid;
    }

    public String getModelId() {
        return modelId;
    }

    /**
     * Joins the algorithm's request name, the zuid and the model id with colons; for example
     * FORECAST, u1 and m7 give forecast:u1:m7.
     */
    public String generateRedisKey() {
        return algorithm.getName() + ":" + zuid + ":" + modelId;
    }

    /** The key of a model kept per granularity is this prefix followed by the granularity's name. */
    public String generateRedisKeyPrefix() {
        return generateRedisKey() + ":";
    }
}
