/*
 * Lazily builds one shared handler over a StratusClient rooted at the ml.stratus.dir setting, and
 * maps each model file to a remote object named zuid/modelId/file. The persist methods upload the
 * local file, the fetch methods download it to the same local path, and the delete methods remove
 * the remote object. Each IOException becomes an internal server error naming the file and the
 * model. restoreModel chains both fetches with unzipping.
 */
package com.norvatia.ml.wrapper.storage;

import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.stratus.StratusClient;

import java.io.IOException;

/**
 * Mirrors a model's files to and from the remote file store, keyed by user and model id: the
 * model zip, the data zip and the property file. Fetching what the store does not hold changes
 * nothing here.
 */
public class FileStorageHandler {

    /**
     * Created on the first getImplementation call and reused after that; the synchronized getter
     * ensures only one is ever built.
     */
    private static FileStorageHandler implementation;

    private final StratusClient client;

    private FileStorageHandler(StratusClient client) {
        this.client = client;
    }

    public static synchronized FileStorageHandler getImplementation() {
        if (implementation == null) {
            // The root is read once, when the handler is first built, so later changes to
            // ml.stratus.dir do not reach the existing client.
            implementation = new FileStorageHandler(new StratusClient(MLFiles.getSetting("ml.stratus.dir")));
        }
        return implementation;
    }

    public void persistModel(String modelId, String zuid) throws MLException {
        put(zuid, modelId, "model.zip", MLFiles.getModelZipPath(modelId));
    }

    public void persistData(String modelId, String zuid) throws MLException {
        // data.zip lies beside data/ in the model folder, as the data folder's path plus .zip.
        put(zuid, modelId, "data.zip", dataZipPath(modelId));
    }

    public void persistProperty(String modelId, String zuid) throws MLException {
        put(zuid, modelId, "property.json", MLFiles.getPropertyPath(modelId));
    }

    public void fetchModel(String modelId, String zuid) throws MLException {
        get(zuid, modelId, "model.zip", MLFiles.getModelZipPath(modelId));
    }

    public void fetchData(String modelId, String zuid) throws MLException {
        get(zuid, modelId, "data.zip", dataZipPath(modelId));
    }

    public void fetchProperty(String modelId, String zuid) throws MLException {
        get(zuid, modelId, "property.json", MLFiles.getPropertyPath(modelId));
    }

    /** Fetches the model and its property, and unpacks the model into its folder. */
    public void restoreModel(String modelId, String zuid) throws MLException {
        fetchModel(modelId, zuid);
        fetchProperty(modelId, zuid);
        // Runs only after both fetches succeed, and unpacks the model.zip path that fetchModel
        // wrote to; a failed fetch throws before anything is unzipped.
        FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId), MLFiles.getModelModelFolderPath(modelId));
    }

    public void deleteModel(String modelId, String zuid) throws MLException {
        delete(zuid, modelId, "model.zip");
    }

    public void deleteData(String modelId, String zuid) throws MLException {
        delete(zuid, modelId, "data.zip");
    }

    public void deleteProperty(String modelId, String zuid) throws MLException {
        delete(zuid, modelId, "property.json");
    }

    private static String dataZipPath(String modelId) {
        return MLFiles.getModelDataFolderPath(modelId) + ".zip";
    }

    private static String objectKey(String zuid, String modelId, String name) {
        // Example: zuid u1, model m7 and name model.zip give the object key u1/m7/model.zip.
        return zuid + "/" + modelId + "/" + name;
    }

    private void put(String zuid, String modelId, String name, String localPath) throws MLException {
        try {
            client.putObject(objectKey(zuid, modelId, name), localPath);
        } catch (IOException e) {
            // Only IOException is wrapped; runtime exceptions from the client pass through
            // unchanged.
            throw failure(name, modelId, e);
        }
    }

    private void get(String zuid, String modelId, String name, String localPath) throws MLException {
        try {
            client.getObject(objectKey(zuid, modelId, name), localPath);
        } catch (IOException e) {
            throw failure(name, modelId, e);
        }
    }

    private void delete(String zuid, String modelId, String name) throws MLException {
        try {
            client.deleteObject(objectKey(zuid, modelId, name));
        } catch (IOException e) {
            throw failure(name, modelId, e);
        }
    }

    private static MLException failure(String name, String modelId, IOException e) {
        // Reports the failure as an internal server error rather than a bad request, and keeps the
        // IOException as its cause.
        return new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Remote file store failed on " + name + " of model " + modelId, e);
    }
}
