/*
 * Trains, updates and deletes matrix-sketch anomaly models, keeping each as a Kryo-serialized
 * SketchMatrix either in a local file or in a Redis cluster. Training checks the granularity set
 * and the data, builds a matrix from the string list and fits a MatrixSketching. It then saves one
 * model in the STATIC case, or otherwise one copy per granularity, each carrying its own
 * GranularityHandler over a shared tracker map. Updates load the stored sketch under the same key,
 * then either retrain on the new rows while keeping the old handler and time zone, or add the new
 * rows to the existing sketch, and write it back under that key. Deletion removes the base key or
 * every per-granularity key, depending on whether STATIC is in the granularity set.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.GranularityHandler.GranularityTracker;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.Granularity;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONObject;

import redis.clients.jedis.JedisCluster;

/**
 * Trainer for sketch models, with two forms of train, update and delete: one writes files by model
 * id, and one takes a Storage, handles Redis itself and passes other storage to the Trainer
 * superclass.
 */
public class MatrixSketchingTrainer extends Trainer {

    private static final Logger LOGGER = Logger.getLogger(MatrixSketchingTrainer.class.getName());
    public static final String IDENTIFIER = "mx";

    /**
     * Trains from the request data and writes the result to local model files; the reply holds
     * only the model id.
     */
    public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams) throws MLException {
        
        ModelKey modelKey = trainerParams.getModelKey();
        MatrixSketchingParameters matrixSketchingParameters = (MatrixSketchingParameters) algorithmParams;
        boolean customSplit = matrixSketchingParameters.isCustomSplit();
        
        StreamingAnomalyDetector.Granularity currentGranularity = matrixSketchingParameters.getCurrentGranularity();
        HashSet<StreamingAnomalyDetector.Granularity> granularities = matrixSketchingParameters.getGranularities();
        int granularitiesCount = granularities.size();
        
        // A one-element granularity set is valid only when the current granularity is STATIC; for
        // example, a set holding a single non-static granularity is rejected here.
        if(granularitiesCount==1&&!currentGranularity.equals(StreamingAnomalyDetector.Granularity.STATIC)) {
            throw new MLException(StatusCode.BAD_REQUEST, "Atleast 2 different granularities must be specified ! ", null);
        }
        
        // customSplit is accepted only with at most one granularity, and the combination with
        // several is refused before any training runs.
        if(granularitiesCount > 1 && customSplit) {
            throw new MLException(StatusCode.BAD_REQUEST, "customSplit is not applicable for multiple granularities ! ", null);
        }
               
        // The cast assumes the request data is a TimeSeriesData; a null list and a list shorter
        // than MIN_OBSERVATIONS are both rejected before any matrix is built.
        List<String> trainingList = ((TimeSeriesData) trainerParams.getData()).getList();
        if (trainingList == null) {
            throw new MLException(StatusCode.BAD_REQUEST, "Training data is required ! ", null);
        }

        if (trainingList.size()<MatrixSketchingParameters.MIN_OBSERVATIONS) {
            throw new MLException(StatusCode.BAD_REQUEST, "Atleast 7 training points are required ! ", null);
        }
        
        MatrixSketching matrixSketch = new MatrixSketching();
        // Built once because the same matrix feeds both training and, for non-static models, the
        // basic statistics handed to GranularityHandler.
        double[][] completeTrainingData = StreamingAnomalyDetector.getDataMatrix(trainingList);
        // Every tuning value here, from the sketching algorithm to the attribute order, comes from
        // the request; the retrain paths later take several of these from the stored sketch
        // instead.
        matrixSketch.train(completeTrainingData, matrixSketchingParameters.getSketchingAlgorithm(), matrixSketchingParameters.isDeepExplain(), matrixSketchingParameters.isCausalExplain(), customSplit, matrixSketchingParameters.preScale(), matrixSketchingParameters.getCDIdentificationWindow(), matrixSketchingParameters.getMinDataPointsForPCMCI(), matrixSketchingParameters.getLag(), matrixSketchingParameters.getConceptDriftTolerance(), currentGranularity, matrixSketchingParameters.getAttributeOrder());
        
        SketchMatrix model = matrixSketch.getSketch();
        // STATIC models are saved under the bare model id, which is the path the storage-less
        // update reads when the current granularity is STATIC.
        if(currentGranularity.equals(StreamingAnomalyDetector.Granularity.STATIC)) {
            KryoWrapper.objectToFile(MLFiles.getMatrixSketchingModelPath(modelKey.getModelId()), model);
        }
        else {
            String timeZoneId = matrixSketchingParameters.getTimeZoneId();
            model.setTimeZoneId(timeZoneId);
        
            Calendar timeInstance = StreamingAnomalyDetector.getCurrentTimeInstance(matrixSketchingParameters.getTimestamp(), timeZoneId);
            // One tracker map is built from the full granularity set, the start time in the given
            // zone and the training statistics, and every per-granularity handler below shares
            // this same map.
            HashMap<StreamingAnomalyDetector.Granularity, GranularityTracker> tracker = new GranularityHandler(matrixSketchingParameters.getGranularities(), timeInstance, GranularityHandler.generateBasicStatistics(completeTrainingData)).getTracker();
            // The single model object is reused, with its handler replaced and the object
            // serialized in each pass, so each file holds the handler set just before its write;
            // for model id m1 and a granularity named G the file id is m1-G.
            for(Granularity eachGranularity : granularities) {
                model.setGranularityHandler(new GranularityHandler(eachGranularity, tracker));
                KryoWrapper.objectToFile(MLFiles.getMatrixSketchingModelPath(modelKey.getModelId()+"-"+eachGranularity.name()), model);
            }
        }
        return new JSONObject().put("modelId", modelKey.getModelId());
    }

    /**
     * Storage-less update of a file model: the current granularity picks the file (bare id for
     * STATIC, id-NAME otherwise) that is read, changed and written back to the same path.
     */
    public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams) throws MLException {
        
        MatrixSketchingParameters matrixSketchingParameters = (MatrixSketchingParameters) algorithmParams;
        ModelKey modelKey = updateParams.getModelKey();
        String modelId = modelKey.getModelId();
        StreamingAnomalyDetector.Granularity currentGranularity = matrixSketchingParameters.getCurrentGranularity();
        
        TimeSeriesData updateData = (TimeSeriesData) updateParams.getData();        
        List<String> updateList = updateData != null ? updateData.getList() : null;
        
        // The sketch must already exist at that path, and it is read before any check on the
        // update data.
        SketchMatrix sketch = (SketchMatrix) KryoWrapper.fileToObject(MLFiles.getMatrixSketchingModelPath(currentGranularity.equals(StreamingAnomalyDetector.Granularity.STATIC)?modelId:modelId+"-"+currentGranularity.name()), SketchMatrix.class);
        
        if (matrixSketchingParameters.isRetrain()) {
            
            // Retraining keeps the concept-drift window and tolerance of the stored tracker when
            // there is one, and falls back to the request values only for a sketch without a
            // tracker.
            int cdIdentificationWindow = sketch.getConceptDriftTracker() == null ? matrixSketchingParameters.getCDIdentificationWindow() : sketch.getConceptDriftTracker().getCDIdentificationWindow();
            double conceptDriftTolerance = sketch.getConceptDriftTracker() == null ? matrixSketchingParameters.getConceptDriftTolerance() : sketch.getConceptDriftTracker().getConceptDriftTolerance();

            if (updateList == null) {
                throw new MLException(StatusCode.BAD_REQUEST, "Update data is required ! ", null);
            }
            if (updateList.isEmpty()) {
                throw new MLException(StatusCode.BAD_REQUEST, "Atleast 1 update point is required ! ", null);
            }                        
            
            MatrixSketching matrixSketch = new MatrixSketching();
            // The new sketch is fitted on the update rows alone; algorithm, explain flags, custom
            // split and attribute order come from the stored sketch, while pre-scaling, PCMCI
            // minimum, lag and granularity come from the request.
            matrixSketch.train(StreamingAnomalyDetector.getDataMatrix(updateList), sketch.getSketchingAlgorithm(), sketch.isDeepExplain(), sketch.getCausalExplain(), sketch.getCustomSplit(), matrixSketchingParameters.preScale(), cdIdentificationWindow, matrixSketchingParameters.getMinDataPointsForPCMCI(), matrixSketchingParameters.getLag(), conceptDriftTolerance, matrixSketchingParameters.getCurrentGranularity(), sketch.getAttributeOrder());            
            // Handler and time zone are copied from the old sketch, so the retrained model keeps
            // the granularity tracking and zone it was saved with.
            matrixSketch.getSketch().setGranularityHandler(sketch.getGranularityHandler());
            matrixSketch.getSketch().setTimeZoneId(sketch.getTimeZoneId());
            KryoWrapper.objectToFile(MLFiles.getMatrixSketchingModelPath(currentGranularity.equals(StreamingAnomalyDetector.Granularity.STATIC)?modelId:modelId+"-"+currentGranularity.name()), matrixSketch.getSketch());            
            
            return new JSONObject().put("message", "Model retrained !");
        }
        // Without retraining, the update matrix comes from one of three cases: new rows when
        // present, the sketch's granularity-specific lookup when there are none and deep explain
        // is on, and otherwise an error.
        RealMatrix updateMatrix = null;
        boolean updateLookUp = false;
        if (updateList != null && !updateList.isEmpty()) {
            // The check treats rows of this matrix as features, so its row count must equal the
            // feature count stored at training; a 3-row update against a 4-feature sketch fails
            // with U3!=T4.
            updateMatrix = MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(updateList));
            // The lookup is refreshed from new rows only when deep explain is on and custom split
            // is off.
            updateLookUp = sketch.isDeepExplain() && !sketch.getCustomSplit();
            int updateFeatureSpace = updateMatrix.getRowDimension();
            int trainFeatureSpace = sketch.getNoOfFeatures();

            if (updateFeatureSpace != trainFeatureSpace) {
                throw new MLException(StatusCode.BAD_REQUEST, "Dimension mismatch in feature space U" + updateFeatureSpace + "!=T" + trainFeatureSpace, null);
            }
        } else if (sketch.isDeepExplain()) {
            // With no new rows, a deep-explain sketch is fed its own granularity-specific lookup,
            // with the lookup update turned off.
            updateMatrix = sketch.getGranularitySpecificLookUp();
            updateLookUp = false;
            // A request window other than -1 replaces the drift tracker with a fresh one built
            // from the request values; -1 keeps the stored tracker and restarts its tracking.
            if (matrixSketchingParameters.getCDIdentificationWindow() != -1) {
                sketch.setConceptDriftTracker(new ConceptDriftTracker(matrixSketchingParameters.getCDIdentificationWindow(), matrixSketchingParameters.getConceptDriftTolerance()));
            } else {
                sketch.getConceptDriftTracker().restartConceptDriftTracking();
            }
        } else {
            // Only a null or empty list reaches this branch, so one of these two errors is always
            // thrown here.
            if (updateList == null) {
                throw new MLException(StatusCode.BAD_REQUEST, "Update data is required ! ", null);
            }
            if (updateList.isEmpty()) {
                throw new MLException(StatusCode.BAD_REQUEST, "Atleast 1 update point is required ! ", null);
            }
        }
        
        MatrixSketching matrixSketch = new MatrixSketching();
        matrixSketch.setSketch(sketch);        
        // A copy is passed so that any in-place change addToSketch makes does not reach the source
        // matrix, which in the lookup case is held by the sketch itself.
        matrixSketch.addToSketch(updateMatrix.copy(), updateLookUp);        
        KryoWrapper.objectToFile(MLFiles.getMatrixSketchingModelPath(currentGranularity.equals(StreamingAnomalyDetector.Granularity.STATIC)?modelId:modelId+"-"+currentGranularity.name()), matrixSketch.getSketch());
        return new JSONObject().put("message", "Model Updated !");
    }

    /**
     * Storage-aware training: Redis models are trained and stored here with the same checks as the
     * file-based train plus a timing log, and any other storage is handed to the Trainer
     * superclass.
     */
    @Override
    public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage) throws MLException {

        ModelKey modelKey = trainerParams.getModelKey();
        MatrixSketchingParameters matrixSketchingParameters = (MatrixSketchingParameters) algorithmParams;


        if (storage.equals(Storage.REDIS)) {
            
            
            boolean customSplit = matrixSketchingParameters.isCustomSplit();
        
            StreamingAnomalyDetector.Granularity currentGranularity = matrixSketchingParameters.getCurrentGranularity();
            HashSet<StreamingAnomalyDetector.Granularity> granularities = matrixSketchingParameters.getGranularities();
            int granularitiesCount = granularities.size();
            
            if(granularitiesCount==1&&!currentGranularity.equals(StreamingAnomalyDetector.Granularity.STATIC)) {
                throw new MLException(StatusCode.BAD_REQUEST, "Atleast 2 different granularities must be specified ! ", null);
            }

            if(granularitiesCount > 1 && customSplit) {
                throw new MLException(StatusCode.BAD_REQUEST, "customSplit is not applicable for multiple granularities ! ", null);
            }

            List<String> trainingList = ((TimeSeriesData) trainerParams.getData()).getList();
            if (trainingList == null) {
                throw new MLException(StatusCode.BAD_REQUEST, "Training data is required ! ", null);
            }

            if (trainingList.size()<MatrixSketchingParameters.MIN_OBSERVATIONS) {
                throw new MLException(StatusCode.BAD_REQUEST, "Atleast 7 training points are required ! ", null);
            }

            MatrixSketching matrixSketch = new MatrixSketching();
            double[][] completeTrainingData = StreamingAnomalyDetector.getDataMatrix(trainingList);
            // Only the MatrixSketching.train call is timed; building the matrix and the Redis
            // writes fall outside the measured span.
            long coreProcessTime = System.currentTimeMillis();
            matrixSketch.train(completeTrainingData, matrixSketchingParameters.getSketchingAlgorithm(), matrixSketchingParameters.isDeepExplain(), matrixSketchingParameters.isCausalExplain(), customSplit, matrixSketchingParameters.preScale(), matrixSketchingParameters.getCDIdentificationWindow(), matrixSketchingParameters.getMinDataPointsForPCMCI(), matrixSketchingParameters.getLag(), matrixSketchingParameters.getConceptDriftTolerance(), currentGranularity, matrixSketchingParameters.getAttributeOrder());
            coreProcessTime = System.currentTimeMillis() - coreProcessTime;
            LOGGER.log(Level.INFO, "MX {0}: [coreProcessTime: {1} ms]", new Object[]{modelKey.getModelId(), coreProcessTime});
            SketchMatrix model = matrixSketch.getSketch();
            
            // models are kept in redis for 604800 seconds (7 days)
            if(currentGranularity.equals(StreamingAnomalyDetector.Granularity.STATIC)) {
                // STATIC models use the model key's full Redis key, and the value is the Kryo
                // bytes of the whole sketch.
                Redis.getCluster().setex(modelKey.generateRedisKey().getBytes(), 604800, KryoWrapper.objectToBytes(model));
            }
            else {    
                String timeZoneId = matrixSketchingParameters.getTimeZoneId();
                model.setTimeZoneId(timeZoneId);

                Calendar timeInstance = StreamingAnomalyDetector.getCurrentTimeInstance(matrixSketchingParameters.getTimestamp(), timeZoneId);
                HashMap<StreamingAnomalyDetector.Granularity, GranularityTracker> tracker = new GranularityHandler(matrixSketchingParameters.getGranularities(), timeInstance, GranularityHandler.generateBasicStatistics(completeTrainingData)).getTracker();
                for(Granularity eachGranularity : granularities) {
                    model.setGranularityHandler(new GranularityHandler(eachGranularity, tracker));
                    // Non-static copies are keyed as the key prefix followed by the granularity
                    // name, the same form update and delete compute, and each write sets its own
                    // expiry.
                    Redis.getCluster().setex((modelKey.generateRedisKeyPrefix()+eachGranularity.name()).getBytes(), 604800, KryoWrapper.objectToBytes(model));
                }
            }
        } else {
            // The result of super.train is not used; the reply below holds only the model id for
            // every storage.
            super.train(trainerParams, algorithmParams, storage);
        }

        return new JSONObject().put("modelId", modelKey.getModelId());
    }

    /**
     * Storage-aware update: both branches load the sketch, pass it through updateModel and save
     * what it returns back to the place it came from.
     */
    public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams, UpdateType updateType, Storage storage) throws MLException {

        if (storage.equals(Storage.REDIS)) {
            MatrixSketchingParameters mParameters = (MatrixSketchingParameters) algorithmParams;

            ModelKey modelKey = updateParams.getModelKey();
            Granularity currentGranularity = mParameters.getCurrentGranularity();
            String redisKey = currentGranularity.equals(Granularity.STATIC) ? modelKey.generateRedisKey() : modelKey.generateRedisKeyPrefix()+currentGranularity.name();
            JedisCluster cluster = Redis.getCluster();
            
            // A missing key, including one whose expiry has already passed, is reported as
            // MODEL_NOT_FOUND rather than as a bad request.
            byte[] modelFromRedis = cluster.get(redisKey.getBytes());
            if (modelFromRedis == null) {
                throw new MLException(StatusCode.MODEL_NOT_FOUND, "Model not available in redis !", null);
            }
            SketchMatrix sketch = (SketchMatrix) KryoWrapper.bytesToObject(modelFromRedis, SketchMatrix.class);
            sketch = updateModel((TimeSeriesData) updateParams.getData(), sketch, (MatrixSketchingParameters) algorithmParams);
            // Writing back with setex starts the expiry again, so each update gives the model a
            // fresh full period in Redis.
            cluster.setex(redisKey.getBytes(), 604800, KryoWrapper.objectToBytes(sketch));

        } else {
            String modelId = updateParams.getModelKey().getModelId();
            String zuid = updateParams.getModelKey().getZUID();
            // Order matters here: fetching, the algorithm check and unzipping must come before the
            // sketch is read, and zipping must follow the write, or the archive would hold the old
            // model.
            FileStorageHandler impl = FileStorageHandler.getImplementation();
            impl.fetchModel(modelId, zuid);
            impl.fetchProperty(modelId, zuid);
            checkAlgorithmMisMatch(updateParams.getModelKey());
            FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId), MLFiles.getModelFolderPath(modelId) + File.separator + "model");

            // This branch always reads the bare model-id path, whatever the current granularity
            // is.
            SketchMatrix sketch = (SketchMatrix) KryoWrapper.fileToObject(MLFiles.getMatrixSketchingModelPath(modelId), SketchMatrix.class);
            sketch = updateModel((TimeSeriesData) updateParams.getData(), sketch, (MatrixSketchingParameters) algorithmParams);
            KryoWrapper.objectToFile(MLFiles.getMatrixSketchingModelPath(modelId), sketch);
            FileUtils.zipFolder(MLFiles.getModelFolderPath(modelId) + File.separator + "model", MLFiles.getModelFolderPath(modelId) + File.separator + "model.zip");
            impl.persistModel(modelId, zuid);
        }

        return new JSONObject();
    }

    /**
     * Shared by both storage branches; returns either a newly trained sketch (retrain) or the
     * sketch held by MatrixSketching after the new rows are added, and the caller saves whichever
     * comes back.
     */
    private SketchMatrix updateModel(TimeSeriesData data, SketchMatrix sketchMatrix, MatrixSketchingParameters matrixSketchingParameters) throws MLException {

        if (matrixSketchingParameters.isRetrain()) {

            // Same carry-over as the storage-less update: a stored drift tracker takes precedence
            // over the request's window and tolerance.
            int cdIdentificationWindow = sketchMatrix.getConceptDriftTracker() == null ? matrixSketchingParameters.getCDIdentificationWindow() : sketchMatrix.getConceptDriftTracker().getCDIdentificationWindow();
            double conceptDriftTolerance = sketchMatrix.getConceptDriftTracker() == null ? matrixSketchingParameters.getConceptDriftTolerance() : sketchMatrix.getConceptDriftTracker().getConceptDriftTolerance();
            List<String> updateList = data.getList();

            if (updateList == null) {
                throw new MLException(StatusCode.BAD_REQUEST, "Update data is required ! ", null);
            }
            if (updateList.isEmpty()) {
                throw new MLException(StatusCode.BAD_REQUEST, "Atleast 1 update point is required ! ", null);
            }                        
            
            MatrixSketching matrixSketch = new MatrixSketching();
            matrixSketch.train(StreamingAnomalyDetector.getDataMatrix(updateList), sketchMatrix.getSketchingAlgorithm(), sketchMatrix.isDeepExplain(), sketchMatrix.getCausalExplain(), sketchMatrix.getCustomSplit(), matrixSketchingParameters.preScale(), cdIdentificationWindow, matrixSketchingParameters.getMinDataPointsForPCMCI(), matrixSketchingParameters.getLag(), conceptDriftTolerance, matrixSketchingParameters.getCurrentGranularity(), sketchMatrix.getAttributeOrder());
            matrixSketch.getSketch().setGranularityHandler(sketchMatrix.getGranularityHandler());
            matrixSketch.getSketch().setTimeZoneId(sketchMatrix.getTimeZoneId());
            return matrixSketch.getSketch();
        }

        // Unlike the storage-less update, there is no case for absent rows and no lookup flag; the
        // request rows always become the update matrix.
        RealMatrix updateMatrix = MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(data.getList()));
        int updateFeatureSpace = updateMatrix.getRowDimension();
        int trainFeatureSpace = sketchMatrix.getNoOfFeatures();

        if (updateFeatureSpace != trainFeatureSpace) {
            throw new MLException(StatusCode.BAD_REQUEST, "Dimension mismatch in feature space U" + updateFeatureSpace + "!=T" + trainFeatureSpace, null);
        }

        StreamingAnomalyDetector.getCurrentTimeInstance(matrixSketchingParameters.getTimestamp(), matrixSketchingParameters.getTimeZoneId());
        MatrixSketching matrixSketch = new MatrixSketching();
        matrixSketch.setSketch(sketchMatrix);

        // The single-argument addToSketch is used, and no copy is made because the matrix was
        // built just above from the request.
        matrixSketch.addToSketch(updateMatrix);

        return matrixSketch.getSketch();
    }

    /**
     * Trains from the request and writes to the bare model-id file without the granularity or size
     * checks that train applies, logging the training time the same way.
     */
    protected JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters) throws MLException {
        String modelId = trainerParameters.getModelKey().getModelId();
        MatrixSketchingParameters matrixSketchingParameters = (MatrixSketchingParameters) algorithmParameters;

        MatrixSketching matrixSketch = new MatrixSketching();
        double[][] completeTrainingData = StreamingAnomalyDetector.getDataMatrix(((TimeSeriesData) trainerParameters.getData()).getList());
        long coreProcessTime = System.currentTimeMillis();
        matrixSketch.train(completeTrainingData, matrixSketchingParameters.getSketchingAlgorithm(), matrixSketchingParameters.isDeepExplain(), matrixSketchingParameters.isCausalExplain(), matrixSketchingParameters.isCustomSplit(), matrixSketchingParameters.preScale(), matrixSketchingParameters.getCDIdentificationWindow(), matrixSketchingParameters.getMinDataPointsForPCMCI(), matrixSketchingParameters.getLag(), matrixSketchingParameters.getConceptDriftTolerance(), matrixSketchingParameters.getCurrentGranularity(), matrixSketchingParameters.getAttributeOrder());
        coreProcessTime = System.currentTimeMillis() - coreProcessTime;
        LOGGER.log(Level.INFO, "MX {0}: [coreProcessTime: {1} ms]", new Object[]{modelId, coreProcessTime});
        SketchMatrix model = matrixSketch.getSketch();
        KryoWrapper.objectToFile(MLFiles.getMatrixSketchingModelPath(modelId), model);
        return new JSONObject();
    }

    /**
     * Redis deletion follows the request's granularity set: if it contains STATIC only the full
     * key is removed, otherwise each prefix-plus-name key is; Redis DEL leaves absent keys as they
     * are without failing.
     */
    @Override
    public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        if (storage.equals(Storage.REDIS)) {
            MatrixSketchingParameters parameters = (MatrixSketchingParameters) algorithmParameters;
            HashSet<Granularity> granularities = parameters.getGranularities();
            if(granularities.contains(StreamingAnomalyDetector.Granularity.STATIC)) {
                Redis.getCluster().del(modelKey.generateRedisKey());
            }
            else {
                String redisKeyPrefix = modelKey.generateRedisKeyPrefix();
                for(StreamingAnomalyDetector.Granularity eachGranularity : granularities) {
                    Redis.getCluster().del(redisKeyPrefix+eachGranularity.name());
                }
            }
            return new JSONObject().put("message", "Model deleted");
        } else {
            return super.delete(modelKey, algorithmParameters, storage);
        }
    }

    /**
     * File deletion uses the same rule as the Redis branch: the bare model folder when STATIC is
     * in the set, otherwise one folder per granularity with the id model-NAME.
     */
    public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters) throws MLException {
        MatrixSketchingParameters parameters = (MatrixSketchingParameters) algorithmParameters;
        String modelId = modelKey.getModelId();
        HashSet<Granularity> granularities = parameters.getGranularities();
        if(granularities.contains(StreamingAnomalyDetector.Granularity.STATIC)) {
            FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelId));
        }
        else {
            for(StreamingAnomalyDetector.Granularity eachGranularity : granularities) {
                FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelId+"-"+eachGranularity.name()));
            }
        }
        return new JSONObject().put("message", "Model deleted");
    }
}
