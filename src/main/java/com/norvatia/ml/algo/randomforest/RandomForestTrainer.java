/*
 * Trains a random forest and saves it. createModel picks classification for ORDINAL targets and
 * regression otherwise, builds the forest and serializes it with Kryo under the model id. train
 * times that step and records the time. It then writes the model's property file and, for STRATUS
 * storage, zips and persists the model folder. The JSON result is returned with the model id
 * added.
 */
package com.norvatia.ml.algo.randomforest;

import com.norvatia.ml.algo.decisiontree.DecisionTreeBuilder;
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

import org.json.JSONObject;

public class RandomForestTrainer extends Trainer {

	/** 
	 * create Model Invokes either randomforestclassification or regression based on target type
	 */
	@Override
	protected JSONObject createModel(TrainerParameters trainerParameters,
			AlgorithmParameters algorithmParameters) throws MLException {
		String modelId = trainerParameters.getModelKey().getModelId();
		RandomForestParameters randomForestParameters = (RandomForestParameters) algorithmParameters;
		LabelledData data = (LabelledData) trainerParameters.getData();
		// Any target type other than ORDINAL trains a regression forest, matching the branch
		// RandomForestQuery chooses when reading it back.
		if (randomForestParameters.getTargetType().equals(DecisionTreeBuilder.TargetType.ORDINAL)) {
			RandomForest rfClassifier = new RandomForestClassification();
			rfClassifier.randomForestBuilder(data, randomForestParameters);
			KryoWrapper.objectToFile(MLFiles.getRandomForestModelPath(modelId), rfClassifier);
			return new JSONObject().put("message", "Classification Model Created !");
		} else {
			RandomForest rfRegressor = new RandomForestRegression();
			// For regression, randomForestBuilder fills and returns this same object, so ignoring
			// its return value loses nothing.
			rfRegressor.randomForestBuilder(data, randomForestParameters);
			// The forest is written to the path that RandomForestQuery reads with
			// KryoWrapper.fileToObject.
			KryoWrapper.objectToFile(MLFiles.getRandomForestModelPath(modelId), rfRegressor);
			return new JSONObject().put("message ", "Regression Model Created !");
		}
	}

	@Override
	public JSONObject train(TrainerParameters trainerParameters, AlgorithmParameters algorithmParams,
			Storage storage) throws MLException {
		// Wall-clock milliseconds cover only building and saving the model, not property writing
		// or persistence.
		long startingTime = System.currentTimeMillis();
		JSONObject trainingResult = createModel(trainerParameters, algorithmParams);
		long trainingTime = (System.currentTimeMillis() - startingTime);

		// trainingTime is added before writeProperties, so the property built from trainingResult
		// includes it; modelId is added only afterwards and is absent when the properties are
		// generated.
		trainingResult.put("trainingTime", trainingTime);

		writeProperties(trainerParameters, algorithmParams, trainingResult);

		// Runs after the property file is written, since postTrainProcess persists the property
		// along with the model.
		postTrainProcess(trainerParameters.getModelKey(), storage);
		return trainingResult.put("modelId", trainerParameters.getModelKey().getModelId());
	}

	/**
	 * Post Training Tasks: for STRATUS storage, zip the model folder and persist the model and
	 * its property through the file storage handler
	 */
	protected void postTrainProcess(ModelKey modelKey, Storage storage) throws MLException {

		// For any other storage value, nothing further is done after training.
		if (storage.equals(Storage.STRATUS)) {

			String modelId = modelKey.getModelId();
			String userId = modelKey.getZUID();

			String modelDir = MLFiles.getModelModelFolderPath(modelId);
			// The zip is written as the folder path plus .zip, next to the folder.
			FileUtils.zipFolder(modelDir, modelDir + ".zip");

			FileStorageHandler impl = FileStorageHandler.getImplementation();
			impl.persistModel(modelId, userId);
			impl.persistProperty(modelId, userId);
		}
	}

	@Override
	protected void writeProperties(TrainerParameters trainerParams, AlgorithmParameters algorithmParams,
			JSONObject trainingResult) throws MLException {
		JSONObject property = Property.generateProperty(trainerParams, algorithmParams, trainingResult);

		String propertyPath = MLFiles.getPropertyPath(trainerParams.getModelKey().getModelId());
		// Deleting first means a retrain with the same model id replaces the earlier property
		// file.
		FileUtils.deleteFile(propertyPath);
		FileUtils.writeStringAsFile(property.toString(), propertyPath);
	}

}
