/*
 * Trains an RPCA model by detecting outliers across the whole series, replacing them, and trimming
 * the result to the window. The smoothed series is stored either in a Redis list with a seven-day
 * expiry or in a local data file with properties, which are archived and persisted for STRATUS.
 * update reuses RPCAQuery.queryModel, so whether an update changes the stored model depends on the
 * retain setting. delete removes the Redis key, or the local folder and the remote copies.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import redis.clients.jedis.JedisCluster;

public final class RPCATrainer extends Trainer {

	private static final Logger LOGGER = Logger.getLogger(RPCATrainer.class.getName());
	
	public static final String IDENTIFIER = "rpca";

	@Override
	public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage) throws MLException {

		// startingTime is used only for the trainingTime value written in the file branch.
		long startingTime = System.currentTimeMillis();
		
		RPCAParameters parameters = (RPCAParameters) algorithmParams;
		List<Double>trainingPoints = Utils.asDoubleList(((TimeSeriesData) trainerParams.getData()).getList());
		
		int trainingPointsCount = trainingPoints.size();
		
		// An empty series is rejected before any detection, timing or storage work.
		if(trainingPointsCount == 0)
			throw new MLException(StatusCode.BAD_REQUEST, "No data points given.", null);
		
		ModelKey modelKey = trainerParams.getModelKey();
		String modelId = modelKey.getModelId();
		
		LOGGER.log(Level.INFO, "RPCA {0}: [dataPoints: {1}; doADFT: {2}; window: {3}]", new Object[]{modelId, trainingPointsCount, parameters.doADFT(), parameters.getWindow()});
		
		long coreProcessTime = System.currentTimeMillis();
		
		OutlierDetector detector = new OutlierDetector();
		
		// Runs detection over the entire training series, passing the double list directly rather
		// than a TimeSeriesData as queryModel does.
		QueryResult outliersDetected = detector.detectOutlier(
				trainingPoints,
				parameters.doADFT(),
				parameters.isForceDiff(),
				false, false, false, false, 
				0, 
				trainingPointsCount, 
				parameters.getRecentPoints(), parameters.getLeastSeason(), parameters.getThreshold(), parameters.getFilterAnomaliesBelow(), 
				parameters.getFilterLowerAnomaliesBelow(), parameters.getFilterUpperAnomaliesBelow()
		);
		
		coreProcessTime = System.currentTimeMillis() - coreProcessTime;
		
		long windowingTime = System.currentTimeMillis();
		
		// Passes the full point count where queryModel passes only the query size, so replacement
		// covers the whole series.
		List<String> anomaliesReplaced = detector.replaceAnomalies(trainingPoints, outliersDetected, trainingPointsCount);
		
		// The returned pop count is ignored; what is stored next is anomaliesReplaced after
		// windowing.
		OutlierDetector.windowProcess(anomaliesReplaced, parameters.getWindow());
		
		windowingTime = System.currentTimeMillis() - windowingTime;
		
		// In the Redis branch the result holds only modelId; trainingTime is added only when
		// writing files.
		JSONObject trainingResult = new JSONObject().put("modelId", modelId);
		
		long pushTime = System.currentTimeMillis();
		
		if(storage.equals(Storage.REDIS)){
			String redisKey = modelKey.generateRedisKey();
			JedisCluster redisCluster = Redis.getCluster();
			
			// push the smoothen data
			redisCluster.rpush(redisKey, Utils.listToArray(anomaliesReplaced));
			// Expiry of 604800 seconds (seven days), the same value queryModel uses when it
			// rewrites the key.
			redisCluster.expire(redisKey, 604800);
			
		} else {
			
			// The data file is written before properties, so postTrainProcess can archive a
			// complete folder for STRATUS.
			FileUtils.writeListAsFile(anomaliesReplaced, MLFiles.getModelDataFilePath(modelId));
			
			try {
				trainingResult.put("trainingTime", System.currentTimeMillis() - startingTime);
				writeProperties(trainerParams, algorithmParams, trainingResult);
				postTrainProcess(trainerParams.getModelKey(), storage);
			} catch (JSONException jsonException) {
				// JSON failures while building the result or properties surface as
				// INTERNAL_SERVER_ERROR, with the original exception kept as the cause.
				throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, jsonException.getLocalizedMessage(), jsonException);
			}
		}
		
		pushTime = System.currentTimeMillis() - pushTime;
		
		LOGGER.log(Level.INFO, "RPCA {0}: [coreProcessTime: {1} ms; windowing: {2} ms; pushTime: {3} ms]", new Object[]{modelId, coreProcessTime, windowingTime, pushTime});
		
		return trainingResult;
	}
	
	/**
	 * For STRATUS the model is fetched and unzipped, and the algorithm is checked before querying;
	 * other storages query directly. The query result is discarded, and the stored model changes
	 * only when retain() is set.
	 */
	public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams, UpdateType updateType, Storage storage) throws MLException {
		RPCAQuery query = new RPCAQuery();
		if (storage == Storage.STRATUS) {
			query.fetchModel(updateParams.getModelKey(), storage);
			checkAlgorithmMisMatch(updateParams.getModelKey());
			query.queryModel(new QueryParameters(updateParams.getModelKey(), updateParams.getData()), algorithmParams, storage);
		} else
			query.queryModel(new QueryParameters(updateParams.getModelKey(), updateParams.getData()), algorithmParams, storage);
		return new JSONObject().put("message", "Model updated");
	}
	
	protected JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters) {
		return new JSONObject();
	}

	/**
	 * Zips the data folder, then persists both the data and the properties; for other storages
	 * this does nothing.
	 */
	protected void postTrainProcess(ModelKey modelKey, Storage storage) throws MLException {
		if (storage.equals(Storage.STRATUS)) {
			String modelId = modelKey.getModelId();
			String userId = modelKey.getZUID();
			String dataDir = MLFiles.getModelDataFolderPath(modelId);
			
			FileUtils.zipFolder(dataDir, dataDir + ".zip");
			
			FileStorageHandler impl = FileStorageHandler.getImplementation();
			impl.persistData(modelId, userId);
			impl.persistProperty(modelId, userId);
		}
	}

	/**
	 * Update post-processing is the same as training post-processing, and only for STRATUS.
	 */
	protected void postUpdateProcess(ModelKey modelKey, UpdateType updateType, Storage storage) throws MLException {
		if (storage.equals(Storage.STRATUS))
			postTrainProcess(modelKey, storage);
	}

	@Override
	public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
		// For Redis, deleting the key is all that is needed; no local files are touched.
		if (storage.equals(Storage.REDIS)) {
			Redis.getCluster().del(modelKey.generateRedisKey());
			return new JSONObject().put("message", "Model deleted");
		}
		
		String modelId = modelKey.getModelId();
		String zuid = modelKey.getZUID();

		// The local model folder is removed first, then the remote data and property copies.
		FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelId));
		FileStorageHandler.getImplementation().deleteData(modelId, zuid);
		FileStorageHandler.getImplementation().deleteProperty(modelId, zuid);
		
		return new JSONObject().put("message", "Model deleted");
	}

	/**
	 * Reads the whole Redis list, with a key built from algorithm "ad" and the given ids, whatever
	 * storage the model used.
	 */
	public static List<String> getData(String modelId, String zuid) throws MLException {
		ModelKey modelKey = new ModelKey(Algorithm.getAlgorithm("ad"), zuid, modelId);
		return Redis.getCluster().lrange(modelKey.generateRedisKey(), 0, -1);
	}
}
