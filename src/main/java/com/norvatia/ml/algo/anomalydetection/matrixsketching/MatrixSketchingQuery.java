/*
 * Answers anomaly-detection queries against a stored matrix-sketch model, optionally updating that
 * model from the query. Both query paths follow the same steps: load a SketchMatrix; settle its
 * attribute order and feature-space drift; turn the query into a features-by-points matrix; check
 * its width against the sketch; refresh PCMCI causal links when due; run detect. When
 * updateOnQuery is set, the updated sketch is written back, and for non-STATIC granularities the
 * query's normal points are also folded into the other granularity models. query uses local model
 * files only and returns the MatrixSketching; queryModel picks Redis or Stratus files, keeps pull
 * and push statistics, and returns a QueryResult.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.GranularityHandler.GranularityTracker;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.Granularity;
import com.norvatia.ml.algo.causalinference.pcmci.PCMCI;
import com.norvatia.ml.algo.causalinference.pcmci.PCMCI.CondTest;
import com.norvatia.ml.algo.causalinference.pcmci.SignificantLinks;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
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
import com.norvatia.ml.wrapper.util.KryoWrapper;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * fetchModel only delegates to the parent for STRATUS, and checkAlgorithmMisMatch is empty, so no
 * algorithm check runs before a query.
 */
public class MatrixSketchingQuery extends Query {

	private static final Logger LOGGER = Logger.getLogger(MatrixSketchingQuery.class.getName());

