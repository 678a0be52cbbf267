/*
 * Builds a model's property record as JSON from its key, parameters and training result, and
 * checks a key against the property file found through MLFiles.getPropertyPath. The "algorithm"
 * entry written by generateProperty is the one checkAlgorithm reads back, so both sides must keep
 * the same key and use the algorithm's name.
 */
package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.File;

import org.json.JSONObject;

/** The property file of a model: which algorithm trained it, for whom, with what parameters. */
public class Property {

    public static JSONObject generateProperty(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters, JSONObject trainingResult) {
        ModelKey modelKey = trainerParameters.getModelKey();
        // In org.json, putting a null value removes the key, so a null trainingResult leaves that
        // key out.
        return new JSONObject()
                .put("algorithm", modelKey.getAlgorithm().getName())
                .put("modelId", modelKey.getModelId())
                .put("zuid", modelKey.getZUID())
                .put("algorithmParameters", algorithmParameters.toJSON())
                .put("trainingResult", trainingResult);
    }

    /** Refuses a key whose model is missing or was trained by another algorithm. */
    public static void checkAlgorithm(ModelKey modelKey) throws MLException {
        String propertyPath = MLFiles.getPropertyPath(modelKey.getModelId());
        if (!new File(propertyPath).isFile()) {
            throw new MLException(StatusCode.MODEL_NOT_FOUND, "Model " + modelKey.getModelId() + " not found", null);
        }
        // The lines are joined back into one text; if the file is not JSON or lacks "algorithm",
        // org.json throws its unchecked JSONException rather than an MLException.
        String trainedBy = new JSONObject(String.join("\n", FileUtils.convertFileToList(propertyPath))).getString("algorithm");
        // Algorithms are compared by name, so the name stored at training must match the key's
        // algorithm name exactly.
        if (!trainedBy.equals(modelKey.getAlgorithm().getName())) {
            throw new MLException(StatusCode.BAD_REQUEST, "Model " + modelKey.getModelId() + " was trained by " + trainedBy + ", not " + modelKey.getAlgorithm().getName(), null);
        }
    }
}
