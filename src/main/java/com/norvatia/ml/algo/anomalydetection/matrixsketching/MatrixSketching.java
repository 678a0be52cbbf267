package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.rpca.OutlierDetector;
import com.norvatia.ml.algo.causalinference.pcmci.PCMCI;
import com.norvatia.ml.algo.causalinference.pcmci.SignificantLinks;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.linear.DiagonalMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.stat.StatUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Matrix Sketching for Anomaly Detection
 * 
 * Uses Frequent Directions algorithm to find out the low rank approximated
 * subspace, onto which projections are done to identify the anomalies from query
 * data points against a threshold/criterion value
 * 
 */
public class MatrixSketching implements Serializable {

	private static final Logger LOGGER = Logger.getLogger(MatrixSketching.class.getName());
	private static final long serialVersionUID = 1L;

	// Anomaly scores from query data points
	private List<Double> scores = null;
	// normal indices from query data points
	private List<Integer> normalIndices = null;
	// anomalous indices from query data points
	private List<Integer> anomalyIndices = null;
	// Identified multivariate anomalies
	private Map<Integer, Map<String, Double>> explanation = null;
	/**
	 * Maps anomaly index to attribute name to "Rise", "Fall", "CausingAttributes",
	 * "CombinatorialEffect" or "Insufficient lookUp data", and then to values.
	 */
	private Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation = null;
	// Sketch from previous data points
	protected SketchMatrix sketch = null;
	// To hold normalized normal points
	private RealMatrix processedNormalPoints = null;

	protected List<Double> getAnomalyScores() {

		return scores;
	}

	public List<Integer> getNormalIndices() {

		return normalIndices;
	}

	public List<Integer> getAnomalyIndices() {

		return anomalyIndices;
	}

	public Map<Integer, Map<String, Double>> getExplanation() {

		return explanation;
	}

	public Map<Integer, Map<String, Map<String, Map<String, Double>>>> getDeepExplanation() {

		return deepExplanation;
	}

	public SketchMatrix getSketch() {

		return sketch;
	}

	public void setSketch(SketchMatrix sketch) {

		this.sketch = sketch;
	}

	protected RealMatrix getProcessedNormalPoints() {

		return processedNormalPoints;
	}

	/**
	 * Train Matrix Sketching with training matrix
	 * 
	 * @param trainingData        Training data points, trained batch wise if
	 *                            total dimension reaches 4096.
	 * @param sketchingAlgorithm  Matrix sketching type, either fast
	 *                            (randomizedSketchUpdate) or accurate
	 *                            (sketchUpdate).
	 * @param deepExplain         Deeper explanation for identified anomalies, if
	 *                            requested.
	 * @param causalExplain       Causal explanation for identified anomalies, if
	 *                            requested.
	 * @param customSplit         Framework dependent dailyfeature - day mapping
	 *                            with customSplit=true.
	 * @param preNormalize        Pre-normalize input training data
	 * @param cdIdentificationWindow  Concept drift identification window
	 * @param minDataPointsForPCMCI  Min data points for PCMCI to start
	 * @param lag                 Lag interval
	 * @param conceptDriftTolerance  Tolerance to accept concept drift
	 * @param granularity         Static or dynamic anomaly detection
	 * @param attributeOrder      Sketch Attribute order
	 * @throws MLException        When dimensions mismatch or too many features
	 */
	public void train(double[][] trainingData, StreamingAnomalyDetector.MatrixSketchingType sketchingAlgorithm,
			boolean deepExplain, boolean causalExplain, boolean customSplit, boolean preNormalize,
			int cdIdentificationWindow, int minDataPointsForPCMCI, int lag, double conceptDriftTolerance,
			StreamingAnomalyDetector.Granularity granularity, JSONArray attributeOrder) throws MLException {

		// trainingData must have at least one row. Here rows are samples and columns are features,
		// the reverse of the transposed matrices used below.
		int featureSpace = trainingData[0].length;
		int sampleSize = trainingData.length;

		if (featureSpace > MatrixSketchingParameters.MAX_FEATURE_SPACE) {

			throw new MLException(StatusCode.BAD_REQUEST, "Currently supports only 180 features !", null);
		}

		LOGGER.log(Level.INFO, "MX train: [featureSpace : {0}; sampleSize: {1}; deepExplain: {2}]",
				new Object[] { featureSpace, sampleSize, deepExplain });

		// Initialize Sketch
		sketch = new SketchMatrix();
		sketch.setDeepExplain(deepExplain);
		sketch.setCausalExplain(causalExplain);
		sketch.setCustomSplit(customSplit);
		sketch.setNoOfFeatures(featureSpace);
		sketch.setSketchingAlgorithm(sketchingAlgorithm);
		sketch.setConceptDriftTracker(new ConceptDriftTracker(cdIdentificationWindow, conceptDriftTolerance));
		// attributeOrder must be non-null. An empty array means attributes are named by index;
		// otherwise it needs exactly one name per feature.
		if (!attributeOrder.isEmpty() && attributeOrder.length() != featureSpace)
			throw new MLException(StatusCode.BAD_REQUEST, " Dimension mismatch ! Feature space with attribute order. ",
					null);
		sketch.setAttributeOrder(attributeOrder);
		sketch.setWeeklyUpdate(false);
		
		// Calculate causal links for base profile trained
		if (causalExplain && granularity.equals(StreamingAnomalyDetector.Granularity.STATIC)) {

			if (sampleSize > minDataPointsForPCMCI) {

				// Only the last 12 samples feed PCMCI. copyOfRange fails if sampleSize is below
				// 12, so minDataPointsForPCMCI needs to be at least 11.
				PCMCI pcmci = new PCMCI(
						Arrays.copyOfRange(trainingData, sampleSize - 12, sampleSize),
						PCMCI.CondTest.PAR_CORR, null);

				HashMap<String, List<SignificantLinks>> results = pcmci.runPCMCI(MatrixSketchingParameters.PCMCI_MIN_LAG, lag, MatrixSketchingParameters.PCMCI_MAX_CONDITIONS_PX,
						MatrixSketchingParameters.PCMCI_MAX_CONDITIONS_PY, MatrixSketchingParameters.PCMCI_MAX_CONDITION_DIMENSION,
						MatrixSketchingParameters.PCMCI_MAX_COMBINATIONS, null, MatrixSketchingParameters.PCMCI_ALPHA,
						null, 0.5);

				sketch.setCausalLinks(results);
				// Weekly update is switched on before the batch training below, so the training,
				// batch and query matrices all get normalize applied.
				sketch.setLastUpdatedWeekDay(7);
				sketch.setWeeklyUpdate(true);
			}
		}

		// Batches keep featureSpace × batchSize below the matrix bound: batchSize = bound /
		// featureSpace, using integer division.
		boolean batchTrain = ((featureSpace * sampleSize) >= MatrixSketchingParameters.REAL_MATRIX_UPPER_BOUND);

		int batchSize = batchTrain ? (MatrixSketchingParameters.REAL_MATRIX_UPPER_BOUND / featureSpace) : sampleSize;

		double[][] batchTrainMatrix = new double[batchSize][featureSpace];

		// Populate / transfer training data for 1st batch
		System.arraycopy(trainingData, 0, batchTrainMatrix, 0, batchSize);

		// LookUp Considering customized day split, framed from all training points, not only the first batch
		if (deepExplain && customSplit && granularity.equals(StreamingAnomalyDetector.Granularity.STATIC))
			frameLookUp(MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getMatrixTranspose(trainingData)));

