package com.norvatia.ml.timeseries.outageprediction.machinefailure;

import com.norvatia.ml.algo.regression.ols.FitRegressionModel;
import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.pipeline.rpcamachinefailure.RPCAMachineFailureModel;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.outageprediction.preprocess.OutagePredictionPreprocess;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Models each feature by the slopes of a no-intercept linear fit of value against time over
 * rolling windows. Training turns those slopes into per-feature statistics; querying flags windows
 * whose slope falls outside the severity bounds.
 */
public class MachineFailurePredictor {

    /**
     * Per feature, the last outageWindow - 1 training values, so the first query window can reach
     * back across the training boundary. Entries are only appended, so training twice with one
     * instance keeps the earlier entries too.
     */
    public ArrayList<List<Double>> queryPoints = new ArrayList<>(); // represents the previous batch of data that will be used to connect batches previously trained and the batches in the query

    /**
     * Every feature is taken to be as long as the first and to hold at least outageWindow - 1
     * values; otherwise the tail copy indexes out of range.
     */
    public BasicStatistics[] trainModelAsFunctionOfTime(ArrayList<ArrayList<Double>> features, long[] timestamps, MachineFailureParameters params) throws MLException {
        OutagePredictionPreprocess conversions = new OutagePredictionPreprocess().setWindowSize(params.getOutageWindow());
        double[] splitTimeStamps = conversions.getRollingWindowTimeStamps(timestamps,false);
        double[][] timemodel = conversions.getNestedArray(splitTimeStamps);
        BasicStatistics[] distributions = new BasicStatistics[features.size()];
        int outageWindow = params.getOutageWindow();

        int dataLength = features.get(0).size();
        // Example: 100 values and a window of 24 give start 77, copying indices 77..99, which is
        // 23 values.
        int start = dataLength - outageWindow + 1;
        List<Double> lastWindowBatch = new ArrayList<>();


        for (ArrayList<Double> feature : features) {
            lastWindowBatch = new ArrayList<>();
            for (int index = start; index < dataLength; index++) {
                lastWindowBatch.add(feature.get(index));
            }
            queryPoints.add(lastWindowBatch);
        }
        int num = 0;

        for(ArrayList<Double> currentFeature : features) {
            ArrayList<ArrayList<Double>> splitTargets = conversions.getRollingWindowData(currentFeature);
            // distributions[i] is built from the window slopes of features.get(i), so feature
            // order is kept.
            distributions[num] = new BasicStatistics(getStats(splitTargets, timemodel));
            num++;
        }

        return distributions;
    }

    private double[] getStats(ArrayList<ArrayList<Double>> batchedData, double[][] timemodel) throws MLException{
        // Without an intercept the only coefficient, index 0, is the slope against time.
        OLSRegressionParameters olsparams = new OLSRegressionParameters().setNoIntercept(true).setRegressionModel(OLSRegressionParameters.RegressionModel.LINEAR);
        // Every batch is fitted against the same timemodel, so each batch must have as many values
        // as timemodel has rows.
        int numOfBatches = batchedData.size();
        double[] statistics = new double[numOfBatches];
        double[] currBatchTargets = null;
        com.norvatia.ml.algo.regression.ols.QueryResult olsResult = null;
        for(int currBatch = 0; currBatch < numOfBatches; currBatch++){
            currBatchTargets = batchedData.get(currBatch).stream().mapToDouble(Double::doubleValue).toArray();
            olsResult = new FitRegressionModel().fit(currBatchTargets, timemodel, olsparams);
            statistics[currBatch] = olsResult.getCoefficients()[0]; // Return the slope of the regression model.
        }
        return statistics;
    }

