/*
 * Loads ml.properties from the classpath once, on first use of the class, and builds every model
 * path from the ml.models.dir setting. A model's folder holds property.json, data/data.txt and
 * model/, where each algorithm's serialised file sits; model.zip lies beside model/.
 */
package com.norvatia.ml.wrapper.conf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The settings (ml.properties, each overridable by a system property of the same name) and the
 * layout of a model's folder: model/ holds every serialised model and is what is shipped as
 * model.zip; data/ and the property file sit beside it.
 */
public class MLFiles {

    private static final Properties SETTINGS = new Properties();

    static {
        // An IOException while loading is rethrown unchecked, so the class fails to initialise and
        // every later use of MLFiles fails as well.
        try (InputStream in = MLFiles.class.getResourceAsStream("/ml.properties")) {
            SETTINGS.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getSetting(String name) {
        // A system property of the same name wins over the file; a name found in neither gives
        // null.
        return System.getProperty(name, SETTINGS.getProperty(name));
    }

    public static String getModelFolderPath(String modelId) {
        // Example: with ml.models.dir set to models and id m7, this gives models/m7.
        return getSetting("ml.models.dir") + File.separator + modelId;
    }

    public static String getModelModelFolderPath(String modelId) {
        // model/ is the folder zipped for upload, so a model file must be placed under it to be
        // shipped.
        return getModelFolderPath(modelId) + File.separator + "model";
    }

    public static String getModelZipPath(String modelId) {
        // The zip sits beside the folder it packs, for example models/m7/model.zip, not inside it.
        return getModelModelFolderPath(modelId) + ".zip";
    }

    public static String getModelDataFolderPath(String modelId) {
        // data/ lies outside model/, so its contents are never part of model.zip.
        return getModelFolderPath(modelId) + File.separator + "data";
    }

    public static String getModelDataFilePath(String modelId) {
        return getModelDataFolderPath(modelId) + File.separator + "data.txt";
    }

    public static String getPropertyPath(String modelId) {
        return getModelFolderPath(modelId) + File.separator + "property.json";
    }

    public static String getDecisionTreeModelPath(String modelId) {
        return getModelModelFolderPath(modelId) + File.separator + "decisiontree.model";
    }

    public static String getRandomForestModelPath(String modelId) {
        return getModelModelFolderPath(modelId) + File.separator + "randomforest.model";
    }

    public static String getMatrixSketchingModelPath(String modelId) {
        return getModelModelFolderPath(modelId) + File.separator + "matrixsketching.model";
    }

    public static String getForecastCacheModelPath(String modelId) {
        return getModelModelFolderPath(modelId) + File.separator + "forecastcache.model";
    }

    public static String getForecastMultivariateCacheModelPath(String modelId) {
        return getModelModelFolderPath(modelId) + File.separator + "forecastmultivariatecache.model";
    }

    public static String getOutagePredictionModelPath(String modelId) {
        return getModelModelFolderPath(modelId) + File.separator + "outageprediction.model";
    }
}
