package com.norvatia.ml.pps;

import com.norvatia.ml.algo.decisiontree.DecisionTreeBuilder;
import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math3.util.MathArrays;
import org.json.JSONObject;

/**
 * Scores are stored as ppsMatrix[target][feature]. A variable predicting itself scores 1; pairs
 * involving an ID or a constant variable score 0; other pairs get the cross-validated score.
 */
public class PPS {	// capability of predicting data of one feature by another

	/**
	 * <p><b>Use-case</b>
	 * <li> Computes the predictive power score of every variable (target) using every other variable (feature)
	 * <p><b>Description</b>
	 * <li> Each variable is either preprocessed from raw data or supplied as already processed lists or matrix
	 * <li> Regression targets are scored by decision tree MAE against a baseline MAE, classification targets by weighted F1 against a baseline F1
	 * <li> Scores are averaged over the cross-validation folds
	 */
	private ArrayList<List<Double>> unmodifiableDataLists = null;	// processed data
	/**
	 * Only REGRESSION, CLASSIFICATION, TARGET_IS_ID and TARGET_IS_CONSTANT are stored here.
	 * PREDICT_ITSELF, FEATURE_IS_ID and FEATURE_IS_CONSTANT arise only per pair inside pps.
	 */
	private PredictionCase[] variableWisePredictionCase = null;	// Stores category of problem that needs to be solved to get prediction of the given feature
	private double[][] ppsMatrix = null;	// Stores 2-D vector of PPS of every feature using every other feature
	private boolean[] containsNull = null;	// Variable wise information on null contamination
	private Integer crossValidationFolds = null;
	private MAE_ScoreType maeScoreType = null;
	private F1_ScoreType f1ScoreType = null;
	
	// Enumerator to define the type of prediction of a given feature by another, and also states which are the special cases that are handled
	private enum PredictionCase {
		REGRESSION, 
		CLASSIFICATION, 
		PREDICT_ITSELF,
		TARGET_IS_ID, FEATURE_IS_ID, 
		FEATURE_IS_CONSTANT, TARGET_IS_CONSTANT
	}

	public enum MAE_ScoreType {
		MEAN, MEDIAN
	}
	
	public enum F1_ScoreType {
		RANDOMLY_SHUFFLED, FREQUENTLY_OCCURING, MAX
	}

	public PPS(FormatFlexibleData rawData, PPSParameters ppsParameters) throws MLException {
		// performing preprocessing
		Preprocess preprocessedData = new Preprocess(rawData.getList(), ppsParameters.getNumericalIndices(), ppsParameters.getCategoricalIndices());
		// The preprocessed lists are replaced in place by unmodifiable views, so this PPS keeps
		// the same outer list object that Preprocess returned.
		unmodifiableDataLists = preprocessedData.getProcessedDataLists();
		
		int nOfVariables = unmodifiableDataLists.size();	// Number of variables
		
		// Setting each list to unmodifiable version, to perform any operation on the list create its shallow copy
		for (int eachVariableIndex = 0; eachVariableIndex < nOfVariables; eachVariableIndex++)
			unmodifiableDataLists.set(eachVariableIndex, Collections.unmodifiableList(unmodifiableDataLists.get(eachVariableIndex)));
		
		// Determine the prediction case that needs to be solved to gather target-wise information on feature-target information
		determinePredictionCaseAndNullContamination(preprocessedData.getDataTypes(), nOfVariables);
		
		// Initializing parameters
		crossValidationFolds = ppsParameters.getCrossValidationFolds();
		maeScoreType = ppsParameters.getMAEScoreType();
		f1ScoreType = ppsParameters.getF1ScoreType();
	}

