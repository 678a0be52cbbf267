/*
 * Answers an anomaly query against a stored series. It loads the stored points from a Redis list
 * or a local data file, appends the incoming points, and runs OutlierDetector over the combined
 * list. When the parameters ask to retain, it can replace flagged anomalies, then trims the list
 * to the window and writes it back. fetchModel has to run first for STRATUS models so the local
 * data file exists before getTrainingData reads it. pushToRedis chooses between appending and
 * rewriting, based on the season key and how many points windowing removed.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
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

import redis.clients.jedis.JedisCluster;

public final class RPCAQuery extends Query {
	
	private static final Logger LOGGER = Logger.getLogger(RPCAQuery.class.getName());
	
	/**
	 * queryData is changed in place: its list becomes the stored points followed by the query
	 * points, and both sizes are recorded. For example, 100 stored points and 5 new ones give a
	 * list of 105, with trainListSize 100 and queryListSize 5.
	 */
	protected QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
		
		RPCAParameters rpcaParameters = (RPCAParameters) algorithmParameters;
		
		ModelKey modelKey = queryParameters.getModelKey();
		String modelId = modelKey.getModelId();
		
		int seasonKey = rpcaParameters.getSeasonKey();
		
		TimeSeriesData queryData = (TimeSeriesData) queryParameters.getData();
		
		long fetchTime = System.currentTimeMillis();
		long coreProcessTime = 0L;
		long pushTime = 0L;
		long windowing = 0L;
		
		List<String> dataList = getTrainingData(modelKey, storage, seasonKey);
		
		List<String> queryList = queryData.getList();
		
		fetchTime = System.currentTimeMillis() - fetchTime;
		
		int trainListSize = dataList.size();
		int queryListSize = queryList.size();
		
		queryData.setTrainListSize(trainListSize);
		queryData.setQueryListSize(queryListSize);
		
		// dataList is the list returned by storage and is extended in place, so later smoothing
		// and windowing act on stored plus new points together.
		dataList.addAll(queryList);
		queryData.setList(dataList);
		
		LOGGER.log(Level.INFO, "RPCA {0}: [trainDataPoints: {1}; queryDataPoints: {2}; doADFT: {3}; window: {4}]", new Object[] {modelId, trainListSize, queryListSize, rpcaParameters.doADFT(), rpcaParameters.getWindow()});
		
		coreProcessTime = System.currentTimeMillis();
		
		OutlierDetector detector = new OutlierDetector();
		
		QueryResult queryResult = detector.detectOutlier(queryData, rpcaParameters, trainListSize, queryListSize);
		
		coreProcessTime = System.currentTimeMillis() - coreProcessTime;
	
		if(rpcaParameters.retain()){
			
			windowing = System.currentTimeMillis();
			
			// Smoothing converts the values to doubles and replaces dataList with the list
			// replaceAnomalies returns, so the stored history holds replaced values instead of the
			// flagged ones.
			if(rpcaParameters.smoothen()){
				dataList = detector.replaceAnomalies(Utils.asDoubleList(dataList), queryResult, queryListSize);
			}
			
			int popWindow = OutlierDetector.windowProcess(dataList, rpcaParameters.getWindow());
			
			// The size is read after windowing, so the slice below takes the newest queryListSize
			// entries of the windowed list. For a windowed list of 100 with 5 query points, that
			// is subList(95, 100).
			int pushDimension = dataList.size();
			
			windowing = System.currentTimeMillis() - windowing;
			
			pushTime = System.currentTimeMillis();
			
			if (storage.equals(Storage.REDIS)) {
				pushToRedis(modelKey, dataList.subList(pushDimension - queryListSize, pushDimension), dataList, popWindow, seasonKey);
			} else {

				String userId = queryParameters.getModelKey().getZUID();
				String dataFile = MLFiles.getModelDataFilePath(modelId);
				String dataDir = MLFiles.getModelDataFolderPath(modelId);
			
				// For files, the whole list is rewritten, the data folder is zipped beside itself,
				// and the storage handler persists the result.
				FileUtils.deleteFile(dataFile);		
				
				FileUtils.writeListAsFile(dataList, dataFile);
				
				FileUtils.zipFolder(dataDir, dataDir + ".zip");
				
				FileStorageHandler impl = FileStorageHandler.getImplementation();
				impl.persistData(modelId, userId);
			}
			
			pushTime = System.currentTimeMillis() - pushTime;
		}
		
		LOGGER.log(Level.INFO, "RPCA {0}: [fetchTime: {1} ms; coreProcessTime: {2} ms; windowing: {3} ms; pushTime: {4} ms]", new Object[]{modelId, fetchTime, coreProcessTime, windowing, pushTime});
		
		return queryResult;
	}
	
	@Override
	protected void fetchModel(ModelKey modelKey, Storage storage) throws MLException {
		// Only STRATUS pulls remote copies; other storages read their data directly.
		if (storage.equals(Storage.STRATUS)) {
			
			String modelId = modelKey.getModelId();
			String userId = modelKey.getZUID();
			String modelDirectory = MLFiles.getModelDataFolderPath(modelId);
			
			FileStorageHandler impl = FileStorageHandler.getImplementation();
			impl.fetchData(modelId, userId);
			impl.fetchProperty(modelId, userId);
			
			// Unpacks the archive that zipFolder produced before the data was persisted, restoring
			// the data file that getTrainingData reads.
			FileUtils.unzipFolder(modelDirectory + ".zip", modelDirectory);
		}
	}

	@Override
	protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {
		
	}

	protected List<String> getTrainingData(ModelKey modelKey, Storage storage, int seasonKey) throws MLException {
		if (storage.equals(Storage.REDIS)) {
			
			// The range 0 to -1 returns the whole Redis list, oldest first.
			List<String> dataFromRedis = Redis.getCluster().lrange(modelKey.generateRedisKey(), 0, -1);
			
			if (dataFromRedis.isEmpty()) {
				throw new MLException(StatusCode.MODEL_NOT_FOUND, "Model not available in redis !", null);
			}
			
			return dataFromRedis;
		}
		
		// Any storage other than REDIS reads the local data file, so a STRATUS query depends on
		// fetchModel having unpacked it.
		String filePath = MLFiles.getModelDataFilePath(modelKey.getModelId());
		return FileUtils.convertFileToList(filePath);
	}
	
	protected void pushToRedis(ModelKey modelKey, List<String> addToModel, List<String> updatedModel, int popWindow, int seasonKey) {
		String redisKey = modelKey.generateRedisKey();
		JedisCluster redisCluster = Redis.getCluster();
		
		// Seasonal models are always rewritten in full from updatedModel, whatever windowing
		// removed.
		if(seasonKey > 0){
			redisCluster.del(redisKey);
			redisCluster.rpush(redisKey, Utils.listToArray(updatedModel));
			// Each write path resets the key's expiry to 604800 seconds, which is seven days.
			redisCluster.expire(redisKey, 604800);
			
		} else if (popWindow == 0) {
			// With nothing removed by windowing, only the new points are appended.
			redisCluster.rpush(redisKey, Utils.listToArray(addToModel));
			redisCluster.expire(redisKey, 604800);
			
		} else if (popWindow == 1) {
			// When one point was removed, the oldest entry is dropped from the head before
			// appending. This keeps Redis in step with the trimmed list without rewriting it.
			redisCluster.lpop(redisKey);
			redisCluster.rpush(redisKey, Utils.listToArray(addToModel));
			redisCluster.expire(redisKey, 604800);
			
		} else {
			// For any other pop count, including negative ones, the key is deleted and rebuilt
			// from the full windowed list.
			redisCluster.del(redisKey);
			redisCluster.rpush(redisKey, Utils.listToArray(updatedModel));
			redisCluster.expire(redisKey, 604800);
		}
	}
}