	/**
	 * Core method for common querying logic.
	 * 
	 * @param queryParameters
	 * @param algorithmParameters
	 * @return MatrixSketching model with normal, anomaly, and explanations
	 *         updated.
	 * @throws MLException
	 */
	public MatrixSketching query(QueryParameters queryParameters, AlgorithmParameters algorithmParameters)
			throws MLException {

		// algorithmParameters must really be MatrixSketchingParameters, otherwise this cast throws
		// ClassCastException.
		MatrixSketchingParameters parameters = (MatrixSketchingParameters) algorithmParameters;
		ModelKey modelKey = queryParameters.getModelKey();
		String modelId = modelKey.getModelId();
		Granularity currentGranularity = parameters.getCurrentGranularity();
		// A STATIC model is stored under the bare modelId, and any other granularity under
		// modelId, a dash and the enum name; for example, model m1 with granularity X is read from
		// the path for m1-X.
		String sketchModel = currentGranularity.equals(Granularity.STATIC) ? modelId : modelId + "-"+currentGranularity.name();
		SketchMatrix sketch = (SketchMatrix) KryoWrapper.fileToObject(MLFiles.getMatrixSketchingModelPath(sketchModel),
				SketchMatrix.class);

		TimeSeriesData queryData = (TimeSeriesData) queryParameters.getData();
		JSONArray attributeOrder = sketch.getAttributeOrder();

		// Only JSON queries need an attribute order. The order stored in the sketch wins, and the
		// request's order is used only when the sketch has none; it is then saved into the sketch
		// so later writes keep it.
		if (queryData.isQueryJSON()) {
			if (attributeOrder == null || attributeOrder.isEmpty()) {
				if (parameters.getAttributeOrder().isEmpty()) {
					throw new MLException(StatusCode.BAD_REQUEST, "Set attributeOrder ! ", null);
				} else {
					attributeOrder = parameters.getAttributeOrder();
					sketch.setAttributeOrder(attributeOrder);
				}
			}
		}

		boolean isDriftInFeatureSpace = parameters.isDriftInFeatureSpace();
		if (isDriftInFeatureSpace) {
			JSONObject queryJSON = queryData.getQueryJSON();
			// The size limit is checked before adaptation, so an oversized query fails without
			// changing the loaded sketch.
			if (queryJSON.length() > MatrixSketchingParameters.MAX_FEATURE_SPACE) {
				throw new MLException(StatusCode.BAD_REQUEST, "Currently supports only 180 features !", null);
			}
			// The new object is not kept; only its effect on sketch matters. That is why the
			// attribute order is read again from the sketch on the next line.
			new DynamicFeatureSpaceAdaptation(sketch, queryData.getQueryJSON());
			attributeOrder = sketch.getAttributeOrder();
		}

		MatrixSketching matrixSketching = new MatrixSketching();
		matrixSketching.setSketch(sketch);
		// Runs before the pending additions and deletions are read below, so getMatrix sees
		// whatever this call recorded in the sketch.
		matrixSketching.triggerIncrementalFeatureSpaceSketchUpdate(queryData.getQueryJSON());

		HashMap<String, ArrayList<Double>> pendingAdditions = sketch.getPendingAdditions();
		// Rows of the result are features and columns are query points, which is why the row count
		// is compared with the feature count and normal points are later copied column by column.
		RealMatrix transposedQueryData = StreamingAnomalyDetector.getMatrix(queryData, attributeOrder,
				sketch.getPendingDeletions(), pendingAdditions, sketch.getScalingRanges(), isDriftInFeatureSpace);
		int queryFeatureSpace = transposedQueryData.getRowDimension();

		int trainFeatureSpace = sketch.getNoOfFeatures();
		// For example, a query that yields 5 feature rows against a sketch trained on 4 fails with
		// "Q5!=S4".
		if (queryFeatureSpace != trainFeatureSpace) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"Dimension mismatch in query feature space Q" + queryFeatureSpace + "!=S" + trainFeatureSpace, null);
		}

		// A null value means this sketch has never recorded a split setting. The first query
		// stores the request's value and resets the drift window to the default; after that the
		// stored value is used and the request's value is ignored.
		Boolean customSplit = sketch.getCustomSplit();
		if (customSplit == null) {
			customSplit = parameters.isCustomSplit();
			sketch.setCustomSplit(customSplit);
			sketch.getConceptDriftTracker().updateCDIdentificationWindow(MatrixSketchingParameters.CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT);
		}		

		if (parameters.restartConceptDriftTracking()) {
			sketch.getConceptDriftTracker().restartConceptDriftTracking();
		}

		// Stays null unless the request supplies past-week data, and detect receives it as it is.
		RealMatrix pastWeek = null;
		if (Utils.hasValue(parameters.getPastWeek())) {
			pastWeek = MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(parameters.getPastWeek()));
		}
		
		// STATIC models take the request's time zone; granularity models keep the time zone stored
		// in their sketch.
		String timeZoneId = currentGranularity.equals(Granularity.STATIC)?parameters.getTimeZoneId():sketch.getTimeZoneId();
		// Used only for granularity tracking after detection. detect gets its own instance built
		// from time 0 and the request's time zone.
		Calendar timeInstance = StreamingAnomalyDetector.getCurrentTimeInstance(parameters.getTimestamp(), timeZoneId);
		long startTime = System.currentTimeMillis();
		long coreProcessTime = 0;

		// Causal explanation can only be switched on here, never off.
		if ((sketch.getCausalExplain() == null || !sketch.getCausalExplain()) && parameters.isCausalExplain()) {
			sketch.setCausalExplain(true);
		}

		if(parameters.updateOnQuery()){
			// PCMCI stores the value 7 in the last-updated weekday and sets the weekly flag. Any
			// other stored weekday clears the flag, which matters for the recompute test below.
			if (parameters.isCausalExplain() && 7 != sketch.getLastUpdatedWeekDay()) {
				sketch.setWeeklyUpdate(false);
			}
			
			// Links are recomputed only for STATIC models with more lookup columns than the
			// request's minimum. They are recomputed when there are none yet, when the stored
			// weekday is 7 but the weekly flag is off, or when the feature space drifted.
			if (parameters.isCausalExplain()
					&& currentGranularity.equals(Granularity.STATIC)
					&& sketch.getGranularitySpecificLookUp().getColumnDimension() > parameters.getMinDataPointsForPCMCI()
					&& (sketch.getCausalLinks() == null || (sketch.getLastUpdatedWeekDay() == 7 && !sketch.getWeeklyUpdate())
					|| isDriftInFeatureSpace)) {
				
				// After the transpose, each row is one lookup column (a data point) and each
				// column is a feature. The copy keeps the last 12 rows; with 20 columns, these are
				// rows 8 through 19.
				double[][] pcmciData = sketch.getGranularitySpecificLookUp().transpose().getData();
				int pcmciDataDimension = pcmciData.length;
				double[][] pcmciDataMatrix = Arrays.copyOfRange(pcmciData, pcmciDataDimension - 12, pcmciDataDimension);
				PCMCI pcmci = new PCMCI(pcmciDataMatrix, CondTest.PAR_CORR, null);
				// The resulting map replaces any earlier causal links. The weekday and weekly flag
				// are then set so that later queries skip recomputing until the flag is cleared
				// again.
				HashMap<String, List<SignificantLinks>> results = pcmci.runPCMCI(MatrixSketchingParameters.PCMCI_MIN_LAG, parameters.getLag(),
						MatrixSketchingParameters.PCMCI_MAX_CONDITIONS_PX, MatrixSketchingParameters.PCMCI_MAX_CONDITIONS_PY,
						MatrixSketchingParameters.PCMCI_MAX_CONDITION_DIMENSION, MatrixSketchingParameters.PCMCI_MAX_COMBINATIONS,
						null, MatrixSketchingParameters.PCMCI_ALPHA, null, parameters.getCausalThreshold());
				sketch.setCausalLinks(results);
				sketch.setLastUpdatedWeekDay(7);
				sketch.setWeeklyUpdate(true);
			}
		}
		
		// Fills the normal indices, anomaly indices and explanations held by matrixSketching.
		// Those indices are what the update code below and QueryResult read.
		matrixSketching.detect(transposedQueryData, parameters.isCausalExplain(), false, false, parameters.isCount(),
				parameters.isPercentage(), parameters.reportAsInteger(), parameters.isSuppressNegatives(),
				parameters.updateOnQuery(), MatrixSketchingParameters.RPCA_LEAST_SEASON, parameters.getCriterionValue(), parameters.getCausalThreshold(),
				parameters.getCriterion(), pastWeek, StreamingAnomalyDetector.getCurrentTimeInstance(0, parameters.getTimeZoneId()), currentGranularity,
				attributeOrder, parameters.getRpcaThreshold(), parameters.getRpcaFilterAnomaliesBelow(),
				parameters.getRpcaFilterUpperAnomaliesBelow(), parameters.getRpcaFilterLowerAnomaliesBelow());

		// The measured time covers any PCMCI run plus detection, but not model loading or saving.
		coreProcessTime = System.currentTimeMillis() - startTime;
		if (parameters.updateOnQuery()) {
			// A STATIC model is written back whole under the bare modelId. Non-STATIC models are
			// updated only when detection found at least one normal point.
			if (currentGranularity.equals(Granularity.STATIC)) {

				KryoWrapper.objectToFile(MLFiles.getMatrixSketchingModelPath(modelKey.getModelId()),
						matrixSketching.getSketch());
			}
			else if(!matrixSketching.getNormalIndices().isEmpty()) {
				
				// Copies the normal columns in index order. For example, normal indices [0, 3] put
				// query column 0 into column 0 and query column 3 into column 1.
				List<Integer> normalIndices = matrixSketching.getNormalIndices();
				int normalPoints = normalIndices.size();
				RealMatrix normalMatrix = MatrixUtils.createRealMatrix(queryFeatureSpace, normalPoints);
				
				for (int eachColumn = 0; eachColumn < normalPoints; eachColumn++) {
					normalMatrix.setColumnVector(eachColumn,
							transposedQueryData.getColumnVector(normalIndices.get(eachColumn)));
				}
				
				GranularityHandler currentGranularityHandler = sketch.getGranularityHandler();
				// Returns the granularities whose update matrices are ready to be added, based on
				// the time instance and the normal points just given.
				HashSet<Granularity> updatesTracked = currentGranularityHandler.trackForUpdates(timeInstance,
						normalMatrix,parameters.isQuerySyncWithGranularity());
				HashMap<Granularity, GranularityTracker> tracker = currentGranularityHandler.getTracker();
				
				// The current granularity's update goes into the sketch already in memory. It is
				// then removed from the set so the loop below does not load and update it a second
				// time.
				if(updatesTracked.contains(currentGranularity)) {
					matrixSketching.addToSketch(currentGranularityHandler.getGranularityTracker(currentGranularity).getUpdateMatrix());
					updatesTracked.remove(currentGranularity);
				}
				KryoWrapper.objectToFile(MLFiles.getMatrixSketchingModelPath(modelKey.getModelId() +"-"+ currentGranularity.name()),
						matrixSketching.getSketch());
				
				SketchMatrix updateModel = null;
				// Each other ready granularity is loaded from its own file, receives its update
				// matrix, gets the shared tracker map, and is saved. matrixSketching is pointed at
				// each model in turn, so afterwards it holds the last one written.
				for(Granularity eachGranularity:updatesTracked) {
					updateModel = (SketchMatrix) KryoWrapper.fileToObject(MLFiles.getMatrixSketchingModelPath(modelId +"-"+ eachGranularity.name()),
							SketchMatrix.class);
					matrixSketching.setSketch(updateModel);
					matrixSketching.addToSketch(currentGranularityHandler.getGranularityTracker(eachGranularity).getUpdateMatrix());
					// Passes the current handler's tracker map, so every updated model carries the
					// same tracking state.
					updateModel.setGranularityHandler(eachGranularity, tracker);
					KryoWrapper.objectToFile(MLFiles.getMatrixSketchingModelPath(modelKey.getModelId() +"-"+ eachGranularity.name()),
							updateModel);
					
				}
			}
		}

		LOGGER.log(Level.INFO, "MX {0}: [features: {1}; coreProcessTime: {2} ms]",
				new Object[] { modelId, trainFeatureSpace, coreProcessTime });
		return matrixSketching;
	}

	protected QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters,
			Storage storage) throws MLException {

		MatrixSketchingParameters parameters = (MatrixSketchingParameters) algorithmParameters;

		ModelKey modelKey = queryParameters.getModelKey();
		String modelId = modelKey.getModelId();
		Granularity currentGranularity = parameters.getCurrentGranularity();
		
		long[] dataPullStats = { 0, 0 }, dataPushStats = { 0, 0 };
		// Redis reads the key for the current granularity; the Stratus path always reads the file
		// for the bare modelId.
		SketchMatrix sketch = storage.equals(Storage.REDIS)
				? pullFromRedis(modelKey, currentGranularity, dataPullStats) : pullFromStratus(modelId);

		TimeSeriesData queryData = (TimeSeriesData) queryParameters.getData();
		// From here to detect, the steps match query: choose the attribute order, adapt to drift,
		// build and check the matrix, set up split and drift tracking, and refresh causal links.
		JSONArray attributeOrder = sketch.getAttributeOrder();

		if (queryData.isQueryJSON()) {

			if (attributeOrder == null || attributeOrder.isEmpty()) {
				if (parameters.getAttributeOrder().isEmpty()) {
					throw new MLException(StatusCode.BAD_REQUEST, "Set attributeOrder ! ", null);
				} else {
					attributeOrder = parameters.getAttributeOrder();
					sketch.setAttributeOrder(attributeOrder);
				}
			}
		}

		boolean isDriftInFeatureSpace = parameters.isDriftInFeatureSpace();
		if (isDriftInFeatureSpace) {
			JSONObject queryJSON = queryData.getQueryJSON();
			if (queryJSON.length() > MatrixSketchingParameters.MAX_FEATURE_SPACE) {
				throw new MLException(StatusCode.BAD_REQUEST, "Currently supports only 180 features !", null);
			}
			new DynamicFeatureSpaceAdaptation(sketch, queryData.getQueryJSON());
			attributeOrder = sketch.getAttributeOrder();
		}

		MatrixSketching matrixSketching = new MatrixSketching();
		matrixSketching.setSketch(sketch);
		matrixSketching.triggerIncrementalFeatureSpaceSketchUpdate(queryData.getQueryJSON());

		HashMap<String, ArrayList<Double>> pendingAdditions = sketch.getPendingAdditions();
		RealMatrix transposedQueryData = StreamingAnomalyDetector.getMatrix(queryData, attributeOrder,
				sketch.getPendingDeletions(), pendingAdditions, sketch.getScalingRanges(), isDriftInFeatureSpace);
		int queryFeatureSpace = transposedQueryData.getRowDimension();

		int trainFeatureSpace = sketch.getNoOfFeatures();
		if (queryFeatureSpace != trainFeatureSpace) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"Dimension mismatch in query feature space Q" + queryFeatureSpace + "!=S" + trainFeatureSpace, null);
		}

		Boolean customSplit = sketch.getCustomSplit();
		if (customSplit == null) {
			customSplit = parameters.isCustomSplit();
			sketch.setCustomSplit(customSplit);
			sketch.getConceptDriftTracker().updateCDIdentificationWindow(MatrixSketchingParameters.CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT);
		}	

		if (parameters.restartConceptDriftTracking()) {
			sketch.getConceptDriftTracker().restartConceptDriftTracking();
		}

		RealMatrix pastWeek = null;
		if (Utils.hasValue(parameters.getPastWeek())) {
			pastWeek = MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(parameters.getPastWeek()));
		}

		String timeZoneId = currentGranularity.equals(Granularity.STATIC)?parameters.getTimeZoneId():sketch.getTimeZoneId();
		Calendar timeInstance = StreamingAnomalyDetector.getCurrentTimeInstance(parameters.getTimestamp(), timeZoneId);
		long startTime = System.currentTimeMillis();
		long coreProcessTime = 0;

		if ((sketch.getCausalExplain() == null || !sketch.getCausalExplain()) && parameters.isCausalExplain()) {
			sketch.setCausalExplain(true);
		}

		if(parameters.updateOnQuery()){
			if (parameters.isCausalExplain() && 7 != sketch.getLastUpdatedWeekDay()) {
				sketch.setWeeklyUpdate(false);
			}
			
			if (parameters.isCausalExplain()
					&& currentGranularity.equals(Granularity.STATIC)
					&& sketch.getGranularitySpecificLookUp().getColumnDimension() > parameters.getMinDataPointsForPCMCI()
					&& (sketch.getCausalLinks() == null || (sketch.getLastUpdatedWeekDay() == 7 && !sketch.getWeeklyUpdate())
					|| isDriftInFeatureSpace)) {
				
				double[][] pcmciData = sketch.getGranularitySpecificLookUp().transpose().getData();
				int pcmciDataDimension = pcmciData.length;
				double[][] pcmciDataMatrix = Arrays.copyOfRange(pcmciData, pcmciDataDimension - 12, pcmciDataDimension);
				PCMCI pcmci = new PCMCI(pcmciDataMatrix, CondTest.PAR_CORR, null);
				HashMap<String, List<SignificantLinks>> results = pcmci.runPCMCI(MatrixSketchingParameters.PCMCI_MIN_LAG, parameters.getLag(),
						MatrixSketchingParameters.PCMCI_MAX_CONDITIONS_PX, MatrixSketchingParameters.PCMCI_MAX_CONDITIONS_PY,
						MatrixSketchingParameters.PCMCI_MAX_CONDITION_DIMENSION, MatrixSketchingParameters.PCMCI_MAX_COMBINATIONS,
						null, MatrixSketchingParameters.PCMCI_ALPHA, null, parameters.getCausalThreshold());
				sketch.setCausalLinks(results);
				sketch.setLastUpdatedWeekDay(7);
				sketch.setWeeklyUpdate(true);
			}
		}
		
		matrixSketching.detect(transposedQueryData, parameters.isCausalExplain(), false, false, parameters.isCount(),
				parameters.isPercentage(), parameters.reportAsInteger(), parameters.isSuppressNegatives(),
				parameters.updateOnQuery(), MatrixSketchingParameters.RPCA_LEAST_SEASON, parameters.getCriterionValue(), parameters.getCausalThreshold(),
				parameters.getCriterion(), pastWeek, StreamingAnomalyDetector.getCurrentTimeInstance(0, parameters.getTimeZoneId()), currentGranularity,
				attributeOrder, parameters.getRpcaThreshold(), parameters.getRpcaFilterAnomaliesBelow(),
				parameters.getRpcaFilterUpperAnomaliesBelow(), parameters.getRpcaFilterLowerAnomaliesBelow());

		coreProcessTime = System.currentTimeMillis() - startTime;
		if (parameters.updateOnQuery()) {
			// With Redis, the write-back follows the same granularity logic as query, but uses
			// Redis keys; any other storage writes the current sketch through pushToStratus.
			if (storage.equals(Storage.REDIS)) {
				if(currentGranularity.equals(Granularity.STATIC)) {
					pushToRedis(modelKey.generateRedisKey(), matrixSketching.getSketch(), dataPushStats);
				}
				else if(!matrixSketching.getNormalIndices().isEmpty()) {
					
					List<Integer> normalIndices = matrixSketching.getNormalIndices();
					int normalPoints = normalIndices.size();
					RealMatrix normalMatrix = MatrixUtils.createRealMatrix(queryFeatureSpace, normalPoints);
					
					for (int eachColumn = 0; eachColumn < normalPoints; eachColumn++) {
						normalMatrix.setColumnVector(eachColumn,
								transposedQueryData.getColumnVector(normalIndices.get(eachColumn)));
					}
					
					GranularityHandler currentGranularityHandler = sketch.getGranularityHandler();
					HashSet<Granularity> updatesTracked = currentGranularityHandler.trackForUpdates(timeInstance,
							normalMatrix,parameters.isQuerySyncWithGranularity());
					HashMap<Granularity, GranularityTracker> tracker = currentGranularityHandler.getTracker();
					
					if(updatesTracked.contains(currentGranularity)) {
						matrixSketching.addToSketch(currentGranularityHandler.getGranularityTracker(currentGranularity).getUpdateMatrix());
						updatesTracked.remove(currentGranularity);
					}	
					// A non-STATIC key is the model's key prefix followed by the granularity name,
					// the same form pullFromRedis builds.
					pushToRedis(modelKey.generateRedisKeyPrefix() + currentGranularity.name(), matrixSketching.getSketch(), dataPushStats);
					
					SketchMatrix updateModel = null;
					for(Granularity eachGranularity:updatesTracked) {
						// Pull statistics for these extra reads are added to the same array as the
						// first read, so the logged figures are totals.
						updateModel = pullFromRedis(modelKey, eachGranularity, dataPullStats);
						matrixSketching.setSketch(updateModel);
						matrixSketching.addToSketch(currentGranularityHandler.getGranularityTracker(eachGranularity).getUpdateMatrix());
						updateModel.setGranularityHandler(eachGranularity, tracker);
						pushToRedis(modelKey.generateRedisKeyPrefix() + eachGranularity.name(), updateModel, dataPushStats);
					}
				}
			} else
				pushToStratus(modelId, modelKey.getZUID(), matrixSketching.getSketch());
		}

		LOGGER.log(Level.INFO,
				"MX {0}: [features: {1}; modelFetch: {2} bytes, {3} ms; coreProcessTime: {4} ms; modelPush: {5} bytes, {6} ms]",
				new Object[] { modelId, trainFeatureSpace, dataPullStats[1], dataPullStats[0], coreProcessTime,
						dataPushStats[1], dataPushStats[0] });

		// The drift flag is read from the sketch loaded at the start. The indices and explanations
		// come from matrixSketching, which holds the last detect result.
		QueryResult queryResult = new QueryResult(sketch.getConceptDriftTracker().isDriftIdentified(),
				matrixSketching.getNormalIndices(), matrixSketching.getAnomalyIndices(),
				matrixSketching.getExplanation(), matrixSketching.getDeepExplanation());

		return queryResult.setAttributeOrder(attributeOrder);
	}

	private SketchMatrix pullFromRedis(ModelKey modelKey, Granularity granularity, long[] dataPullStats)
			throws MLException {
		// STATIC uses the model's full Redis key; other granularities use the prefix plus the enum
		// name.
		String redisKey = granularity.equals(Granularity.STATIC) ? modelKey.generateRedisKey():
			modelKey.generateRedisKeyPrefix() + granularity.name();
		long startTime = System.currentTimeMillis();
		// A missing key raises MODEL_NOT_FOUND before any statistics change, so failed reads are
		// never counted.
		byte[] modelFromRedis = Redis.getCluster().get(redisKey.getBytes());
		if (modelFromRedis == null)
			throw new MLException(StatusCode.MODEL_NOT_FOUND, "Model not available in redis !", null);
		// Index 0 collects milliseconds and index 1 collects bytes. Values are added, not set, so
		// one array can total several reads; the time covers only the Redis get, not
		// deserialization.
		dataPullStats[0] += System.currentTimeMillis() - startTime;
		dataPullStats[1] += modelFromRedis.length;
		return (SketchMatrix) KryoWrapper.bytesToObject(modelFromRedis, SketchMatrix.class);
	}

	private SketchMatrix pullFromStratus(String modelId) throws MLException {
		return (SketchMatrix) KryoWrapper.fileToObject(MLFiles.getMatrixSketchingModelPath(modelId),
				SketchMatrix.class);
	}

	private void pushToRedis(String redisKey, SketchMatrix model, long[] dataPushStats) throws MLException {
		// Serialization happens before the timer starts, so the recorded time is only the Redis
		// write.
		byte[] modelInBytes = KryoWrapper.objectToBytes(model);
		long startTime = System.currentTimeMillis();
		// expires after one week (in seconds)
		Redis.getCluster().setex(redisKey.getBytes(), 604800, modelInBytes);
		// Same layout as the pull statistics: milliseconds at index 0 and bytes at index 1, added
		// up across pushes.
		dataPushStats[0] += System.currentTimeMillis() - startTime;
		dataPushStats[1] += modelInBytes.length;
	}

	private void pushToStratus(String modelId, String zuId, SketchMatrix model) throws MLException {
		// The steps run in order: write the sketch file, zip the model folder so the archive holds
		// the new sketch, then hand the model to the storage handler under the given ids.
		String path = MLFiles.getMatrixSketchingModelPath(modelId);
		KryoWrapper.objectToFile(path, model);
		String modelDirectory = MLFiles.getModelFolderPath(modelId) + File.separator + "model";
		FileUtils.zipFolder(modelDirectory, modelDirectory + ".zip");
		FileStorageHandler impl = FileStorageHandler.getImplementation();
		impl.persistModel(modelId, zuId);
	}

	@Override
	protected void fetchModel(ModelKey modelKey, Storage storage) throws MLException {
		// Only STRATUS goes through the parent's fetch; Redis models are read directly in
		// queryModel.
		if (storage.equals(Storage.STRATUS)) {
			super.fetchModel(modelKey, storage);
		}
	}

	@Override
	protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {
	}

	public Map<String, List<Double>> getData(String modelId,String zuid) throws MLException {

		// Always reads the STATIC Redis model for this id, with the algorithm looked up by name.
		ModelKey modelKey = new ModelKey(Algorithm.getAlgorithm("matrixsketching"),zuid,modelId);
		SketchMatrix sketch =pullFromRedis(modelKey, Granularity.STATIC, new long[] { 0, 0 });
		RealMatrix matrix = sketch.getGranularitySpecificLookUp();
		return MatrixToMap(matrix,sketch.getAttributeOrder());
	}
	
	/**
	 * Turns each matrix row into a list keyed by the attribute name at the same index. For
	 * example, two rows with order ["a","b"] give {a: row 0, b: row 1}. If a name repeats, the
	 * later row overwrites the earlier one.
	 */
	public static Map<String, List<Double>> MatrixToMap(RealMatrix matrix,JSONArray attributeOrder) throws MLException{
		
		Map<String, List<Double>> currentLookUp = new HashMap<>();
		// An empty order is rejected before any row is read, so a call without names returns no
		// partial map.
		if (attributeOrder.isEmpty()) {
			throw new MLException(StatusCode.BAD_REQUEST, "attributeOrder is mandatory !", null);
		}

		for (int eachAttribute = 0; eachAttribute < matrix.getRowDimension(); eachAttribute++) {
			double[] eachVariable = matrix.getRow(eachAttribute);
			// Boxes each double into a new ArrayList, so the returned lists are separate from the
			// matrix.
			List<Double> doubleList = Arrays.stream(eachVariable)
				    .mapToObj(Double::valueOf)
				    .collect(Collectors.toCollection(ArrayList::new));
			currentLookUp.put(attributeOrder.getString(eachAttribute), doubleList);
		}
		return currentLookUp;
	}
}
