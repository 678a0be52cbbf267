/*
 * Trains a decision tree and persists it. train times createModel, which builds the tree with
 * DecisionTreeBuilder.train and serialises it with KryoWrapper to the model path for its id. The
 * elapsed milliseconds are added to the result, and the property file is regenerated from the
 * parameters and that result. For STRATUS storage, the model folder is then zipped and uploaded
 * with its property. writeProperties runs before postTrainProcess, so the property file is already
 * on disk when persistProperty is called.
 */
package com.norvatia.ml.algo.decisiontree;

import com.norvatia.ml.algo.decisiontree.DecisionTreeBuilder.TargetType;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.LabelledData;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;
import com.norvatia.ml.wrapper.util.Property;

import java.util.ArrayList;

import org.json.JSONObject;

public class DTreeTrainer extends Trainer {

    public static final String IDENTIFIER = "decisionTree";

    /*
    @trainerParameters : holds the modelKey and the training data
    @algorithmParameters : the decision tree parameters
     */
    protected JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters) throws MLException {
        
        // Fetching modeId from trainingParameters
        String modelId = trainerParameters.getModelKey().getModelId();
        // Both casts assume the framework passed DTreeParameters and LabelledData. Anything else
        // throws ClassCastException.
        DTreeParameters dtreeParameters = (DTreeParameters) algorithmParameters;
        
        // Getting Data from LabelledData
        LabelledData data = (LabelledData) trainerParameters.getData();
        
        // Creating object for DecisionTreeBuilder and train method
        DecisionTreeBuilder decisionTreeBuilder = new DecisionTreeBuilder();

        ArrayList<ArrayList<Double>> features = data.getFeatures();
        ArrayList<Double> target = data.getTarget();
        // Values set through the DTreeParameters setters are at least 1; untouched ones are the
        // defaults 2 and 100.
        int minSampleSplit = dtreeParameters.getMinSampleSplit();
        int maxDepth = dtreeParameters.getMaxDepth();
        TargetType targetType = dtreeParameters.getTargetType();
        
        // Training the DecisionTree with the given parameters
        DecisionTree tree = decisionTreeBuilder.train(targetType, features, target, minSampleSplit, maxDepth);

        // Writing model to file
        KryoWrapper.objectToFile(MLFiles.getDecisionTreeModelPath(modelId), tree);

        // This object becomes the base of the training result, to which train adds trainingTime
        // and modelId.
        return new JSONObject().put("message", "Model created !");
    }

    @Override
    public JSONObject train(TrainerParameters trainerParameters, AlgorithmParameters algorithmParams, Storage storage) throws MLException {

        // Wall-clock timing, so it includes writing the model file inside createModel.
        long startingTime = System.currentTimeMillis();
        JSONObject trainingResult = this.createModel(trainerParameters, algorithmParams);
        long trainingTime = System.currentTimeMillis() - startingTime;
        // For example, a start of 1000 and an end of 1450 record 450 ms.
        trainingResult.put("trainingTime", trainingTime);
        this.writeProperties(trainerParameters, algorithmParams, trainingResult);
        postTrainProcess(trainerParameters.getModelKey(), storage);
        // modelId is put into the result only after the property was generated from it.
        return trainingResult.put("modelId", trainerParameters.getModelKey().getModelId());
    }

    /**
     *
     * @param modelKey identifies the trained model and its user
     * @param storage which is model trained need to be stored either locally or
     * remotely in bucket in case of STRATUS
     */
    protected void postTrainProcess(ModelKey modelKey, Storage storage) throws MLException {

        // Any other storage leaves the model and property on local disk only.
        if (storage.equals(Storage.STRATUS)) {
            String modelId = modelKey.getModelId();
            // The value of getZUID is the user id handed to both persistence calls.
            String userId = modelKey.getZUID();

            String modelDir = MLFiles.getModelModelFolderPath(modelId);
            // The archive is written beside the folder, named after it plus ".zip", so ".../abc"
            // produces ".../abc.zip".
            FileUtils.zipFolder(modelDir, modelDir + ".zip");

            FileStorageHandler impl = FileStorageHandler.getImplementation();
            impl.persistModel(modelId, userId);
            impl.persistProperty(modelId, userId);
        }
    }

    @Override
    protected void writeProperties(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, JSONObject trainingResult) throws MLException {
        JSONObject property = Property.generateProperty(trainerParams, algorithmParams, trainingResult);
        String propertyPath = MLFiles.getPropertyPath(trainerParams.getModelKey().getModelId());

        // The old property file is deleted first, so retraining under the same model id replaces
        // its content instead of keeping stale values.
        FileUtils.deleteFile(propertyPath);
        FileUtils.writeStringAsFile(property.toString(), propertyPath);
    }
}
