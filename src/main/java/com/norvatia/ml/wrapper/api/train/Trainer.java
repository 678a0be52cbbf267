/*
 * Base of every trainer. train and update both call the subclass's createModel, record how long it
 * took, write the property file from the parameters and result, and upload the model and property
 * when storage is STRATUS. update first restores the stored model and checks its algorithm. delete
 * removes the local folder and the remote model and property.
 */
package com.norvatia.ml.wrapper.api.train;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Property;

import org.json.JSONObject;

public abstract class Trainer {

    public JSONObject train(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        long startingTime = System.currentTimeMillis();
        JSONObject trainingResult = createModel(trainerParameters, algorithmParameters);
        // The time covers only createModel; writing the property and uploading come later and are
        // not counted.
        trainingResult.put("trainingTime", System.currentTimeMillis() - startingTime);
        // Runs after trainingTime is set, so the result passed in already holds it, and before
        // postTrainProcess, which uploads this property file.
        writeProperties(trainerParameters, algorithmParameters, trainingResult);
        postTrainProcess(trainerParameters.getModelKey(), storage);
        // JSONObject.put returns the object itself, so the caller gets the training result with
        // modelId added.
        return trainingResult.put("modelId", trainerParameters.getModelKey().getModelId());
    }

    /**
     * Builds the model again from the update's data, in place of the one this key names.
     */
    public JSONObject update(TrainerParameters updateParameters, AlgorithmParameters algorithmParameters, UpdateType updateType, Storage storage) throws MLException {
        ModelKey modelKey = updateParameters.getModelKey();
        // For STRATUS the stored model and property are brought here first, so the algorithm check
        // runs with the remote copy in place.
        if (storage.equals(Storage.STRATUS)) {
            FileStorageHandler.getImplementation().restoreModel(modelKey.getModelId(), modelKey.getZUID());
        }
        // If this throws, nothing is built, written or uploaded.
        checkAlgorithmMisMatch(modelKey);
        long startingTime = System.currentTimeMillis();
        JSONObject updateResult = createModel(updateParameters, algorithmParameters);
        updateResult.put("trainingTime", System.currentTimeMillis() - startingTime);
        writeProperties(updateParameters, algorithmParameters, updateResult);
        // By default this does what postTrainProcess does; updateType is only passed on for
        // subclasses to use.
        postUpdateProcess(modelKey, updateType, storage);
        return updateResult.put("modelId", modelKey.getModelId());
    }

    public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        String modelId = modelKey.getModelId();
        // The local folder goes first, then the remote model zip and property; the remote data zip
        // is not touched by this method.
        FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelId));
        FileStorageHandler impl = FileStorageHandler.getImplementation();
        impl.deleteModel(modelId, modelKey.getZUID());
        impl.deleteProperty(modelId, modelKey.getZUID());
        return new JSONObject().put("message", "Model deleted");
    }

    protected abstract JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters) throws MLException;

    protected void writeProperties(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, JSONObject trainingResult) throws MLException {
        JSONObject property = Property.generateProperty(trainerParams, algorithmParams, trainingResult);
        String propertyPath = MLFiles.getPropertyPath(trainerParams.getModelKey().getModelId());
        // The old property file is removed first, so the file ends up holding only this result.
        FileUtils.deleteFile(propertyPath);
        FileUtils.writeStringAsFile(property.toString(), propertyPath);
    }

    protected void postTrainProcess(ModelKey modelKey, Storage storage) throws MLException {
        if (storage.equals(Storage.STRATUS)) {
            // Zips model/ into model.zip beside it, the same path that persistModel uploads, so
            // zipping must come before the upload.
            String modelDir = MLFiles.getModelModelFolderPath(modelKey.getModelId());
            FileUtils.zipFolder(modelDir, modelDir + ".zip");
            FileStorageHandler impl = FileStorageHandler.getImplementation();
            impl.persistModel(modelKey.getModelId(), modelKey.getZUID());
            impl.persistProperty(modelKey.getModelId(), modelKey.getZUID());
        }
    }

    /**
     * Subclasses may override this to treat update types differently.
     */
    protected void postUpdateProcess(ModelKey modelKey, UpdateType updateType, Storage storage) throws MLException {
        postTrainProcess(modelKey, storage);
    }

    protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {
        Property.checkAlgorithm(modelKey);
    }
}