	public PPS(ArrayList<ArrayList<Double>> processedDataLists, PPSParameters ppsParameters) throws MLException {		
		int nOfVariables = processedDataLists.size();	// number of variables
		
		// To validate if the input data is a multi-variate multi-sampled
		if (nOfVariables <= 1)
			throw new MLException(StatusCode.BAD_REQUEST, "Number of variables must be atleast 2", null);
		
		// Reading index 0 is possible because at least two variables were checked above. Every
		// other variable's size is compared against this one.
		int nOfSamples = processedDataLists.get(0).size();	// number of samples
		
		unmodifiableDataLists = new ArrayList<>();
		// Each unmodifiable list wraps the caller's own list rather than a copy, so later changes
		// made by the caller show through here.
		for (int eachVariableIndex = 0; eachVariableIndex < nOfVariables; eachVariableIndex++) {
			// validating if the number of samples in every variable has equal sampling rate
			if (processedDataLists.get(eachVariableIndex).size() != nOfSamples)
				throw new MLException(StatusCode.BAD_REQUEST, "Number of samples in every variable should be equal", null);
			
			// Setting non-modifiable list
			unmodifiableDataLists.add(Collections.unmodifiableList(processedDataLists.get(eachVariableIndex)));
		}
		
		// Update data types according to input data
		boolean dataType[] = Preprocess.determineDataType(ppsParameters.getNumericalIndices(), ppsParameters.getCategoricalIndices(), nOfVariables);
		// Set the prediction case of every variable to predict by other
		determinePredictionCaseAndNullContamination(dataType, nOfVariables);
		
		// Initializing parameters
		crossValidationFolds = ppsParameters.getCrossValidationFolds();
		maeScoreType = ppsParameters.getMAEScoreType();
		f1ScoreType = ppsParameters.getF1ScoreType();
	}

	public PPS(Double[][] processedDataMatrix, PPSParameters ppsParameters) throws MLException {
		int nOfVariables = processedDataMatrix.length;	// number of variables
		
		// To validate if the input data is a multi-variate multi-sampled
		if (nOfVariables <= 1)
			throw new MLException(StatusCode.BAD_REQUEST, "Number of variables must be atleast 2", null);

		int nOfSamples = processedDataMatrix[0].length;	// number of samples
		
		ArrayList<Double> eachVariableList;
		unmodifiableDataLists = new ArrayList<>();
		for (int eachVariableIndex = 0; eachVariableIndex < nOfVariables; eachVariableIndex++) {
			// Each row is copied into a new ArrayList, so later writes to processedDataMatrix do
			// not reach the stored data.
			eachVariableList = Arrays
					.stream(processedDataMatrix[eachVariableIndex])
					.collect(Collectors.toCollection(ArrayList::new));
			
			// validating if the number of samples in every variable has equal sampling rate
			if (nOfSamples != eachVariableList.size())
				throw new MLException(StatusCode.BAD_REQUEST, "Number of samples in every variable should be equal", null);
			
			// Setting non-modifiable list
			unmodifiableDataLists.add(Collections.unmodifiableList(eachVariableList));
		}
		
		// Update data types according to input data
		boolean dataType[] = Preprocess.determineDataType(ppsParameters.getNumericalIndices(), ppsParameters.getCategoricalIndices(), nOfVariables);

		// Set the prediction case of every variable to predict by other
		determinePredictionCaseAndNullContamination(dataType, nOfVariables);
		
		// Initializing parameters
		crossValidationFolds = ppsParameters.getCrossValidationFolds();
		maeScoreType = ppsParameters.getMAEScoreType();
		f1ScoreType = ppsParameters.getF1ScoreType();
	}
	
	/**
	 * Computes the PPS of every target using every feature, optionally on a parallel stream
	 * @param doParallel
	 * @return QueryResult
	 * @throws MLException
	 */
	public QueryResult ppsMatrix(boolean doParallel) throws MLException {
		int nOfVariables = unmodifiableDataLists.size();	// Number of variables
		// The matrix is reallocated on every call, so a previous result array is never
		// overwritten.
		ppsMatrix = new double[nOfVariables][nOfVariables];
		JSONObject failedEvaluations = new JSONObject();
		
		(doParallel ? IntStream.range(0, (nOfVariables * nOfVariables)).parallel() : IntStream.range(0, (nOfVariables * nOfVariables)))
			.forEach(scoreIndex -> {
				// The flat index decodes target-major. For example, with 3 variables, scoreIndex 5
				// gives target 1 and feature 2. This matches the key order of the executor
				// version.
				JSONObject failedEvaluation = pps(scoreIndex / nOfVariables, scoreIndex % nOfVariables);
				if (failedEvaluation != null)
					synchronized (failedEvaluations) {	// JSONObject is not thread-safe
						failedEvaluations.put(String.valueOf(scoreIndex), failedEvaluation);
					}
		});
		
		return new QueryResult(ppsMatrix, failedEvaluations);
	}
	