    // same function for both training the model and queries
    public QueryResult[] getMultiVariateOutagePredictions(ArrayList<ArrayList<Double>> independentVariables, long[] timestamps, RPCAMachineFailureModel trainedDistributions, MachineFailureParameters params, QueryParameters qparams, Storage storage, boolean generateQueryBatchWithTrainingData) throws MLException{

        // Models and stored tails are indexed by target and must line up with
        // independentVariables.
        BasicStatistics[] mfModels = trainedDistributions.getMfModels(); // each target variable has its own model associated to it
        // This is the model's own list and it shadows the field; the set at the end of each loop
        // pass replaces entries in it directly.
        ArrayList<List<Double>> queryPoints = trainedDistributions.getRpcaData(); // get data used to add the previous trained batches to the current query

        OutagePredictionPreprocess conversions = new OutagePredictionPreprocess().setWindowSize(params.getOutageWindow());
        int numOfDistributions = mfModels.length;
        double[] spliTimeStamps = conversions.getRollingWindowTimeStamps(timestamps, generateQueryBatchWithTrainingData);
        double[][] timemodel = conversions.getNestedArray(spliTimeStamps); // nested time model for calculating slope
        OLSRegressionParameters olsparams = new OLSRegressionParameters().setNoIntercept(true).setRegressionModel(OLSRegressionParameters.RegressionModel.LINEAR);

        int numOfInstants = params.getOutageWindow();
        double severityFactor = params.getSeverityFactor();
        int outagesCnt = 0;
        int numOfBatches = conversions.getNumOfBatches();
        ArrayList<Integer> outageInstanceNumbers = new ArrayList<>();
        BasicStatistics[] updatedModels = new BasicStatistics[numOfDistributions];
        QueryResult[] results = new QueryResult[numOfDistributions];
        List<Double> lastWindowBatch = new ArrayList<>();
        int dataLength = 0;
        int start = 0;

        //for each target variable
        for(int targetNum=0; targetNum<numOfDistributions; targetNum++) {
            //get the queryPoint from the last batch of data that was previously trained and prepend it to the current feature data.
            ArrayList<Double> currfeature = independentVariables.get(targetNum);
            // The stored tail is prepended into the caller's list itself, so independentVariables
            // grows by it.
            List<Double> queryPointForCurrFeature = queryPoints.get(targetNum);

            // get the query points
            for (int i = queryPointForCurrFeature.size() - 1; i >= 0; i--) {
                // Walking backwards while inserting at 0 keeps the tail's order: for [a, b, c] it
                // inserts c, then b, then a.
                currfeature.add(0, queryPointForCurrFeature.get(i));
            }

            ArrayList<ArrayList<Double>> currFeatureRollingWindowData = conversions.getRollingWindowData(currfeature); // tells us what the current window data will look like
            numOfBatches = conversions.getNumOfBatches(); // get number of batches in rolling window
            BasicStatistics currTrainedDistribution = mfModels[targetNum]; // model that represents the current target variable
            double lowTargetBound = currTrainedDistribution.getLowerThreshold(severityFactor); // get lower Bound
            double upperTargetBound = currTrainedDistribution.getUpperThreshold(severityFactor); // get upper bound
            ArrayList<BasicStatistics> distributionsOfBatchesThatMightLeadToOutage = new ArrayList<>(); // stores statistics obtained from the current target value of batches which might lead to outages
            outagesCnt = 0;
            outageInstanceNumbers = new ArrayList<>();
            ArrayList<Double> slopesOfTargetsThatMightLeadToOutage = new ArrayList<>(); // stores slopes of current target values which might lead to outages
            double[][] splitCurrTargets = currFeatureRollingWindowData.stream().map(innerList -> innerList.stream().mapToDouble(Double::doubleValue).toArray()).toArray(double[][]::new); // nested batches of current target data in query

            //loop through number of batches in current window data and fit a regression on each of them to determine areas where outages might occur in that batch
            for(int currBatch = 0; currBatch < numOfBatches; currBatch++){
                //scrolls through each batch and check if it exceed the range to determine if an outage would occur
                com.norvatia.ml.algo.regression.ols.QueryResult olsResult = new FitRegressionModel().fit(splitCurrTargets[currBatch], timemodel, olsparams);
                double coeff = olsResult.getCoefficients()[0]; // Return the slope of the regression model.

                // Bounds are strict, so a slope exactly on a bound counts as normal. Only in-range
                // slopes update the model, and the bounds are recomputed right after, so each
                // later batch is judged against thresholds that include the earlier normal slopes.
                if (coeff < lowTargetBound || coeff > upperTargetBound){
                    // store batch number and slope of current batch that leads to outage. get time stamps later after
                    outageInstanceNumbers.add(currBatch);
                    slopesOfTargetsThatMightLeadToOutage.add(coeff);
                    // Every entry is the same object as mfModels[targetNum].
                    distributionsOfBatchesThatMightLeadToOutage.add(currTrainedDistribution);
                    outagesCnt++;
                }
                else{
                    // return the model with the adjusted statistics obtained from trained targets that do not lead to outages
                    currTrainedDistribution.updateStatistics(coeff);
                    // update the lower and upper bound
                    lowTargetBound = currTrainedDistribution.getLowerThreshold(severityFactor);
                    upperTargetBound = currTrainedDistribution.getUpperThreshold(severityFactor);
                }
            }

            updatedModels[targetNum] = currTrainedDistribution; // return the updated model that represents the current target variable with the updates

            int[] finalOutagesInstances  = outageInstanceNumbers.stream().mapToInt(i -> i).toArray(); // batches in which the outages occurred
            long[] outageTimeStamps = new long[finalOutagesInstances.length]; // the time stamps corresponding to which slopes were above threshold

            // With no outage results[targetNum] stays null, which callers read as no outage.
            if(outagesCnt == 0){ // no outage
                finalOutagesInstances = null;
                distributionsOfBatchesThatMightLeadToOutage = null;
                slopesOfTargetsThatMightLeadToOutage = null;
            }
            else{
                // we have an outage
                int cnt = 0;
                // The batch number is used directly as an index into timestamps.
                for (int outageInstance : finalOutagesInstances) {
                    // get time of data for whichever batch that is an outage
                    outageTimeStamps[cnt] = timestamps[outageInstance];
                    cnt++;
                }
                // we return this QueryResult for the entire column
                results[targetNum] =  new QueryResult(slopesOfTargetsThatMightLeadToOutage, distributionsOfBatchesThatMightLeadToOutage, outageTimeStamps, severityFactor, numOfInstants);
            }

            // update the rpca data with the last window batch block in the current data
            dataLength = currfeature.size();
            // Keeps the last outageWindow - 1 values of the combined series, which can still hold
            // values carried over from training when the query is short.
            start = dataLength - params.getOutageWindow() + 1;
            lastWindowBatch = new ArrayList<>();
            for (int index = start; index < dataLength; index++) {
                lastWindowBatch.add(currfeature.get(index));
            }
            queryPoints.set(targetNum, lastWindowBatch); // update the query points for the next iteration
        }

        // update the model with new updated statistics from query
        trainedDistributions.setMfModels(updatedModels);

        //update the rpca data with the query points of each target
        trainedDistributions.setRpcaData(queryPoints);

        // update the model with the new distributions and query points from the last batch
        ModelKey modelKey = qparams.getModelKey();
        if (storage.equals(Storage.REDIS)) {
            // 604800 seconds is seven days; each query rewrites the model and so restarts the
            // expiry.
            Redis.getCluster().setex(modelKey.generateRedisKey().getBytes(), 604800, KryoWrapper.objectToBytes(trainedDistributions));
        } else {
            // The model file is written before the folder is zipped so the archive holds the
            // updated model.
            KryoWrapper.objectToFile(MLFiles.getOutagePredictionModelPath(modelKey.getModelId()), trainedDistributions);
            String modelDir = MLFiles.getModelModelFolderPath(modelKey.getModelId());
            FileUtils.zipFolder(modelDir, modelDir + ".zip");
            FileStorageHandler impl = FileStorageHandler.getImplementation();
            impl.persistModel(modelKey.getModelId(), modelKey.getZUID());
            impl.persistProperty(modelKey.getModelId(), modelKey.getZUID());
        }
        // One entry per target, null where that target had no outage.
        return results;
    }


}
