/*
 * Holds the whole state of one matrix-sketching model in a Serializable object; other code reads
 * and replaces its parts through plain getters and setters, and the class computes nothing itself.
 * The only logic is in the pending-attribute getters, which create an empty collection when their
 * field is null, and in anyPendingAdditions, which checks without creating one. Getters hand out
 * the stored objects themselves, so a caller that changes a returned matrix, array or collection
 * changes the model.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.GranularityHandler.GranularityTracker;
import com.norvatia.ml.algo.causalinference.pcmci.SignificantLinks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;

/**
 * A matrix-sketching model: the frequent-directions sketch and the subspace it spans, the
 * scaling of the features, the running statistics of the anomaly scores, the recent raw points
 * kept for explanation, causal links, concept-drift state, and attributes on their way in or out.
 */
public class SketchMatrix implements Serializable {

	/**
	 * Fixed so that Java serialization recognises stored models of this class; a different value
	 * makes reading them fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * These Boolean wrappers stay null until their setter runs; their getters return Boolean, so
	 * unboxing a flag that was never set throws NullPointerException.
	 */
	private Boolean deepExplain;
	private Boolean causalExplain;
	private Boolean customSplit;
	private Boolean weeklyUpdate;
	private int noOfFeatures;
	private int lastUpdatedWeekDay;
	private int reducedDimension;
	private int ell;
	private int currentHour;
	private double currentThreshold;
	private double currentCustomThreshold;
	private double currentSize;
	private double currentMean;
	private double currentVariance;
	private RealMatrix granularitySpecificLookUp;
	private RealMatrix sketchUpdateMatrix;
	private RealMatrix randomizedSketchUpdateMatrix;
	private RealMatrix uReducedDimension;
	private double[] minRanges;
	private double[] scalingRanges;
	/**
	 * Attribute names in feature order: StreamingAnomalyDetector.getMatrix reads an order of this
	 * form and puts the i-th named query value in row i.
	 */
	private JSONArray attributeOrder = new JSONArray();
	/**
	 * These fields are declared with initial values, but deserialization does not run the field
	 * initializers of a Serializable class, so the getters below still guard against null.
	 */
	private JSONArray pendingDeletions = new JSONArray();
	private HashMap<String, ArrayList<Double>> pendingAdditions = new HashMap<>();
	private ArrayList<double[]> pendingAdditionRows = new ArrayList<>();
	private String timeZoneId;
	private StreamingAnomalyDetector.MatrixSketchingType sketchingAlgorithm;
	private ConceptDriftTracker conceptDriftTracker;
	private HashMap<String, List<SignificantLinks>> causalLinks;
	private HashMap<Integer, HashMap<Integer, ArrayList<Double>>> lookUp;
	private GranularityHandler granularityHandler;

	public Boolean isDeepExplain() {
		return deepExplain;
	}

	public void setDeepExplain(boolean deepExplain) {
		this.deepExplain = deepExplain;
	}

	public Boolean getCausalExplain() {
		return causalExplain;
	}

	public void setCausalExplain(boolean causalExplain) {
		this.causalExplain = causalExplain;
	}

	public Boolean getCustomSplit() {
		return customSplit;
	}

	public void setCustomSplit(boolean customSplit) {
		this.customSplit = customSplit;
	}

	public Boolean getWeeklyUpdate() {
		return weeklyUpdate;
	}

	public void setWeeklyUpdate(boolean weeklyUpdate) {
		this.weeklyUpdate = weeklyUpdate;
	}

	public int getNoOfFeatures() {
		return noOfFeatures;
	}

	public void setNoOfFeatures(int noOfFeatures) {
		this.noOfFeatures = noOfFeatures;
	}

	public int getLastUpdatedWeekDay() {
		return lastUpdatedWeekDay;
	}

	public void setLastUpdatedWeekDay(int lastUpdatedWeekDay) {
		this.lastUpdatedWeekDay = lastUpdatedWeekDay;
	}

	public int getReducedDimension() {
		return reducedDimension;
	}

	public void setReducedDimension(int reducedDimension) {
		this.reducedDimension = reducedDimension;
	}

	public int getEll() {
		return ell;
	}

	public void setEll(int ell) {
		this.ell = ell;
	}

	public int getCurrentHour() {
		return currentHour;
	}

	public void setCurrentHour(int currentHour) {
		this.currentHour = currentHour;
	}

	public double getCurrentThreshold() {
		return currentThreshold;
	}

	public void setCurrentThreshold(double currentThreshold) {
		this.currentThreshold = currentThreshold;
	}

	public double getCurrentCustomThreshold() {
		return currentCustomThreshold;
	}

	public void setCurrentCustomThreshold(double currentCustomThreshold) {
		this.currentCustomThreshold = currentCustomThreshold;
	}

	public double getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize(double currentSize) {
		this.currentSize = currentSize;
	}

	public double getCurrentMean() {
		return currentMean;
	}

	public void setCurrentMean(double currentMean) {
		this.currentMean = currentMean;
	}

	public double getCurrentVariance() {
		return currentVariance;
	}

	public void setCurrentVariance(double currentVariance) {
		this.currentVariance = currentVariance;
	}

