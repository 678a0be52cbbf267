package com.norvatia.ml.timeseries.outageprediction.machinefailure;

import com.norvatia.ml.pipeline.rpcamachinefailure.RPCAMachineFailureModel;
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
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
* Operator class which performs inference of modeled data.
* */
public class MachineFailureQuery extends Query {

    /**
     * Loads the stored model, parses rows of the form timestamp,value1,...,valueN, runs the
     * predictor (which also writes the updated model back), and returns outage explanations keyed
     * by target index.
     */
    @Override
    public QueryResponse query(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        ModelKey modelKey = queryParameters.getModelKey();
        String modelId = modelKey.getModelId();
        MachineFailureParameters params = (MachineFailureParameters)algorithmParameters;
        RPCAMachineFailureModel outageModel = null;

        if (storage.equals(Storage.STRATUS)) {
            // The interned id gives one lock object per distinct model id, so fetching and loading
            // the same model is serialised within this JVM.
            synchronized (modelId.intern()) {
                try {
                    super.fetchModel(modelKey, storage);
                    checkAlgorithmMisMatch(queryParameters.getModelKey());
                    outageModel = getModel(modelKey);
                } catch (MLException e) {
                    // Any failure while fetching, checking or loading is reported as BAD_REQUEST.
                    throw new MLException(StatusCode.BAD_REQUEST, "Model not available in stratus !", null);
                }
            }
        } else {
            try {
                // Any exception while reading or deserialising becomes BAD_REQUEST.
                outageModel = (RPCAMachineFailureModel) KryoWrapper.bytesToObject(Redis.getCluster().get(modelKey.generateRedisKey().getBytes()), RPCAMachineFailureModel.class);
            } catch (Exception e) {
                throw new MLException(StatusCode.BAD_REQUEST, "Model not available in redis !", null);
            }
        }

        MachineFailurePredictor predictor = new MachineFailurePredictor();

        List<String> dataList = ((TimeSeriesData) queryParameters.getData()).getList();
        ArrayList<Long> queryTimestamps = new ArrayList<>();
        ArrayList<List<Double>> trainedRPCAData = outageModel.getRpcaData();

        // The feature count comes from the stored tails, one per trained feature.
        int numOfFeaturesInTrainingData = trainedRPCAData.size();
        ArrayList<ArrayList<Double>> queryDataColumns = new ArrayList<>();
        for(int featureIndex = 0; featureIndex< numOfFeaturesInTrainingData; featureIndex++) {
            queryDataColumns.add  (new ArrayList<>());
        }

        String[] featuresInCurrentRow = null;

        for(String row : dataList) { // for each row in the query
            featuresInCurrentRow = row.split(","); // get the features in the current row
            // Each row needs exactly one field more than the feature count, with the timestamp
            // first; with 3 features "t,a,b,c" passes. String.split drops trailing empty fields,
            // so "t,a,b," counts as 3 fields and is rejected.
            if(featuresInCurrentRow.length-1 != numOfFeaturesInTrainingData){
                throw new MLException(StatusCode.BAD_REQUEST, "number of features in query " + row + " are not the same as the number of features in training data !", null);
            }

            // Unparseable numbers throw NumberFormatException, not MLException.
            queryTimestamps.add(Long.valueOf(featuresInCurrentRow[0]));
            for(int colNum=1; colNum<=numOfFeaturesInTrainingData; colNum++){
                queryDataColumns.get(colNum-1).add(Double.parseDouble(featuresInCurrentRow[colNum]));
            }
        }

        // convert the time stamps from a list to an array of long which we use as input to the predictor
        long[] timestampsArray = queryTimestamps.stream().mapToLong(Long::longValue).toArray();
        // initialize a JSON object that will be iterated through to summarize all the queryResult results for all the Feature
        JSONObject jsonForAllTargets = new JSONObject();

        // get the outageWindow from the parameters then check if query data is the same or larger
        int outageWindow = params.getOutageWindow();
        boolean generateQueryBatchWithTrainingData = false;
        // Example: a window of 24 with 10 rows sets the flag; 24 or more rows leave it false.
        if (dataList.size() < outageWindow) // if the number of points in the query batch is less than the number of points in the outage window, then we pad with the last window from training.
            generateQueryBatchWithTrainingData = true;

        // we get an array of queryResult where every element corresponds to a particular target column that was queried
        QueryResult[] outagesForAllColumns  = predictor.getMultiVariateOutagePredictions(queryDataColumns, timestampsArray, outageModel, params, queryParameters, storage, generateQueryBatchWithTrainingData);
        // here i represents the target number.

        for (int i = 0; i<outagesForAllColumns.length;i++) {
            JSONObject currJSONObject = new JSONObject();
            QueryResult currTargetOutages = outagesForAllColumns[i];
            // A null entry means the predictor found no outage for that target.
            if (currTargetOutages != null){ // that target variable has outages
                QueryResult[] outagesInThisFeature = currTargetOutages.getResults();
                int numOfOutages = outagesInThisFeature.length;
                if(numOfOutages==0){
                    currJSONObject.put("explanations", new JSONObject());
                }
                else{
                    JSONObject explanationsArray = new JSONObject();
                    for(QueryResult currOutage : outagesInThisFeature) {
                        JSONObject explanations = new JSONObject()
                                .put("severityRatio", currOutage.getSeverityRatio())
                                .put("targetSlopeAtTimeOfOutage", currOutage.getTargetSlope())
                                .put("mitigationTime", currOutage.getMitigationTime())
                                .put("distanceFromMean", currOutage.getDistFromMean())
                                .put("distanceFromLowerBound", currOutage.getDistFromLowerThresh())
                                .put("distanceFromUpperBound", currOutage.getDistFromUpperThresh());
                        // Keyed by outage timestamp; when two outages share a timestamp, only the
                        // last one is kept.
                        explanationsArray.put(String.valueOf(currOutage.getOutageTimeStamp()), explanations);
                    }
                    currJSONObject.put("explanations", explanationsArray);
                }
                jsonForAllTargets.put(String.valueOf(i), currJSONObject);
            }
            else { // if there are no outages in this column
                // Every target index gets an entry, with empty explanations when nothing was
                // flagged.
                jsonForAllTargets.put(String.valueOf(i), new JSONObject().put("explanations", new JSONObject()));
            }

        }


        return new QueryResponse() {
            @Override
            public JSONArray toJSON() {
                // The response is a one-element array holding the object for all targets.
                return new JSONArray().put(jsonForAllTargets);
            }
        };
    }

    @Override
    protected QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        return null;
    }

    /**
     * Load failures are reported as BAD_REQUEST.
     */
    private RPCAMachineFailureModel getModel(ModelKey modelKey) throws MLException {
        RPCAMachineFailureModel model = null;
        try {
            model = (RPCAMachineFailureModel) KryoWrapper.fileToObject(MLFiles.getOutagePredictionModelPath(modelKey.getModelId()), RPCAMachineFailureModel.class);
        } catch (MLException e) {
            throw new MLException(StatusCode.BAD_REQUEST, "Model not available in stratus !", null);
        }
        return model;
    }
}
