package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.time.DateTimeException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AlgorithmParameters {

    /**
     * Hands each key of the JSON that the map knows to its setter, as a string; a value that does
     * not parse is a bad request naming the key.
     */
    protected void setCustomAlgorithmParamValues(JSONObject algorithmParamsJson, Map<String, BiConsumer<AlgorithmParameters, String>> paramsSetterMap) throws MLException {
        if (algorithmParamsJson == null) {
            return;
        }
        for (Map.Entry<String, BiConsumer<AlgorithmParameters, String>> setter : paramsSetterMap.entrySet()) {
            String key = setter.getKey();
            if (!algorithmParamsJson.has(key)) {
                continue;
            }
            try {
                setter.getValue().accept(this, String.valueOf(algorithmParamsJson.get(key)));
            } catch (IllegalArgumentException | JSONException | DateTimeException e) {
                throw new MLException(StatusCode.BAD_REQUEST, "Invalid value for parameter " + key + " : " + algorithmParamsJson.get(key), e);
            }
        }
    }

    public abstract JSONObject toJSON();
}