	public RealMatrix getGranularitySpecificLookUp() {
		return granularitySpecificLookUp;
	}

	public void setGranularitySpecificLookUp(RealMatrix granularitySpecificLookUp) {
		this.granularitySpecificLookUp = granularitySpecificLookUp;
	}

	public RealMatrix getSketchUpdateMatrix() {
		return sketchUpdateMatrix;
	}

	public void setSketchUpdateMatrix(RealMatrix sketchUpdateMatrix) {
		this.sketchUpdateMatrix = sketchUpdateMatrix;
	}

	public RealMatrix getRandomizedSketchUpdateMatrix() {
		return randomizedSketchUpdateMatrix;
	}

	public void setRandomizedSketchUpdateMatrix(RealMatrix randomizedSketchUpdateMatrix) {
		this.randomizedSketchUpdateMatrix = randomizedSketchUpdateMatrix;
	}

	public RealMatrix getUReducedDimension() {
		return uReducedDimension;
	}

	public void setUReducedDimension(RealMatrix uReducedDimension) {
		this.uReducedDimension = uReducedDimension;
	}

	public double[] getMinRanges() {
		return minRanges;
	}

	/**
	 * Stores the array itself, without copying; preNormalize in StreamingAnomalyDetector takes
	 * per-feature minimums and ranges in this shape and skips any feature whose range is 0.
	 */
	public void setMinRanges(double[] minRanges) {
		this.minRanges = minRanges;
	}

	public double[] getScalingRanges() {
		return scalingRanges;
	}

	public void setScalingRanges(double[] scalingRanges) {
		this.scalingRanges = scalingRanges;
	}

	public JSONArray getAttributeOrder() {
		return attributeOrder;
	}

	public void setAttributeOrder(JSONArray attributeOrder) {
		this.attributeOrder = attributeOrder;
	}

	/**
	 * Creates and keeps an empty array when the field is null, then returns the stored array, so
	 * names a caller adds stay in the model. StreamingAnomalyDetector.getMatrix lets a name listed
	 * in its pendingDeletions argument be absent from a JSON query and enters 0 in that row.
	 */
	public JSONArray getPendingDeletions() {
		if (pendingDeletions == null) {
			pendingDeletions = new JSONArray();
		}
		return pendingDeletions;
	}

	/**
	 * Uses the same lazy creation as getPendingDeletions: the returned map is the stored one, so
	 * entries put into it persist.
	 */
	public HashMap<String, ArrayList<Double>> getPendingAdditions() {
		if (pendingAdditions == null) {
			pendingAdditions = new HashMap<>();
		}
		return pendingAdditions;
	}

	/** The known attributes' values of the recent queries, kept while attributes wait to join a model that keeps no raw points. */
	public ArrayList<double[]> getPendingAdditionRows() {
		// The list is created on first use when null, so callers can append rows without a null
		// check.
		if (pendingAdditionRows == null) {
			pendingAdditionRows = new ArrayList<>();
		}
		return pendingAdditionRows;
	}

	/**
	 * Reads the field without creating it, so a null map counts as no pending additions; pending
	 * deletions and pending rows are not considered.
	 */
	public boolean anyPendingAdditions() {
		return pendingAdditions != null && !pendingAdditions.isEmpty();
	}

	/**
	 * Given this id, getCurrentTimeInstance throws MLException unless it is non-null and among
	 * TimeZone.getAvailableIDs.
	 */
	public String getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	public StreamingAnomalyDetector.MatrixSketchingType getSketchingAlgorithm() {
		return sketchingAlgorithm;
	}

	public void setSketchingAlgorithm(StreamingAnomalyDetector.MatrixSketchingType sketchingAlgorithm) {
		this.sketchingAlgorithm = sketchingAlgorithm;
	}

	public ConceptDriftTracker getConceptDriftTracker() {
		return conceptDriftTracker;
	}

	public void setConceptDriftTracker(ConceptDriftTracker conceptDriftTracker) {
		this.conceptDriftTracker = conceptDriftTracker;
	}

	public HashMap<String, List<SignificantLinks>> getCausalLinks() {
		return causalLinks;
	}

	public void setCausalLinks(HashMap<String, List<SignificantLinks>> causalLinks) {
		this.causalLinks = causalLinks;
	}

	public HashMap<Integer, HashMap<Integer, ArrayList<Double>>> getLookUp() {
		return lookUp;
	}

	public void setLookUp(HashMap<Integer, HashMap<Integer, ArrayList<Double>>> lookUp) {
		this.lookUp = lookUp;
	}

	public GranularityHandler getGranularityHandler() {
		return granularityHandler;
	}

	public void setGranularityHandler(GranularityHandler granularityHandler) {
		this.granularityHandler = granularityHandler;
	}

	/**
	 * Builds a new GranularityHandler from the granularity and the tracker map, replacing any
	 * handler held before.
	 */
	public void setGranularityHandler(StreamingAnomalyDetector.Granularity granularity, HashMap<StreamingAnomalyDetector.Granularity, GranularityTracker> tracker) {
		this.granularityHandler = new GranularityHandler(granularity, tracker);
	}
}