		train(MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getMatrixTranspose(batchTrainMatrix)), deepExplain,
				customSplit, preNormalize, granularity);

		if (batchTrain) {

			// numberOfBatches includes the first batch already trained above, which is why the
			// loop starts at 1. Example: 1000 samples and batchSize 400 give batches 0 and 1 plus
			// 200 leftover rows.
			int numberOfBatches = sampleSize / batchSize;
			int leftoverPoints = sampleSize % batchSize;

			for (int eachbatch = 1; eachbatch < numberOfBatches; eachbatch++) {

				// Transfer batch/chunk wise
				// Continue addToSketch process
				// last chunk may have dimension less than batch size => leftoverPoints
				System.arraycopy(trainingData, eachbatch * batchSize, batchTrainMatrix, 0, batchSize);

				addToSketch(MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getMatrixTranspose(batchTrainMatrix)));
			}

			// if leftoverPoints have not been added in the loop
			// carry out addToSketch to include them
			if (0 < leftoverPoints) {

				// A fresh array of leftoverPoints rows, so the last update carries no rows from
				// the previous batch.
				batchTrainMatrix = new double[leftoverPoints][featureSpace];

				System.arraycopy(trainingData, numberOfBatches * batchSize, batchTrainMatrix, 0, leftoverPoints);
				addToSketch(MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getMatrixTranspose(batchTrainMatrix)));
			}
		}
	}

	/**
	 * Train Matrix Sketching with training matrix
	 * 
	 * @param trainingMatrix  Training batch with features as rows.
	 * @param deepExplain     Deeper explanation for identified anomalies, if
	 *                        requested.
	 * @param customSplit     Framework dependent dailyfeature - day mapping with
	 *                        customSplit=true.
	 * @param preNormalize    Pre-normalize input training data
	 * @param granularity     Static or dynamic anomaly detection 
	 * @throws MLException    When dimensions mismatch
	 */
	private void train(RealMatrix trainingMatrix, boolean deepExplain, boolean customSplit, boolean preNormalize,
			StreamingAnomalyDetector.Granularity granularity) throws MLException {

		int featureSpace = trainingMatrix.getRowDimension();

		// reducedDimension = (#features) / 3
		int reducedDimension = (featureSpace > 3) ? (featureSpace / 3) : 1;
		// ell = sqrt (#features)
		int ell = (int) Math.sqrt(featureSpace);

		sketch.setReducedDimension(reducedDimension);
		sketch.setEll(ell);

		if (deepExplain && granularity.equals(StreamingAnomalyDetector.Granularity.STATIC) ) {

			if (!customSplit) // a custom split has its day look-up framed by the caller
				sketch.setGranularitySpecificLookUp(trainingMatrix.copy());
		}

		if (preNormalize) {

			double[] scalingRanges = new double[featureSpace];
			double[] mins = new double[featureSpace]; 
			double min = 0.0, range = 0.0;
			RealVector eachRowVector = null;

			for (int eachRow = 0; eachRow < featureSpace; eachRow++) {

				// min -> 0 ; max -> 1
				eachRowVector = trainingMatrix.getRowVector(eachRow);			

				min = eachRowVector.getMinValue();
				range = eachRowVector.getMaxValue() - min;

				if ( range != 0 ) 
				{
					// getRowVector returns a copy, and the scaled copy is written back. Example:
					// row 2, 4, 6 has min 2 and range 4 and becomes 0, 0.5, 1. A constant row
					// (range 0) is left as is, but its min and zero range are still stored.
					trainingMatrix.setRowVector(
							eachRow,
							eachRowVector.mapSubtractToSelf(min).mapDivideToSelf(range)
							);
				}
				
				mins[eachRow] = min;
				scalingRanges[eachRow] = range;
			}

			// Store scaling info so that query points can be normalized
			sketch.setMinRanges(mins);
			sketch.setScalingRanges(scalingRanges);
		}

		if (sketch.getWeeklyUpdate())
			StreamingAnomalyDetector.normalize(trainingMatrix);

		// No previous sketch while training
		if (sketch.getSketchingAlgorithm() == StreamingAnomalyDetector.MatrixSketchingType.SKETCH_UPDATE)
			sketchUpdate(null, trainingMatrix, featureSpace, ell, reducedDimension);
		else
			randomizedSketchUpdate(null, trainingMatrix, featureSpace, ell, reducedDimension);

		//All normal points as we have no query points

		RealMatrix projection = projection(trainingMatrix);
		computeScores(projection);

		// Set calculated Auto threshold parameters
		sketch.setCurrentThreshold(Collections.max(scores));

		// Set calculated custom threshold parameters
		double[] anomalyScoresArray = scores.stream().mapToDouble(x -> x).toArray();
		// StatUtils.variance is the n−1 sample variance, matching updateThreshold. Example: scores
		// 1, 2, 3 give mean 2, variance 1 and custom threshold 3. A single training point gives
		// variance 0.
		double mean = StatUtils.mean(anomalyScoresArray);
		double variance = StatUtils.variance(anomalyScoresArray, mean);

		double threshold = mean + Math.sqrt(variance);

		// These seed the running update in updateThreshold. The stored size must be at least 1
		// there, or its n−1 divisor is zero on the first score.
		sketch.setCurrentSize(anomalyScoresArray.length);
		sketch.setCurrentMean(mean);
		sketch.setCurrentVariance(variance);
		sketch.setCurrentCustomThreshold(threshold);
	}

	/**
	 * Detects anomalies for current data points in the query.
	 * 
	 * @param currentPoints
	 *            query data points matrix.
	 * @param causalExplain
	 *            If causal explanation is needed.
	 * @param doADFT
	 *            Do Augmented Dickey Fuller Test on input data
	 * @param forceDiff
	 *            To force first order differencing on points
	 * @param isCount
	 *            Indicates whether input data is cumulative count
	 * @param isPercentage
	 *            Indicates whether input data is expressed as percentage
	 * @param reportAsInteger
	 *            Report integer discrepancies and their values, if any
	 * @param suppressNegatives
	 *            Suppress negative predictions
	 * @param updateOnQuery
	 *            Update Matrix Sketch on Query
	 * @param leastSeason
	 *            Least season for RPCA
	 * @param criterionValue
	 * 			Custom threshold or anomaly percentage based on selected criterion = MSE OR Percentage.
	 * @param causalThreshold
	 * 			Casual threshold value.
	 * @param criterion
	 *            Criterion to detect anomaly among type set threshold, auto set threshold, custom
	 *                     auto set threshold and anomaly percentage.
	 * @param pastWeek
	 *            Past week points
	 * @param timeInstance
	 *            Time of the query
	 * @param currentGranularity 
	 * 			 Whether static anomaly detection is used or dynamically built profile 
	 * @param attributeOrder 
	 * 			 Trained attribute order
	 * @param rpcaThreshold 
	 * 			 Predefined threshold confidence in RPCA
	 * @param rpcaFilterAnomaliesBelow
	 * 			Filter for RPCA anomalies
	 * @param rpcaFilterUpperAnomaliesBelow 
	 * 			Filter for RPCA upper anomalies
	 * @param rpcaFilterLowerAnomaliesBelow 
	 * 			Filter for RPCA lower anomalies
	 * @throws MLException
	 *             When insufficient data for current points
	 */
	public void detect(RealMatrix currentPoints, boolean causalExplain, boolean doADFT, boolean forceDiff,
			boolean isCount, boolean isPercentage, boolean reportAsInteger, boolean suppressNegatives,
			boolean updateOnQuery, int leastSeason, double criterionValue, double causalThreshold,
			StreamingAnomalyDetector.MatrixSketchingCriterion criterion, RealMatrix pastWeek, Calendar timeInstance,
			StreamingAnomalyDetector.Granularity currentGranularity, JSONArray attributeOrder, double rpcaThreshold,
			double rpcaFilterAnomaliesBelow, double rpcaFilterUpperAnomaliesBelow, double rpcaFilterLowerAnomaliesBelow)
			throws MLException {

		CurrentTime currentTime = null;
		Boolean deepExplain = sketch.isDeepExplain();
		Boolean customSplit = sketch.getCustomSplit();

		if (deepExplain) {

			// currentTime is built only with deepExplain, and every later use of it is under
			// deepExplain.
			currentTime = new CurrentTime(timeInstance);

			// Without a custom split, the day-wise lookUp is merged into a single matrix on the
			// first deep-explained query.
			if (!customSplit && (sketch.getGranularitySpecificLookUp() == null)) {

				mergeLookUp(currentTime.dayOfWeek);
			}
		}

		// Query points are columns and features are rows, as in the transposed training matrix.
		int n = currentPoints.getColumnDimension();
		int featureSpace = sketch.getNoOfFeatures();
		int ell = sketch.getEll();
		int reducedDimension = sketch.getReducedDimension();

		LOGGER.log(Level.INFO,
				"MX detect: [currentPoints: {0}; featureSpace: {1}; reducedDimension: {2}; deepExplain: {3}; causalExplain: {4}; updateOnQuery: {5}]",
				new Object[] { n, featureSpace, reducedDimension, deepExplain, causalExplain,updateOnQuery });

		double threshold = 0;
		StreamingAnomalyDetector.MatrixSketchingType sketchingAlgorithm = sketch.getSketchingAlgorithm();
		// Only the copy is scaled; currentPoints keeps raw values for explanations and the lookUp.
		RealMatrix normalizedLatestInput = currentPoints.copy();
		double[] scalingRanges = sketch.getScalingRanges();

		if (scalingRanges != null)
			StreamingAnomalyDetector.preNormalize(normalizedLatestInput, scalingRanges, sketch.getMinRanges());

		Boolean weeklyUpdate = sketch.getWeeklyUpdate();
		if (weeklyUpdate != null && weeklyUpdate)
			StreamingAnomalyDetector.normalize(normalizedLatestInput);

		RealMatrix projection = projection(normalizedLatestInput);
		computeScores(projection);

		normalIndices = new ArrayList<>();
		anomalyIndices = new ArrayList<>();

		if (criterion != StreamingAnomalyDetector.MatrixSketchingCriterion.PERCENTAGE) {

			// Any other criterion falls back to the automatic threshold.
			switch(criterion) {

			case AUTO_SET_THRESHOLD: 

				threshold = sketch.getCurrentThreshold();
				break;

			case CUSTOM_AUTO_SET_THRESHOLD:

				threshold = sketch.getCurrentCustomThreshold();
				break;

			case MANUALLY_SET_THRESHOLD:

				threshold = criterionValue;
				break;

			default:

				threshold = sketch.getCurrentThreshold();
			}

			for (int eachScore = 0; eachScore < scores.size(); eachScore++) {

				// The comparison is strictly greater, so a score equal to the threshold counts as
				// normal. Under AUTO_SET_THRESHOLD the threshold is set in train to the largest
				// training score.
				if (scores.get(eachScore) > threshold)
				{
					anomalyIndices.add(eachScore);
				}
				else
				{
					normalIndices.add(eachScore);
				}
			}
		}
		else {

			// criterionValue is a fraction of this batch, truncated toward zero. With n = 7, a
			// value of 0.2 gives 1 anomaly and 0.1 gives 0.
			int netAnomalyCount = (int) (n * criterionValue);

			ArrayList<Double> sortedList = new ArrayList<>(scores);
			ArrayList<Double> anomalyScoresCopy = new ArrayList<>(scores);

			Collections.sort(sortedList, Collections.reverseOrder());

			for (int eachScore = 0; eachScore < sortedList.size(); eachScore++) {

				// indexOf finds only the first match, so each visited score is bumped by 1 in the
				// copy to resolve ties. Example: scores [5, 3, 5] sort to [5, 5, 3]. The first 5
				// maps to index 0 and the copy becomes [6, 3, 5], so the second 5 maps to index 2.
				double value = sortedList.get(eachScore);

				// indexOf gives index of 1st occurrence 
				// repeating values may give same index again and again for same value
				// so that second highest anomaly score becomes third
				// so avoid redundant repeatation by altering the value
				int index = anomalyScoresCopy.indexOf(value);

				// Pick highest netAnomalyCount values as anomalies, the rest as normal
				if (eachScore < netAnomalyCount)
					anomalyIndices.add(index);
				else
					normalIndices.add(index);

				// replace visited value in Anomaly score with +1 resolution
				// so that next repetition has distinct value
				anomalyScoresCopy.set(index, value + 1);
			}
		}

		// Ascending order makes the per-anomaly chronology updates at the end of the loop go in
		// time order. normalIndices is not sorted, and under PERCENTAGE it stays in descending
		// score order.
		Collections.sort(anomalyIndices);

		int anomalyIndex = 0, precisionScale = 0;
		double eachElement = 0.0;

		String attributeName = null;

		// Remove those pending for deletion from detecting anomalies
		JSONArray pendingDeletions = sketch.getPendingDeletions();

		HashSet<Object> pendingDeletionsSet = new HashSet<>();

		if (pendingDeletions != null && !pendingDeletions.isEmpty()) 
			pendingDeletionsSet.addAll(pendingDeletions.toList());


		Map<String, Double> identifiedAttributes = null;
		Map<String, Map<String, Map<String, Double>>> contributingAttributes = null;
		Map<String, Map<String, Double>> riseOrFall = null;
		RealVector columnProjection = null;
		Map<String, List<SignificantLinks>> causalLinks = null;
		Map<String, Double> causalParents = null;

		// Causal explanation initializations
		if (causalExplain)
			causalLinks = sketch.getCausalLinks();

		ConceptDriftTracker conceptDriftTracker = sketch.getConceptDriftTracker();

		if (conceptDriftTracker == null) {

			conceptDriftTracker = new ConceptDriftTracker();
			sketch.setConceptDriftTracker(conceptDriftTracker);
		}

		if (conceptDriftTracker.getDetectedAttributesChronology() == null) {

			conceptDriftTracker.setDetectedAttributesChronology(new LinkedList<>());
		}

		// The chronology index arithmetic below treats the last n entries as this batch's points.
		conceptDriftTracker.update(anomalyIndices, n);

		if (anomalyIndices != null) {

			// Only one of the two maps is rebuilt per call; the other keeps its previous content.
			if (deepExplain)
				deepExplanation = new LinkedHashMap<Integer, Map<String, Map<String, Map<String, Double>>>>();
			else
				explanation = new LinkedHashMap<Integer, Map<String, Double>>();

			LOGGER.log(Level.INFO, "MX detect: [total anomaly indices: {0}] ",
					new Object[] { anomalyIndices.size() });

			// For each anomaly identify the significant attributes
			boolean hasOrder = (attributeOrder == null) ? false : (attributeOrder.isEmpty()) ? false : true;

			for (int eachAnomaly = 0; eachAnomaly < anomalyIndices.size(); eachAnomaly++) {

				// Initialize
				if (deepExplain)
					contributingAttributes = new LinkedHashMap<String, Map<String, Map<String, Double>>>();
				else
					identifiedAttributes = new HashMap<String, Double>();

				anomalyIndex = anomalyIndices.get(eachAnomaly);
				columnProjection = projection.getColumnVector(anomalyIndex);

				// Estimate precision scale based on maximum projection value
				precisionScale = precisionScale(columnProjection.copy());

				for (int eachAttribute = 0; eachAttribute < columnProjection.getDimension(); eachAttribute++) {

					attributeName = (hasOrder) ? attributeOrder.getString(eachAttribute) : String.valueOf(eachAttribute);

					// Skip attributes with zero projection
					eachElement = columnProjection.getEntry(eachAttribute);

					// Only an exact 0.0 projection is skipped.
					if (eachElement != 0.0 ) {

						if (deepExplain) {

							if (!pendingDeletionsSet.contains(attributeName)) {

								riseOrFall = new HashMap<String, Map<String, Double>>();

								// getDataForRPCA returns a fresh list, so appending the query
								// value below leaves the stored lookUp untouched. The query value
								// goes last, and trainingPoints tells RPCA how many history values
								// precede it.
								List<Double> lookUp = getDataForRPCA(currentGranularity, currentTime.getDayOFWeek(),
										eachAttribute,customSplit);

								// total lookup available
								int trainingPoints = lookUp.size();

								// update concatenated lookUp with actual value
								lookUp.add(currentPoints.getEntry(eachAttribute, anomalyIndex));

								try {

									com.norvatia.ml.algo.anomalydetection.rpca.QueryResult result = new OutlierDetector()
											.detectOutlier(lookUp, doADFT, forceDiff, isCount, isPercentage,
											reportAsInteger, suppressNegatives, trainingPoints, 1, 12, leastSeason,
											rpcaThreshold, rpcaFilterAnomaliesBelow, rpcaFilterUpperAnomaliesBelow,
											rpcaFilterLowerAnomaliesBelow);

									if(causalExplain) {

										causalParents = new HashMap<String, Double>();

										// This point sits at chronology position size − n +
										// anomalyIndex, and each parent is looked up lag steps
										// earlier. Example: size 20, n 5, anomalyIndex 2 and lag 3
										// give position 17 and parent entry 14. The size check
										// keeps that index from going negative.
										if (causalLinks != null && causalLinks.containsKey(String.valueOf(eachAttribute))) {

											// get causal parents for current attribute from causal links
											// Identify those having matching anomalies from concept drift module										
											for (SignificantLinks eachLinks : causalLinks.get(String.valueOf(eachAttribute))) {

												// Skip links of the attribute to itself
												if (!eachLinks.getParents().equals(String.valueOf(eachAttribute))) {

													// Validate if anomalies for that time range has been identified by the current module
													// to ensure parent - attribute belong to the same anomaly window
													// (i.e.) [t - lag = auto regressive index]
													if (conceptDriftTracker.getDetectedAttributesChronology().size() - n + anomalyIndex >= eachLinks.getLag()) {

														// Attributes detected lag steps ago
														HashSet<String> pastAnomalies = conceptDriftTracker.getDetectedAttributesChronology(
															).get( conceptDriftTracker.getDetectedAttributesChronology().size()
																	- n + anomalyIndex - eachLinks.getLag());

														// Parent indices are mapped through attributeOrder
														// so they match the attribute names stored in the
														// chronology.
														if (pastAnomalies.contains(
																(hasOrder) ? attributeOrder.getString(Integer.parseInt(eachLinks.getParents()))
																		: eachLinks.getParents())
														&& (eachLinks.getVal() > causalThreshold)) {

															// The stored value is the link's lag, not its
															// strength.
															causalParents.put(
																	(hasOrder) ? attributeOrder.getString(Integer.parseInt(eachLinks.getParents())) 
																			: eachLinks.getParents(), 
																	(double) eachLinks.getLag()
																	);
														}
													}
												}
											}
										}
									}

									if (Utils.hasValue(result.getAnomalies())) {

										// RPCA upper, lower and combinatorial errors
										if (!result.getLowerAnomalies().isEmpty()) {

											// Only the first lower or upper anomaly is kept. When
											// both occur, CausingAttributes is written twice with
											// the same map.
											riseOrFall.put("Fall", result.getLowerAnomalies().get(0));

											if (causalExplain && currentGranularity.equals(StreamingAnomalyDetector.Granularity.STATIC)
													&& !causalParents.isEmpty())
												riseOrFall.put("CausingAttributes", causalParents);
										}

										if (!result.getUpperAnomalies().isEmpty()) {

											riseOrFall.put("Rise", result.getUpperAnomalies().get(0));

											if (causalExplain &&  currentGranularity.equals(StreamingAnomalyDetector.Granularity.STATIC)
													&& !causalParents.isEmpty())
												riseOrFall.put("CausingAttributes", causalParents);
										}
									} else {

										// RPCA found no single-series outlier for this attribute.
										riseOrFall.put("CombinatorialEffect", new HashMap<>());
									}

								} catch (MLException rpcaExceptions) {

									// A failing RPCA marks this attribute and the loop goes on;
									// other exception types end detect.
									riseOrFall.put("Insufficient lookUp data", new HashMap<>());
								}

								// Under deepExplain, attributes pending deletion are left out,
								// while the plain explanation keeps them.
								contributingAttributes.put(attributeName, riseOrFall);
							}
						} else {

							identifiedAttributes.put(attributeName, currentPoints.getEntry(eachAttribute, anomalyIndex));
						}
					}
				}

				if (deepExplain)
					deepExplanation.put(anomalyIndex, contributingAttributes);
				else
					explanation.put(anomalyIndex, identifiedAttributes);	

				// Update concept drift tracker
				conceptDriftTracker.updateDetectedAttributesChronology(anomalyIndex, n, new HashSet<>(
						(deepExplain) ?
								contributingAttributes.keySet() : identifiedAttributes.keySet()));
			}
		}

		if (updateOnQuery) {

			// For static profiles only
			if (deepExplain && !customSplit && currentGranularity.equals(StreamingAnomalyDetector.Granularity.STATIC)) {

				// This adds all query points, anomalies included, to the lookUp; the custom-split
				// path adds one normal point instead.
				updateLookUp(currentPoints);
			}

			// Works only if normal indices > 0
			if (normalIndices.size() > 0) {

				// The submatrix only fixes the shape, featureSpace × number of normals; its
				// columns are overwritten below.
				processedNormalPoints = normalizedLatestInput.getSubMatrix(0, featureSpace - 1, 0, normalIndices.size() - 1);

				// collect normal points and their scores
				List<Double> normalPointScores = IntStream.range(0, normalIndices.size())
						.mapToDouble(i -> {
							// Column i takes the i-th normal point in normalIndices order. The
							// stream is sequential, so each column is written once.
							processedNormalPoints.setColumnMatrix(i, normalizedLatestInput.getColumnMatrix(normalIndices.get(i)));
							return scores.get(normalIndices.get(i));
						})
						.boxed().collect(Collectors.toList());

				// Only normal scores move the running threshold, and only for the custom
				// criterion.
				if(criterion.equals(StreamingAnomalyDetector.MatrixSketchingCriterion.CUSTOM_AUTO_SET_THRESHOLD)) {

					// update distance matrix 
					updateThreshold(normalPointScores);
				}

				// The sketch learns from query points only for STATIC granularity.
				if (currentGranularity.equals(StreamingAnomalyDetector.Granularity.STATIC)) {

					if (deepExplain && customSplit) {

						// For rpca explanation
						updateLookUp(currentPoints, normalIndices, currentTime);
					}

					long sketchUpdateTime = System.currentTimeMillis();

					// Each algorithm continues from its own stored sketch.
					if (sketchingAlgorithm.equals(StreamingAnomalyDetector.MatrixSketchingType.SKETCH_UPDATE))
						sketchUpdate(sketch.getSketchUpdateMatrix(), processedNormalPoints, featureSpace, ell,
								reducedDimension);
					else
						randomizedSketchUpdate(sketch.getRandomizedSketchUpdateMatrix(), processedNormalPoints,
								featureSpace, ell, reducedDimension);

					LOGGER.log(Level.INFO, "MX detect: [sketchUpdateType: {0}; sketchUpdateTime: {1} ms]",
							new Object[] { sketchingAlgorithm, (System.currentTimeMillis() - sketchUpdateTime) });
				}
			}
		}
	}

	/**
	 * Add to sketch batchwise
	 * 
	 * @param updateMatrix   batch of training matrix
	 * @throws MLException  if model dimensions mismatch
	 */
	protected void addToSketch(RealMatrix updateMatrix) throws MLException {

		StreamingAnomalyDetector.MatrixSketchingType sketchingAlgorithm = sketch.getSketchingAlgorithm();
		int featureSpace = sketch.getNoOfFeatures();
		int ell = sketch.getEll();
		int reducedDimension = sketch.getReducedDimension();

		// The lookUp receives the batch before the scaling below, so RPCA explanations work on raw
		// values.
		if (sketch.isDeepExplain() && !sketch.getCustomSplit()) {

			// For rpca explanation
			updateLookUp(updateMatrix);
		}

		// Normalize with latest scaling ranges from dynamic updates
		double[] scalingRanges = sketch.getScalingRanges();

		if (scalingRanges != null) {

			// Ranges are widened with the batch before scaling, so batch values lie inside the
			// stored min to min + range.
			scalingRanges = updateScalingRanges(updateMatrix);
			StreamingAnomalyDetector.preNormalize(updateMatrix, scalingRanges, sketch.getMinRanges());
		}

		if (Boolean.TRUE.equals(sketch.getWeeklyUpdate()))
			StreamingAnomalyDetector.normalize(updateMatrix);

		// add new points to sketch update
		if (sketchingAlgorithm == StreamingAnomalyDetector.MatrixSketchingType.SKETCH_UPDATE)
			sketchUpdate(sketch.getSketchUpdateMatrix(), updateMatrix, featureSpace, ell, reducedDimension);
		else
			randomizedSketchUpdate(sketch.getRandomizedSketchUpdateMatrix(), updateMatrix, featureSpace, ell,
					reducedDimension);

		// update new points projection norms
		computeScores(projection(updateMatrix));

		// update threshold
		updateThreshold(scores);
	}

	/**
	 * Add to sketch batchwise
	 * 
	 * @param updateMatrix   batch of training matrix
	 * @param updateLookUpTable Update lookUp
	 * @throws MLException  if model dimensions mismatch
	 */
	protected void addToSketch(RealMatrix updateMatrix, boolean updateLookUpTable) throws MLException {

		StreamingAnomalyDetector.MatrixSketchingType sketchingAlgorithm = sketch.getSketchingAlgorithm();
		int featureSpace = sketch.getNoOfFeatures();
		int ell = sketch.getEll();
		int reducedDimension = sketch.getReducedDimension();

		// Unlike addToSketch(RealMatrix), this overload leaves the lookUp update to the caller and
		// ignores customSplit.
		if (updateLookUpTable) {

			// For rpca explanation
			updateLookUp(updateMatrix);
		}

		// Normalize with latest scaling ranges from dynamic updates
		double[] scalingRanges = sketch.getScalingRanges();

		if (scalingRanges != null) {

			scalingRanges = updateScalingRanges(updateMatrix);
			StreamingAnomalyDetector.preNormalize(updateMatrix, scalingRanges, sketch.getMinRanges());
		}

		if (Boolean.TRUE.equals(sketch.getWeeklyUpdate()))
			StreamingAnomalyDetector.normalize(updateMatrix);

		// add new points to sketch update
		if (sketchingAlgorithm == StreamingAnomalyDetector.MatrixSketchingType.SKETCH_UPDATE)
			sketchUpdate(sketch.getSketchUpdateMatrix(), updateMatrix, featureSpace, ell, reducedDimension);
		else
			randomizedSketchUpdate(sketch.getRandomizedSketchUpdateMatrix(), updateMatrix, featureSpace, ell,
					reducedDimension);

		// update new points projection norms
		computeScores(projection(updateMatrix));

		// update threshold
		updateThreshold(scores);
	}

	/**
	 * Method is to compute frequent directions iteratively for subsequent minibatch
	 * 
	 * @param sketchUpdateMatrix      previous stored sketch
	 * @param currentPoints           new minibatch data points to update sketch
	 * @param featureSpace            total number of features
	 * @param ell                     subspace size = sqrt(featureSpace)
	 * @param reducedDimension        1/3 of featureSpace, anomaly score subspace
	 *                                size
	 */
	private void sketchUpdate(RealMatrix sketchUpdateMatrix, RealMatrix currentPoints, 
			int featureSpace, int ell, int reducedDimension) {

		//Compute the stacked matrix
		RealMatrix sketchMatrix = frameSketch(sketchUpdateMatrix, currentPoints, featureSpace, ell);

		// For an m × n matrix the SVD's U is m × min(m, n), so with few points U can have fewer
		// columns than reducedDimension or ell.
		SingularValueDecomposition svd = new SingularValueDecomposition(sketchMatrix);
		RealMatrix u = svd.getU();

		// Shrink reduced dimension when U has fewer columns
		if (u.getColumnDimension() < reducedDimension) {

			// The shrunken value is stored, so later calls keep it.
			reducedDimension = u.getColumnDimension();
			sketch.setReducedDimension(reducedDimension);
		}

		// Update the model parameter for reduced dimension
		RealMatrix uReducedDimension = u.getSubMatrix(0, featureSpace - 1, 0, reducedDimension - 1);
		sketch.setUReducedDimension(uReducedDimension);

		// Update the sketch update matrix with the first ell singular values and vectors
		ell = u.getColumnDimension();
		sketch.setEll(ell);

		RealMatrix u_Ell = u.getSubMatrix(0, featureSpace - 1, 0, ell - 1);
		double[] singularValues = svd.getSingularValues();
		double[] singularValues_Ell = new double[ell];

		// Frequent Directions shrink: every squared singular value is reduced by the ell-th one,
		// so the last kept direction drops to zero. Example: singular values 5, 4, 3 with ell 3
		// give 4, sqrt(7) ≈ 2.65 and 0. The values come sorted in descending order, so the term
		// under the root is never negative.
		for (int eachValue = 0; eachValue < ell; eachValue++)
			singularValues_Ell[eachValue] = Math.sqrt((singularValues[eachValue] * singularValues[eachValue])
					- (singularValues[ell - 1] * singularValues[ell - 1]));

		DiagonalMatrix s_Ell = new DiagonalMatrix(singularValues_Ell);

		// preMultiply gives u_Ell × diag(s), a featureSpace × ell sketch of scaled directions.
		sketchUpdateMatrix = s_Ell.preMultiply(u_Ell);
		sketch.setSketchUpdateMatrix(sketchUpdateMatrix);
	}

	/**
	 * Method is to compute frequent directions iteratively for subsequent minibatch
	 * [Randomized] fast single value decomposition
	 * 
	 * @param randomizedSketchUpdateMatrix      previous stored sketch
	 * @param currentPoints           new minibatch data points to update sketch
	 * @param featureSpace            total number of features
	 * @param ell                     subspace size
	 * @param reducedDimension        number of features to be selected based on
	 *                                calculated optimal subspace for each minibatch
	 */

	/* At a top level, we want to find an approximate column basis
	for the range of the matrix M. More precisely, given a matrix M
	(m-by-n) and a target number k, we wish to construct a matrix Q
	(m-by-k) such that:
		(1) Q has k orthonormal columns;
		(2) ||M - QQ^T M||_2  is "small"
	If M has exact rank k, then the second condition can be replaced by
		(2') M = QQ^T M [Exact column basis]
	Halko et al. present a framework for solving this problem efficiently
	that we introduce here. Let G be a k-by-m matrix whose entries are iid
	standard normal. Then compute Y = M*G. Intuitively, Y is a "sketch" of
	the matrix M. If the singular values of M decay rapidly, then we obtain
	an approximate column basis for M by orthonormalizing the columns of Y. 
	*/
	private void randomizedSketchUpdate(RealMatrix randomizedSketchUpdateMatrix, RealMatrix currentPoints,
			int featureSpace, int ell, int reducedDimension) 
	{
		//Compute the stacked matrix
		RealMatrix sketchMatrix = frameSketch(randomizedSketchUpdateMatrix, currentPoints, featureSpace,ell);

		//calculate gaussian random matrix
		//RandomNumbers 100*ell
		RealMatrix random = MatrixUtils.createRealMatrix(featureSpace, 100 * ell);
		
		//fill 'features' number of instances for each of the 100*ell random number vectors
		Random r=new Random();
		
		//normally distributed random number generator with 0 mean and unit variance
		
		for (int eachFeature = 0; eachFeature < featureSpace; ++eachFeature) 
		{
			// random is featureSpace × 100·ell. The 0.1 scale changes only magnitude, not the span
			// Q is built from.
			for (int eachPoint = 0; eachPoint < 100 * ell; ++eachPoint) 
			{
				 random.setEntry(eachFeature, eachPoint,
						 r.nextGaussian()* 0.1);//scaled to standard deviation 0.1
			}
		}

		//Compute A transpose(A)
		RealMatrix matrixT = sketchMatrix.multiply(sketchMatrix.transpose());

		// Compute [A transpose(A)  random]
		RealMatrix matrixTRandom = matrixT.multiply(random);

		// size(A transpose(A) Gaussian) = [m * (100 * l)]
		QRDecomposition qrd = new QRDecomposition(matrixTRandom);
		// getQ returns the full square featureSpace × featureSpace factor. So Qᵀ·A·Aᵀ·Q has the
		// same eigenvalues as A·Aᵀ, and u below is square.
		RealMatrix q = qrd.getQ();
		RealMatrix qTMatrixT = q.transpose().multiply(matrixT);
		RealMatrix qTMatrixTQ = qTMatrixT.multiply(q);

		//Compute eigen value and eigen vectors
		EigenDecomposition ed = new EigenDecomposition(qTMatrixTQ);

		Double[] eigenValuesArray = ArrayUtils.toObject(ed.getRealEigenvalues());
		ArrayList<Double> eigenValues=new ArrayList<>(Arrays.asList(eigenValuesArray));
		ArrayList<Double> eigenValuesCopy=new ArrayList<>(eigenValues);
		ArrayList<Double> sortedList = new ArrayList<>(eigenValues);
		Collections.sort(sortedList, Collections.reverseOrder());		

		RealMatrix v = ed.getV();
		RealMatrix vSort = v.copy();

		double value  = 0;
		int index = 0;
			
		// Ties are handled as in detect: eigenvalues 2, 5, 5 sort to 5, 5, 2 and map to columns 1,
		// 2, 0.
		for (int i = 0; i < sortedList.size(); i++) {

			value = sortedList.get(i);
			// indexOf gives only 1st occurrence
			index = eigenValuesCopy.indexOf(value);

			vSort.setColumnMatrix(i, v.getColumnMatrix(index));

			// replace visited eigenvalue with +1 resolution
			// so that next repetition has distinct value
			eigenValuesCopy.set(index, value + 1);
		}

		RealMatrix u = q.multiply(vSort);
		
		// reducedDimension and ell are not clamped here. u is square with featureSpace columns, so
		// both fit, and this path never changes the stored ell.
		RealMatrix uReducedDimension = u.getSubMatrix(0, featureSpace - 1, 0, reducedDimension - 1);
		sketch.setUReducedDimension(uReducedDimension);
	
		// Update the sketch update matrix with the first ell singular values and vectors
		RealMatrix u_Ell = u.getSubMatrix(0, featureSpace - 1, 0, ell - 1);
		
		double[] sve = new double[ell];

		// Eigenvalues of A·Aᵀ are squared singular values, so sqrt(λi − λell) is the same shrink
		// as in sketchUpdate. sortedList is descending and i ≤ ell − 1, so the difference is never
		// negative.
		for (int i = 0; i < ell; i++) {
			
			// Scaling eigenvalue
			sve[i] = Math.sqrt( sortedList.get(i) - (sortedList.get(ell-1)));
	
		}

		DiagonalMatrix s_Ell = new DiagonalMatrix(sve);

		randomizedSketchUpdateMatrix = s_Ell.preMultiply(u_Ell);
		sketch.setRandomizedSketchUpdateMatrix(randomizedSketchUpdateMatrix);		
	}

	private RealMatrix frameSketch(RealMatrix pastSketch, RealMatrix currentPoints, int featureSpace, int ell) {

		RealMatrix currentSketch = null;

		// Without a past sketch, as in train, the points alone are decomposed.
		if (pastSketch == null) {
			// for Train
			currentSketch = currentPoints.copy();
		} else {
			// for Update
			// stacked matrix has dimension [featureSpace, ell + current points]
			currentSketch = MatrixUtils.createRealMatrix(featureSpace, currentPoints.getColumnDimension() + ell);

			// update stacked sketch for each row
			RealVector vector = null;

			for (int eachRow = 0; eachRow < pastSketch.getRowDimension(); eachRow++) {

				// row vector of pastSketch
				vector = pastSketch.getRowVector(eachRow);
				// append row vector of current points
				vector = vector.append(currentPoints.getRowVector(eachRow));
				currentSketch.setRowVector(eachRow, vector);
			}
		}
		return currentSketch;
	}

	/**
	 * Calculate the projection matrix and distances of new points onto the subspace
	 * formed from U.
	 * 
	 * @param normalizedNewPoints Current data points
	 *                          
	 * @return distance of current normalizedNewPoints against the subspace
	 * @throws MLException        When model is not initialized or dimensions
	 *                            mismatch
	 */
	private RealMatrix projection(RealMatrix normalizedNewPoints) throws MLException {

		if (sketch == null)
			throw new MLException("Sketch Matrix is null!", null);

		// scores is reset to an empty list here. computeScores must run after this call, not
		// before, or scores ends up empty.
		scores = new ArrayList<Double>();

		int featureSpace = sketch.getNoOfFeatures();
		RealMatrix identityMatrix = MatrixUtils.createRealIdentityMatrix(featureSpace);

		// uReducedDimension is set only by a sketch update, so train must have run before any
		// projection.
		RealMatrix uReducedDimension = sketch.getUReducedDimension();

		try {

			//Compute projection = identityMatrix - (uReducedDimension * transpose(uReducedDimension)) * received_dp
			RealMatrix product = uReducedDimension.multiply(uReducedDimension.transpose());
			// I − U·Uᵀ removes the part of each column that lies in the span of U, leaving its
			// residual; computeScores takes the norm of that residual. Example: U = (1, 0)ᵀ and
			// point (3, 4) give residual (0, 4) and score 4.
			RealMatrix identityProductDiff = identityMatrix.subtract(product);
			return identityProductDiff.multiply(normalizedNewPoints);

		} catch (DimensionMismatchException dMException) {

			throw new MLException("Incompatible data dimensions", dMException);
		}
	}

	/**
	 * Calculates iterative mean and variance
	 * @param scores packaged list of anomaly scores from multiple datapoints
	 */
	private void updateThreshold(List<Double> scores) {

		double previousSize = sketch.getCurrentSize(),
				previousMean = sketch.getCurrentMean(),
				previousVariance = sketch.getCurrentVariance();

		double currentSize = previousSize,
				currentMean = 0.0f, currentVariance = 0.0f;

		double newPoint = 0.0f;

		// On an empty list the loop does not run, so the stored mean and variance become 0 while
		// the size is kept.
		for (int eachScore = 0; eachScore < scores.size(); eachScore++) {

			newPoint = scores.get(eachScore);

			// Calculate mean 
			currentSize += 1;
			// Running mean and n−1 variance, updated one score at a time. Example: size 2, mean 2
			// and variance 2 (scores 1 and 3) plus score 5 give size 3, mean 3 and variance (1·2 +
			// 2·3) / 2 = 4, the sample variance of 1, 3, 5.
			currentMean = (previousMean * previousSize + newPoint) / (previousSize + 1);

			// Calculate variance
			currentVariance = ((currentSize - 2) * previousVariance + (newPoint - currentMean) *
					(newPoint - previousMean)) / (currentSize - 1);

			previousSize = currentSize;
			previousMean = currentMean;
			previousVariance = currentVariance;
		}

		// Update 
		sketch.setCurrentSize(currentSize);
		sketch.setCurrentMean(currentMean);
		sketch.setCurrentVariance(currentVariance);

		// Update custom threshold parameter
		sketch.setCurrentCustomThreshold(currentMean + Math.sqrt(currentVariance));
	}

	/**
	 * Compute anomaly scores from distance calculations
	 * @param projection Projection matrix from current multi data points 
	 */
	private void computeScores(RealMatrix projection) {

		// The score is the Euclidean norm of each residual column. NaN becomes 0, so such a point
		// is normal under any non-negative threshold.
		scores = IntStream.range(0, projection.getColumnDimension())
				.mapToObj(projection::getColumnVector)
				.mapToDouble(RealVector::getNorm)
				.map(score -> {

					// Reset NaN scores to handle them as 0 anomaly
					if (Double.isNaN(score)) {

						score = 0.0;
					}

					return score;
				})
				.boxed().collect(Collectors.toList());
	}

	/**
	 * Decimal representation of maximum element in the projection vector is calculated
	 * to reflect scale in representation of differences.
	 * 
	 * @param vector Ideally projection vector of points
	 * @return return actual scale
	 */
	private int precisionScale(RealVector vector) {

		vector.mapToSelf(Math::abs);

		BigDecimal maxValue = new BigDecimal(vector.getMaxValue(), MathContext.UNLIMITED);

		// This gives the position of the leading significant digit: 0.00123 gives 3, 250 gives −2
		// and 0 gives 0. A NaN or infinite maximum makes the BigDecimal constructor throw
		// NumberFormatException. The argument is made absolute in place.
		return (maxValue.scale() - maxValue.precision()) + 1;
	}

	/**
	 * Returns the 1-dimensional subset of training matrix from past week slot 
	 * (eitherdaily/hourly) or dynamic batches depending on customSplit
	 * 
	 * @param granularity STATIC or DYNAMIC
	 * @param dayOfWeek Day of week for the custom split lookUp
	 * @param eachAttribute Attribute index
	 * @param customSplit Whether lookUp is split by day
	 * @return lookUp points of the attribute
	 */

	private List<Double> getDataForRPCA(StreamingAnomalyDetector.Granularity granularity, int dayOfWeek, 
			int eachAttribute, boolean customSplit) {

		// Day keys follow Calendar.DAY_OF_WEEK (1 to 7). A copy is returned so callers can append
		// to it.
		if (granularity.equals(StreamingAnomalyDetector.Granularity.STATIC) && customSplit)
			return new ArrayList<>(sketch.getLookUp().get(dayOfWeek).get(eachAttribute));
		else 
		{
			RealMatrix granularitySpecificLookUp = sketch.getGranularitySpecificLookUp();

			// With no lookUp yet, RPCA gets only the query value.
			if (granularitySpecificLookUp == null)
				return new ArrayList<>();

			double[] lookUpArray = granularitySpecificLookUp.getRow(eachAttribute); 
			return DoubleStream.of(lookUpArray).boxed().collect(Collectors.toList());
		}
	}

	/**
	 * Merges the day-wise lookUp into one featureSpace × width matrix, ordered so the current
	 * weekday comes last.
	 */
	private void mergeLookUp(int currentDay) 
	{
		HashMap<Integer, HashMap<Integer, ArrayList<Double>>> lookUp = sketch.getLookUp();

		if (lookUp == null) return;

		HashMap<Integer, ArrayList<Double>> featureWiseMerge = new HashMap<>();
		HashMap<Integer, ArrayList<Double>> dayWiseLookUp = null;

		int	featureSpace = sketch.getNoOfFeatures();

		for (int eachFeature = 0; eachFeature < featureSpace; eachFeature++) 
			featureWiseMerge.put(eachFeature, new ArrayList<>());

		// 1st set
		for (int eachDay = currentDay + 1; eachDay <= 7; eachDay++) 
		{
			dayWiseLookUp = lookUp.get(eachDay);

			for (int eachFeature = 0; eachFeature < featureSpace; eachFeature++) 
				featureWiseMerge.get(eachFeature).addAll(dayWiseLookUp.get(eachFeature));
		}

		// 2nd set
		for (int eachDay = 1; eachDay <= currentDay; eachDay++) 
		{
			dayWiseLookUp = lookUp.get(eachDay);

			for (int eachFeature = 0; eachFeature < featureSpace; eachFeature++) 
				featureWiseMerge.get(eachFeature).addAll(dayWiseLookUp.get(eachFeature));
		}

		// lesser lookUp data points
		int[] lookUpAvailabilityFeatureWise = new int[featureSpace];

		for (int eachFeature = 0; eachFeature < featureSpace; eachFeature++) 
			lookUpAvailabilityFeatureWise[eachFeature] = featureWiseMerge.get(eachFeature).size();

		// The width is the shortest feature history, capped by the matrix bound; each feature
		// keeps its newest values.
		int lookUpDimension = IntStream.of(lookUpAvailabilityFeatureWise).min().getAsInt();
		int compatibleDimension = getCompatibleDimension(featureSpace, lookUpDimension);

		// A feature with no history gives width 0. The lookUp is then cleared and no merged matrix
		// is set, so later queries get an empty RPCA history.
		if (compatibleDimension == 0) {

			sketch.setLookUp(null);
			return;
		}

		double[][] mergedLookUp = new double[featureSpace][compatibleDimension];

		ArrayList<Double> eachFeatureLookUp = null;
		double[] eachFeatureLookUpTrimmed = null;

		int eachSampleSize = 0;

		for (int eachFeature = 0; eachFeature < featureSpace; eachFeature++) 
		{
			eachFeatureLookUp = featureWiseMerge.get(eachFeature);

			if (eachFeatureLookUp.isEmpty())
				continue;

			eachFeatureLookUpTrimmed = 
					eachFeatureLookUp.stream().mapToDouble(Double::doubleValue).toArray();

			eachSampleSize = eachFeatureLookUpTrimmed.length;

			mergedLookUp[eachFeature] = Arrays.copyOfRange(eachFeatureLookUpTrimmed, 
					eachSampleSize - compatibleDimension, eachSampleSize);
		}

		sketch.setGranularitySpecificLookUp(MatrixUtils.createRealMatrix(mergedLookUp));
		// After merging, the day-wise lookUp is dropped; from then on updateLookUp(RealMatrix)
		// grows the merged matrix.
		sketch.setLookUp(null);
	}

	/**
	 * Keeps only the latest retainDimension columns of the lookUp
	 */

	protected RealMatrix trimLookUp(RealMatrix trainingPoints, int retainDimension) {

		int totalPoints = trainingPoints.getColumnDimension();

		// Example: 10 columns with retainDimension 4 keep columns 6 to 9. With fewer columns the
		// same instance is returned.
		if (totalPoints < retainDimension)
			return trainingPoints;

		return trainingPoints.getSubMatrix(
				0, trainingPoints.getRowDimension()-1,
				totalPoints - retainDimension, totalPoints - 1);
	}

	/**
	 * Buffers query values for features waiting to join, and hands a feature over once it has
	 * exactly RETAIN values.
	 */
	protected void triggerIncrementalFeatureSpaceSketchUpdate(JSONObject queryJSON) {

		if (queryJSON == null)
			return;

		// On pending additions, continue
		if ( !sketch.anyPendingAdditions())
			return;

		// Collect points for each pending feature
		HashMap<String, ArrayList<Double>> pendingAdditions = sketch.getPendingAdditions();
		HashMap<String, double[]> eligibleAdditions = new HashMap<>();

		ArrayList<Double> metrics = null;
		// Iterates over a copy of the keys because entries are removed inside the loop.
		Set<String> pendingAdditionsSet = new HashSet<>(pendingAdditions.keySet());

		for (String eachNewFeature : pendingAdditionsSet) 
		{
			// A query without the feature does not advance its buffer.
			if (!queryJSON.has(eachNewFeature))
				continue;
			metrics = pendingAdditions.get(eachNewFeature);
			metrics.add(queryJSON.getDouble(eachNewFeature));

			if (metrics.size() == MatrixSketchingParameters.RETAIN) 
			{
				eligibleAdditions.put(eachNewFeature, metrics.stream().mapToDouble(Double::doubleValue).toArray());
				pendingAdditions.remove(eachNewFeature);
			}
		}

		if (!eligibleAdditions.isEmpty()) 
			new DynamicFeatureSpaceAdaptation().incrementalFeatureSpaceSketchUpdate(sketch, eligibleAdditions);
	}

	/**
	 * Split the lookUp and categorise it according to day of the week.
	 * Each being a 1D array of length 24.
	 * @param trainingPoints lookUp from the subset of training points
	 * 
	 * @throws MLException When there are fewer than 168 training points
	 */

	private void frameLookUp(RealMatrix trainingPoints) throws MLException {

		int reverseIndex = trainingPoints.getColumnDimension();

		if (reverseIndex < MatrixSketchingParameters.MIN_LOOKUP_POINTS)
			throw new MLException("Insufficient training data", null);

		HashMap<Integer, HashMap<Integer, ArrayList<Double>>> lookUp = new HashMap<>();
		HashMap<Integer, ArrayList<Double>> featureWiseLookUp = null;

		int featureSpace = trainingPoints.getRowDimension();
		double[] dailyLookUp = null;

		// Takes the last 168 columns, 24 per day, with the newest under day 7. Example: 200
		// columns put 176 to 199 under day 7 and 32 to 55 under day 1. Fewer than 168 columns make
		// copyOfRange fail.
		for (int dayOfWeek = 7; dayOfWeek > 0; dayOfWeek--) {

			featureWiseLookUp = new HashMap<>();

			for (int eachFeature = 0; eachFeature < featureSpace; eachFeature++) {

				dailyLookUp = Arrays.copyOfRange(trainingPoints.getRow(eachFeature), reverseIndex - 24, reverseIndex);
				featureWiseLookUp.put(eachFeature, new ArrayList<Double>(DoubleStream.of(dailyLookUp).boxed().collect(Collectors.toList())));
			}

			reverseIndex -= 24;	
			lookUp.put(dayOfWeek, featureWiseLookUp);
		}

		sketch.setLookUp(lookUp);
	}

	/**
	 * Does 1D concatenation for each feature (along row).
	 * Of lookUp trained and the current training matrix.
	 * 
	 * @param updateLookUpMatrix new set of points to be added
	 */

	protected void updateLookUp(RealMatrix updateLookUpMatrix) {

		RealMatrix previousLookUp = sketch.getGranularitySpecificLookUp();

		// The row count comes from the update; the previous lookUp must have the same rows.
		int featureSpace = updateLookUpMatrix.getRowDimension();
		int updatePoints = updateLookUpMatrix.getColumnDimension();
		int previousPoints = (previousLookUp == null) ? 0 : 
			previousLookUp.getColumnDimension();
			int totalPoints = updatePoints + previousPoints;
			int compatibleDimension = getCompatibleDimension(featureSpace, totalPoints);

			// Prefer latest points than the older
			int eachUpdateColumn = compatibleDimension - 1;

			// FOR SKETCH UPDATE DIMENSION
			RealMatrix updatedMatrix = 
					MatrixUtils.createRealMatrix(featureSpace, compatibleDimension);

			// Fills from the right: newest update columns last, then previous ones, dropping the
			// oldest beyond the width. Example: 5 previous columns, 3 new ones and width 6 keep
			// previous columns 2 to 4 followed by new columns 0 to 2.
			for (int eachcolumn = updatePoints - 1; eachcolumn >= 0 && eachUpdateColumn >= 0; 
					eachcolumn--, eachUpdateColumn--) 
			{
				updatedMatrix.setColumn(eachUpdateColumn, updateLookUpMatrix.getColumn(eachcolumn));
			}

			if (previousLookUp != null) 
			{
				for (int eachColumn = previousPoints - 1; eachColumn >= 0 && 
						eachUpdateColumn >= 0; eachColumn--, eachUpdateColumn--) 
				{
					updatedMatrix.setColumn(eachUpdateColumn, previousLookUp.getColumn(eachColumn));
				}
			}

			sketch.setGranularitySpecificLookUp(updatedMatrix);
	}

	/**
	 * Adds one randomly chosen normal point per hour to the current weekday's lookUp.
	 * normalIndices must be non-empty, which detect checks before calling.
	 */
	private void updateLookUp(RealMatrix currentPoints, List<Integer> normalIndices, CurrentTime currentTime) 
			throws MLException {

		int weekDay = currentTime.getDayOFWeek();
		int hourOfDay = currentTime.getHourOfDay();
		int featureSpace = sketch.getNoOfFeatures();
		int currentHour = sketch.getCurrentHour();

		int normalSampleIndex = normalIndices.get((int) Math.floor(Math.random() * (normalIndices.size())));
		int dailyCleanWindow = MatrixSketchingParameters.DAY_CLEAN_WINDOW;

		HashMap<Integer, HashMap<Integer, ArrayList<Double>>> previousPoints = sketch.getLookUp();
		HashMap<Integer, ArrayList<Double>> currentDayPoints = previousPoints.get(weekDay);

		// Only the first query of a new hour adds a point; later queries in the same hour add
		// nothing.
		if (hourOfDay != currentHour) {

			for (int eachFeature = 0; eachFeature < featureSpace; eachFeature++) {

				if (Utils.hasValue(currentDayPoints.get(eachFeature))) {

					currentDayPoints.get(eachFeature).add(
							currentPoints.getEntry(eachFeature, normalSampleIndex));

					// When the stored hour was 0, the oldest DAY_CLEAN_WINDOW values of the day
					// are dropped. A list shorter than that keeps everything and sets the window
					// to 0 for the remaining features too.
					if (currentHour == 0) {

						ArrayList<Double> weekDaySplit = new ArrayList<>(currentDayPoints.get(eachFeature)); 

						if (weekDaySplit.size() < dailyCleanWindow)
							dailyCleanWindow = 0;

						// Copying the subList detaches it from the old list.
						currentDayPoints.put(eachFeature, new ArrayList<Double>(weekDaySplit.subList(dailyCleanWindow, weekDaySplit.size())));
					}
				}
			}

			sketch.setCurrentHour(hourOfDay);
			previousPoints.put(weekDay, currentDayPoints);
		}
	}

	/**
	 * Inserts one random point at the current hour's position, so the list grows by one per call.
	 */
	private void addToLookUp(RealMatrix updatePoints, CurrentTime currentTime) throws MLException {

		int addPointIndex = (int) Math.floor(Math.random() * (updatePoints.getColumnDimension()));

		HashMap<Integer, ArrayList<Double>> weekDayLookUp =
				sketch.getLookUp().get(currentTime.getDayOFWeek());

		int lookUpPointsCollected = weekDayLookUp.get(0).size();
		int replaceAtIndex = currentTime.getHourOfDay();

		// With more than 24 values collected, the position moves into the second block of 24.
		if (lookUpPointsCollected > 24)
			replaceAtIndex += 24;

		if (replaceAtIndex >= lookUpPointsCollected)
			throw new MLException("Inappropriate update timestamp", null);

		// Insert at the hour's position of the day for each feature
		for (int eachFeature = 0; eachFeature < sketch.getNoOfFeatures(); eachFeature++) {

			weekDayLookUp.get(eachFeature).add(replaceAtIndex, updatePoints.getEntry(eachFeature, addPointIndex));
		}
	}

	/**
	 * Stores the given points as the lookUp of a day of the week.
	 * @param dayOfWeek representing seven instances as days of week
	 * @param pastWeek lookUp from the subset of training points
	 * 
	 * @throws MLException When feature space dimensions mismatch
	 */
	private void populateDay(int dayOfWeek, RealMatrix pastWeek) throws MLException {

		int featureSpace = sketch.getNoOfFeatures();

		if (pastWeek.getRowDimension() != featureSpace)
			throw new MLException("Dimension mismatch in feature space", null);

		HashMap<Integer, ArrayList<Double>> featureWiseLookUp = new HashMap<>();
		ArrayList<Double> points = null;

		for (int eachFeature = 0; eachFeature < featureSpace; eachFeature++) {

			points = new ArrayList<Double>(DoubleStream.of(pastWeek.getRow(eachFeature)).boxed().collect(Collectors.toList()));

			featureWiseLookUp.put(eachFeature, points);
		}

		HashMap<Integer, HashMap<Integer, ArrayList<Double>>> lookUp;

		if (sketch.getLookUp() == null) lookUp = new HashMap<>();
		else lookUp = sketch.getLookUp();

		// Replaces that day's entry; other days keep theirs.
		lookUp.put(dayOfWeek, featureWiseLookUp);
		sketch.setLookUp(lookUp);
	}

	private double[] updateScalingRanges(RealMatrix updatePoints) {

		double[] scalingRanges = sketch.getScalingRanges();
		double[] mins = sketch.getMinRanges();
		double currentMaxValue = 0.0;

		for (int eachRow = 0; eachRow < sketch.getNoOfFeatures(); eachRow++) 
		{
			// The old maximum is rebuilt as min + range before min is updated, so this order must
			// stay. Example: min 2, range 4 and a batch row spanning 1 to 8 give min 1 and range
			// 7.
			currentMaxValue = Math.max(updatePoints.getRowVector(eachRow).getMaxValue(), mins[eachRow] + scalingRanges[eachRow]);
			mins[eachRow] = Math.min(mins[eachRow], updatePoints.getRowVector(eachRow).getMinValue());
			scalingRanges[eachRow] = currentMaxValue - mins[eachRow];
		}

		sketch.setMinRanges(mins);
		sketch.setScalingRanges(scalingRanges);

		return scalingRanges;
	}

	private void updateScalingRangesWithNormalPoints(RealMatrix currentPoints) 
	{
		int normalPoints = normalIndices.size();
		double[] scalingRanges = sketch.getScalingRanges();

		for (int eachFeature = 0; eachFeature < sketch.getNoOfFeatures(); eachFeature++) 
		{
			for (int eachNormalIndex = 0; eachNormalIndex < normalPoints; eachNormalIndex++) 
			{
				if (scalingRanges[eachFeature] < currentPoints.getEntry(eachFeature, eachNormalIndex)) 
					scalingRanges[eachFeature] = currentPoints.getEntry(eachFeature, eachNormalIndex);
			}
		}

		sketch.setScalingRanges(scalingRanges);
	}

	/**
	 * Caps a column count so featureSpace × columns stays under the matrix bound.
	 */
	private int getCompatibleDimension(int featureSpace, int dimension) {

		if (featureSpace * dimension >= MatrixSketchingParameters.REAL_MATRIX_UPPER_BOUND)
			return (MatrixSketchingParameters.REAL_MATRIX_UPPER_BOUND / featureSpace);
		else
			return dimension;
	}

	class CurrentTime 
	{
		private int dayOfWeek = -1;
		private int hourOfDay = -1;

		public CurrentTime(Calendar timeInstance) {

			// Calendar.DAY_OF_WEEK is 1 to 7 and HOUR_OF_DAY is 0 to 23, matching the keys used by
			// the day-wise lookUp.
			dayOfWeek = timeInstance.get(Calendar.DAY_OF_WEEK);
			hourOfDay = timeInstance.get(Calendar.HOUR_OF_DAY);
		}

		public int getDayOFWeek() throws MLException {

			if (dayOfWeek == -1)
				throw new MLException("Could not get current time instance.", null);

			return dayOfWeek;
		}

		public int getHourOfDay() throws MLException {

			if (hourOfDay == -1)
				throw new MLException("Could not get current time instance.", null);

			return hourOfDay;
		}
	}
}
