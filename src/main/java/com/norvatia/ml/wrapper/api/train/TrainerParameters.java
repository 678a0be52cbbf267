/*
 * Pairs the key a model is stored under with the data it is trained or updated from; both fields
 * are final and only read after construction.
 */
package com.norvatia.ml.wrapper.api.train;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.data.Data;

public class TrainerParameters {

    private final ModelKey modelKey;
    private final Data data;

    public TrainerParameters(ModelKey modelKey, Data data) {
        this.modelKey = modelKey;
        this.data = data;
    }

    public ModelKey getModelKey() {
        return modelKey;
    }

    public Data getData() {
        return data;
    }
}