	/**
	 * 	• Requires every task to independently write result of predictive power score of every feature using every other feature
	 * • Each task writes to its own cell of the shared result matrix, hence the tasks can run concurrently using multiple threads
	 * 
	 * @param threadPoolSize
	 * @return
	 * @throws MLException
	 */
	public QueryResult ppsMatrix(int threadPoolSize) throws MLException {
		// Initializing thread pool executor with specified size
		ThreadPoolExecutor threadPoolExecutor = null;
		try {
			// newFixedThreadPool rejects a size of 0 or less with IllegalArgumentException, which
			// is reported here as BAD_REQUEST.
			threadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadPoolSize);
		} catch(IllegalArgumentException illegalArgumentException) {	// If thread pool size is less than 1
			throw new MLException(StatusCode.BAD_REQUEST, "threadPoolSize must be atleast 1", null);
		}
		
		QueryResult queryResult = ppsMatrix(threadPoolExecutor);
		
		// Shutdown thread pool executor
		threadPoolExecutor.shutdown();
		
		return queryResult;
	}
	
	/**
	 * Computes the PPS of every target using every feature on the given thread pool executor
	 * @param threadPoolExecutor
	 * @return
	 * @throws MLException
	 */
	public QueryResult ppsMatrix(ThreadPoolExecutor threadPoolExecutor) throws MLException {
		// validate threadPoolExecutor
		if (threadPoolExecutor == null)
			throw new MLException(null, "threadPoolExecutor cannot be null", null);
		
		int nOfVariables = unmodifiableDataLists.size();	// Number of variables
		
		// generating list of PredictivePowerScore callable instances
		ArrayList<Callable<JSONObject>> ppsComputationTasks = new ArrayList<>();
		
		// one task for every target-feature pair
		for (int targetIndex = 0; targetIndex < nOfVariables; targetIndex++)
			for (int featureIndex = 0; featureIndex < nOfVariables; featureIndex++)
				ppsComputationTasks.add(this.new PredictivePowerScore(targetIndex, featureIndex));
		
		// Initializing ppsMatrix which would be shared resource
		ppsMatrix = new double[nOfVariables][nOfVariables];
		JSONObject failedEvaluations = new JSONObject();
		
		// Invoking all tasks at once
		try {
			// invokeAll blocks until every task is done and returns the futures in task-list
			// order, which the key loop below relies on.
			List<Future<JSONObject>> ppsComputationResults = threadPoolExecutor.invokeAll(ppsComputationTasks);
			
			for (int eachScoreIndex = 0; eachScoreIndex < (nOfVariables * nOfVariables); eachScoreIndex++)
				failedEvaluations.put(String.valueOf(eachScoreIndex), ppsComputationResults.get(eachScoreIndex).get());	// IMPORTANT order is maintained
		} catch (ExecutionException | InterruptedException exception) {
			// catch for exceptions generated within invokeAll() & catch for exceptions generated from call()
			throw new MLException(StatusCode.BAD_REQUEST, exception.getMessage(), null);
		}
		
		return new QueryResult(ppsMatrix, failedEvaluations);
	}

	/**
	 * Determines the prediction case of every variable and whether it contains nulls
	 * @param dataType
	 * @param nOfVariables
	 */
	private void determinePredictionCaseAndNullContamination(boolean[] dataType, int nOfVariables) {
		
		// Cases are decided in this order. A single distinct value makes a variable constant even
		// if it is numerical. Numerical variables are otherwise always REGRESSION and never an ID.
		// Only categorical variables can become TARGET_IS_ID or CLASSIFICATION.
		variableWisePredictionCase = new PredictionCase[nOfVariables];
		containsNull = new boolean[nOfVariables];
		
		// Looping through every data instances of every variable determining the datatypes depending on how many distinct values are present (Need not predict itself)
		for (int eachVariableIndex = 0; eachVariableIndex < nOfVariables; eachVariableIndex++) {
			// Extracting data instances of a variable
			List<Double> eachVariableList = unmodifiableDataLists.get(eachVariableIndex);		
			
			// Determining number of distinct values and determining predictionCase depending on datatype and distinct values
			long distinctOccurrences;
			if (eachVariableList.contains(null)) {
				// distinct() counts null as one value, so it is subtracted. For example, [1.0,
				// null, 1.0] gives 2 - 1 = 1 and the variable is treated as constant.
				distinctOccurrences = eachVariableList.stream().distinct().count() - 1;
				containsNull[eachVariableIndex] = true;
			} else {
				// For the ID check, this count is compared with the full list size including
				// nulls. A categorical variable with any null therefore never qualifies as an ID.
				distinctOccurrences = eachVariableList.stream().distinct().count();
				containsNull[eachVariableIndex] = false;
			}
			
			// Determining predictionCase for the variables
			if (distinctOccurrences == 1)
				variableWisePredictionCase[eachVariableIndex] = PredictionCase.TARGET_IS_CONSTANT;
			else if (dataType[eachVariableIndex])
				variableWisePredictionCase[eachVariableIndex] = PredictionCase.REGRESSION;
			else if (distinctOccurrences == eachVariableList.size())
				variableWisePredictionCase[eachVariableIndex] = PredictionCase.TARGET_IS_ID;
			else
				variableWisePredictionCase[eachVariableIndex] = PredictionCase.CLASSIFICATION;
		}
	}

	/**
	 * Task computing the PPS of one target-feature pair for ppsMatrix
	 */
	private class PredictivePowerScore implements Callable<JSONObject> {
		
		private Integer targetIndex = null;
		private Integer featureIndex = null;

		private PredictivePowerScore(int targetIndex, int featureIndex) {
			this.targetIndex = targetIndex;
			this.featureIndex = featureIndex;
		}

		@Override
		public JSONObject call() throws Exception {
			// The score is written into ppsMatrix as a side effect. Only the failure record is
			// returned through the Future.
			return PPS.this.pps(this.targetIndex, this.featureIndex);
		}
	}
	
	/**
	 * Computes the PPS of the target using the feature and writes it to ppsMatrix
	 * @param targetIndex
	 * @param featureIndex
	 * @return failed evaluation details, or null
	 */
	private JSONObject pps(int targetIndex, int featureIndex) {
		// Segregating cases and assigning it to current evaluation variable
		PredictionCase currentEvaluationPredictionCase;
		// Precedence matters here. The diagonal is checked first, then the feature's own case, and
		// only then the target's case. This way an ID or constant feature yields 0 even for a
		// regression or classification target.
		if (featureIndex == targetIndex)	// Predicting itself is ranked one
			currentEvaluationPredictionCase = PredictionCase.PREDICT_ITSELF;
		else if (variableWisePredictionCase[featureIndex].equals(PredictionCase.TARGET_IS_ID))	// Predicting one variable from a variable which is an ID leads to zero score
			currentEvaluationPredictionCase = PredictionCase.FEATURE_IS_ID;
		else if (variableWisePredictionCase[featureIndex].equals(PredictionCase.TARGET_IS_CONSTANT))
			currentEvaluationPredictionCase = PredictionCase.FEATURE_IS_CONSTANT;
		else
			currentEvaluationPredictionCase = variableWisePredictionCase[targetIndex];	// captures target_is_id and target_is_constant
		
		double predictivePowerScore = Double.NaN;
		
		// failed evaluation reply object
		JSONObject failedEvaluation = null;
		
		// Prediction cases like feature_is_id, target_is_id, feature_is_constant and target_is_constant have no scope and hence are segregated
		switch (currentEvaluationPredictionCase) {
		case PREDICT_ITSELF:
			predictivePowerScore = 1d;
			break;
		case FEATURE_IS_ID:
		case TARGET_IS_ID:
		case FEATURE_IS_CONSTANT:
		case TARGET_IS_CONSTANT:
			predictivePowerScore = 0d;
			break;
		default:
			// Extracting features(independent) and target(dependent) instances
			List<Double> feature = unmodifiableDataLists.get(featureIndex);
			List<Double> target = unmodifiableDataLists.get(targetIndex);
			
			/**
			 * Samples where either the feature or the target is null are ignored for cross-validation
			 */
			if (containsNull[targetIndex] || containsNull[featureIndex]) {
				// Nulls are stripped pairwise, so a sample is dropped from both lists when either
				// side is null. This keeps feature and target aligned by index.
				List<Double> nullStrippedFeature = new ArrayList<>();
				List<Double> nullStrippedTarget = new ArrayList<>();
				// Extracting sample pairs without null in either the feature or the target
				for (int eachSampleIndex = 0; eachSampleIndex < feature.size(); eachSampleIndex++) {
					Double featureSample = feature.get(eachSampleIndex);
					Double targetSample = target.get(eachSampleIndex);
					if (featureSample == null || targetSample == null)
							continue;
					nullStrippedFeature.add(featureSample);
					nullStrippedTarget.add(targetSample);
				}
				feature = nullStrippedFeature;
				target = nullStrippedTarget;
			}
			
			// Binary switching of regression and classification cases
			switch (currentEvaluationPredictionCase) {
				case REGRESSION:
					try {
						predictivePowerScore = ppsRegression(feature, target);
					} catch (Exception exception) {
						// A failing model still fills its cell with 0. The error is reported
						// through the returned object rather than being thrown.
						predictivePowerScore = 0d;
						failedEvaluation = new JSONObject()
								.put("Target", targetIndex)
								.put("Feature", featureIndex)
								.put("Error message", exception.getMessage());
					}
					break;
				case CLASSIFICATION:
					try {
						predictivePowerScore = ppsClassification(feature, target);
					} catch (Exception exception) {
						predictivePowerScore = 0d;
						failedEvaluation = new JSONObject()
								.put("Target", targetIndex)
								.put("Feature", featureIndex)
								.put("Error message", exception.getMessage());
					}
					break;
				default:
					break;
			}
			break;
		}
		// Each (target, feature) pair owns exactly one cell, so concurrent tasks write disjoint
		// cells and need no lock on the matrix.
		ppsMatrix[targetIndex][featureIndex] = predictivePowerScore;	// each target-feature pair writes its own cell
		return failedEvaluation;
	}
	
	/**
	 * Cross-validated PPS of a continuous target, based on the normalized MAE of a decision tree
	 * @param feature
	 * @param target
	 * @return
	 * @throws MLException
	 */
	private double ppsRegression(List<Double> feature, List<Double> target) throws MLException {
		// Creating random indices for cross validation
		CrossValidation crossValidation = new CrossValidation().kFold(target.size(), crossValidationFolds, true);
		
		// Training rows are single-element lists whose equality compares the value. A fold is
		// skipped when all its training feature values are equal.
		int foldsAccounted = 0;	// folds whose training feature has a single distinct value are ignored
		
		double ppsRegression = 0;
		double modelError;	// Mean error of model, lesser the mean absolute error better the model to predict the target
		// The baseline is computed once over the whole target, not per fold.
		double baselineMAE = baselineMAE(target);	// Calculating error of a baseline to consider for normalization of model's error
		
		for (int eachCrossValidationFold = 0; eachCrossValidationFold < crossValidationFolds; eachCrossValidationFold++) {
			// Extracting sampled training set into a local variable for further processing
			ArrayList<ArrayList<Double>> trainingFeature = getSelectiveFeatureSamples(feature, crossValidation.trainIndices[eachCrossValidationFold]);
			
			/*
			 * Building the model on the training set only and evaluating it on the test set
			 */
			if (trainingFeature.stream().distinct().count() > 1) {	// with a single distinct value the model predicts the same label for every example
				DecisionTreeBuilder decisionTreeBuilder = new DecisionTreeBuilder();
				TreeNode treeNode = decisionTreeBuilder.dTreeBuilder(DecisionTreeBuilder.TargetType.CONTINUOUS, trainingFeature, getSelectiveTargetSamples(target, crossValidation.trainIndices[eachCrossValidationFold]),
						2, feature.size());	// DataType must be double
				
				// The model is scored only on the test fold it was not trained on.
				modelError = PPSUtils.mae(
						getSelectiveTargetSamples(target, crossValidation.testIndices[eachCrossValidationFold]), 
						decisionTreeBuilder.query(treeNode, DecisionTreeBuilder.TargetType.CONTINUOUS, getSelectiveFeatureSamples(feature, crossValidation.testIndices[eachCrossValidationFold])));
				
				ppsRegression += normalizedMAE(modelError, baselineMAE);
				foldsAccounted++;
			}
		}

		// The sum is averaged over the folds actually used. For example, if 5 folds are requested,
		// 2 are skipped, and the rest sum to 2.4, the score is 0.8. If every fold is skipped, the
		// score is 0.
		return foldsAccounted == 0 ? 0 : (ppsRegression / foldsAccounted);
	}
	
	/**
	 * Cross-validated PPS of a categorical target, based on the normalized weighted F1 of a decision tree
	 * @param feature
	 * @param target
	 * @return
	 * @throws MLException
	 */
	private double ppsClassification(List<Double> feature, List<Double> target) throws MLException {
		// Creating indices for stratified k-folds of cross-validation
		CrossValidation crossValidation = new CrossValidation().stratified_kFold(target.stream().mapToInt(eachTargetSample -> eachTargetSample.intValue()).toArray(), crossValidationFolds);
		
		int foldsAccounted = 0;	// folds whose training feature has a single distinct value are ignored
		
		double ppsClassification = 0;
		double modelError;
		// The baseline uses the same int truncation as the folds, over the whole target.
		double baselineF1 = baselineF1(target.stream().mapToInt(d -> d.intValue()).toArray());
		
		for (int eachCrossValidationFold = 0; eachCrossValidationFold < crossValidationFolds; eachCrossValidationFold++) {
			ArrayList<ArrayList<Double>> trainingFeature = getSelectiveFeatureSamples(feature, crossValidation.trainIndices[eachCrossValidationFold]);
			
			if (trainingFeature.stream().distinct().count() > 1){
			
				DecisionTreeBuilder decisionTreeBuilder = new DecisionTreeBuilder();
				TreeNode treeNode = decisionTreeBuilder.dTreeBuilder(DecisionTreeBuilder.TargetType.ORDINAL, trainingFeature, getSelectiveTargetSamples(target, crossValidation.trainIndices[eachCrossValidationFold]), 2, feature.size());
				
				int[] testIndices = crossValidation.testIndices[eachCrossValidationFold];
				modelError = PPSUtils.F1Score(
						IntStream.range(0, testIndices.length)
								.map(actualValue -> target.get(testIndices[actualValue]).intValue()).toArray(),
						decisionTreeBuilder.query(treeNode, DecisionTreeBuilder.TargetType.ORDINAL, getSelectiveFeatureSamples(feature, testIndices))
								.stream()
								.mapToInt(predictedValue -> predictedValue.intValue()).toArray(),
						PPSUtils.F1_AVERAGE.WEIGHTED);
				
				ppsClassification += normalizedF1(modelError, baselineF1);
				foldsAccounted++;
			}
		}
		
		return foldsAccounted == 0 ? 0 : (ppsClassification / foldsAccounted);
	}
	
	/**
	 * A model worse than the baseline scores 0. Otherwise, for example, model MAE 2 against
	 * baseline MAE 5 gives 1 - 0.4 = 0.6.
	 */
	private double normalizedMAE(double modelMAE, double baselineMAE) {
		// if normalized value is 1 perfect, 0 as bad 
		if (modelMAE > baselineMAE)
			return 0;
		
		return 1 - (modelMAE / baselineMAE);
	}
	
	/**
	 * <p><b>Logic</b>
	 * <li> Baseline predicts the mean or the median of the target (depending on maeScoreType) for every instance
	 * 
	 * @param actual
	 * @return
	 * @throws MLException
	 */
	private double baselineMAE(List<Double> actual) throws MLException {
		ArrayList<Double> baselineList = null;
		switch (maeScoreType) {
			case MEAN:
				// A constant prediction of the same length as actual, so mae compares element by
				// element.
				baselineList = new ArrayList<>(Collections.nCopies(actual.size(), PPSUtils.mean(actual)));	// Creates constant length ArrayList
				break;
			case MEDIAN:
				baselineList = new ArrayList<>(Collections.nCopies(actual.size(), PPSUtils.median(actual)));
				break;
		}
		
		return PPSUtils.mae(actual, baselineList);
	}
	
	/**
	 * A model below the baseline scores 0. Otherwise, for example, model 0.8 against baseline 0.6
	 * gives 0.2 / 0.4 = 0.5.
	 */
	private double normalizedF1(double modelF1, double baselineF1) {
		if (modelF1 < baselineF1)
			return 0;

		return (modelF1 - baselineF1) / (1 - baselineF1);
	}
	
	private double baselineF1(int[] actual) throws MLException {
		// calculating baseline F1 depending on f1ScoreType
		switch (f1ScoreType) {
		case FREQUENTLY_OCCURING:
			return frequentF1(actual);
		case RANDOMLY_SHUFFLED:
			return randomF1(actual);
		case MAX:
			return maxF1(actual);
		default:
			return Double.NaN;
		}
	}
	
	/**
	 * Weighted F1 of predicting the most frequent class for every sample
	 * @param actual
	 * @return
	 * @throws MLException
	 */
	private double frequentF1(int[] actual) throws MLException {
		// Counting label distribution
		HashMap<Integer, Integer> classOccurrenceMap = new HashMap<>();
		for (int eachSample : actual)
			if (classOccurrenceMap.containsKey(eachSample))
				classOccurrenceMap.put(eachSample, (classOccurrenceMap.get(eachSample) + 1));
			else
				classOccurrenceMap.put(eachSample, 1);
		
		// Identifying frequently occurring class; stays 0 unless some class occurs more than once
		int frequentlyOccurringClass = 0;
		// Starting at 1 means only a class seen at least twice can replace the default of 0. Among
		// classes with equal counts, "first" follows HashMap iteration order, not the order in
		// actual.
		int frequentClassOccurrence = 1;
		Set<Map.Entry<Integer, Integer>> classOccurrenceSet = classOccurrenceMap.entrySet();
		for (Map.Entry<Integer, Integer> classAndOccurrence : classOccurrenceSet)
			if (classAndOccurrence.getValue() > frequentClassOccurrence) {	// first class wins on equal occurrence
				frequentlyOccurringClass = classAndOccurrence.getKey();
				frequentClassOccurrence = classAndOccurrence.getValue();
			}
		
		// Creating frequent class array
		int[] frequentClassArray = new int[actual.length];
		Arrays.fill(frequentClassArray, frequentlyOccurringClass);
		return PPSUtils.F1Score(actual, frequentClassArray, PPSUtils.F1_AVERAGE.WEIGHTED);
	}
	
	/**
	 * Weighted F1 of predicting a random shuffle of the actual values
	 * @param actual
	 * @return
	 * @throws MLException
	 */
	private double randomF1(int[] actual) throws MLException {
		// shuffling randomly
		int actualLength = actual.length;
		int[] randomShuffledArray = new int[actualLength];
		// The shuffle works on a copy because actual is also the reference it is scored against.
		System.arraycopy(actual, 0, randomShuffledArray, 0, actualLength);
		
		// MathArrays.shuffle draws from a new random generator on each call, so this baseline, and
		// the scores built on it, can differ between runs.
		MathArrays.shuffle(randomShuffledArray);
		return PPSUtils.F1Score(actual, randomShuffledArray, PPSUtils.F1_AVERAGE.WEIGHTED);
	}

	/**
	 * Larger of the random and the frequent baseline F1
	 * @param actual
	 * @return
	 * @throws MLException
	 */
	private double maxF1(int[] actual) throws MLException {
		double randomF1 = randomF1(actual);
		double frequentF1 = frequentF1(actual);
		
		// Ties return the frequent-class baseline.
		return randomF1 > frequentF1 ? randomF1 :frequentF1;
	}
	
	private ArrayList<Double> getSelectiveTargetSamples(List<Double> samples, int[] selectionIndices) {
		return IntStream.range(0, selectionIndices.length)
				.mapToDouble(i -> samples.get(selectionIndices[i]))
				.boxed()
				.collect(Collectors.toCollection(ArrayList::new));
	}

	// Each selected sample is wrapped into its own single-element list
	private ArrayList<ArrayList<Double>> getSelectiveFeatureSamples(List<Double> samples, int[] selectionIndices) {
		ArrayList<ArrayList<Double>> arrayLists = new ArrayList<>();
		IntStream.range(0, selectionIndices.length).forEachOrdered(eachSample -> arrayLists
				.add(new ArrayList(Arrays.asList(samples.get(selectionIndices[eachSample])))));
		
		return arrayLists;
	}

	/**
	 * method {@link PPS#getUnModifiableDataLists() getUnModifiableDataLists() } &nbsp;} retrieves data, can be stored using the method {@link PPS#setUnModifiableDataLists(ArrayList) setUnModifiableDataLists()} &nbsp;}
	 * @return unmodifiableDataLists
	 */
	public ArrayList<List<Double>> getUnModifiableDataLists() {
		// Returns the internal list itself; its inner lists are the unmodifiable views set up by
		// the constructors.
		return unmodifiableDataLists;
	}

	/**
	 * method {@link PPS#setUnModifiableDataLists(ArrayList) setUnModifiableDataLists() } &nbsp;} stores the reference of the input list
	 * @param unmodifiableDataLists
	 * @return this
	 */
	protected PPS setUnModifiableDataLists(ArrayList<List<Double>> unmodifiableDataLists) {
		// Stores the reference only. Prediction cases and null flags are not recomputed for the
		// new data.
		this.unmodifiableDataLists = unmodifiableDataLists;
		return this;
	}

	/**
	 * method {@link PPS#getVariableWisePredictionCase() getVariableWisePredictionCase() } &nbsp;} returns array of type {@link PredictionCase PredictionCase} &nbsp;} which has certain predefined target-wise prediction cases, following is list of cases
	 * <li> Regression
	 * <li> Classification
	 * <li> Target is Id
	 * <li> Target is a constant
	 * 
	 * @return variablewisePredictionCase
	 */
	public PredictionCase[] getVariableWisePredictionCase() {
		return variableWisePredictionCase;
	}

	/**
	 * method {@link PPS#getVariableWisePredictionCase(PredictionCase[]) getVariableWisePredictionCase(PredictionCase[]) } &nbsp;} stores the reference of the input array of type {@link PredictionCase PredictionCase} &nbsp;}
	 * 
	 * @param variablewisePredictionCase
	 * @return this
	 */
	protected PPS getVariableWisePredictionCase(PredictionCase[] variablewisePredictionCase) {
		this.variableWisePredictionCase = variablewisePredictionCase;
		return this;
	}

	/**
	 * method {@link PPS#getPPSMatrix() getPPSMatrix()} &nbsp;} returns matrix of type array of array of primitive double, can be stored using the method {@link PPS#setPPSMatrix(double[][]) setPPSMatrix() } &nbsp;}
	 * @return ppsMatrix
	 */
	public double[][] getPPSMatrix() {
		return ppsMatrix;
	}

	protected PPS setPPSMatrix(double[][] ppsMatrix) {
		this.ppsMatrix = ppsMatrix;
		return this;
	}

	/**
	 * method {@link PPS#getContainsNull() getContainsNull()} &nbsp;} returns primitive array of type boolean, can be stored using the method {@link PPS#setContainsNull(boolean[]) setContainsNull() } &nbsp;}
	 * @return containsNull
	 */
	public boolean[] getContainsNull() {
		return containsNull;
	}

	protected PPS setContainsNull(boolean[] containsNull) {
		this.containsNull = containsNull;
		return this;
	}

	public Integer getCrossValidationFolds() {
		return crossValidationFolds;
	}

	protected PPS setCrossValidationFolds(int crossValidationFolds) {
		this.crossValidationFolds = crossValidationFolds;
		return this;
	}

	public MAE_ScoreType getMAEScoreType() {
		return maeScoreType;
	}

	protected PPS getMAEScoreType(MAE_ScoreType maeScoreType) {
		this.maeScoreType = maeScoreType;
		return this;
	}

	public F1_ScoreType getF1ScoreType() {
		return f1ScoreType;
	}

	protected PPS setF1ScoreType(F1_ScoreType f1ScoreType) {
		this.f1ScoreType = f1ScoreType;
		return this;
	}
}
