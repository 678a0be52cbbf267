package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Follows a model's attributes as queries change: an attribute that a query brings for the first
 * time waits in the pending additions, collecting its values, until it has enough to join the
 * feature space; an attribute that a query lacks is pending deletion, and is left out of
 * explanations, until it comes back. A model that keeps no raw points keeps the known attributes'
 * values of the queries meanwhile, to rebuild its sketch on them when an attribute joins.
 */
public class DynamicFeatureSpaceAdaptation {

	private static final Logger LOGGER = Logger.getLogger(DynamicFeatureSpaceAdaptation.class.getName());

	public DynamicFeatureSpaceAdaptation() {
	}

	/**
	 * Registers one query's attributes in the sketch's pending state. It changes the sketch in
	 * place, and the constructed object keeps nothing.
	 */
	public DynamicFeatureSpaceAdaptation(SketchMatrix sketch, JSONObject queryJSON) {
		JSONArray attributeOrder = sketch.getAttributeOrder();
		HashSet<Object> known = new HashSet<>(attributeOrder.toList());
		HashMap<String, ArrayList<Double>> pendingAdditions = sketch.getPendingAdditions();
		for (String attribute : queryJSON.keySet()) {
			// An attribute that is already waiting keeps the values it has collected.
			if (!known.contains(attribute) && !pendingAdditions.containsKey(attribute)) {
				pendingAdditions.put(attribute, new ArrayList<>());
			}
		}
		JSONArray pendingDeletions = sketch.getPendingDeletions();
		// The loop walks backwards because remove shifts the later entries down. An attribute the
		// query brings again is no longer pending deletion.
		for (int each = pendingDeletions.length() - 1; each >= 0; each--) {
			if (queryJSON.has(pendingDeletions.getString(each))) {
				pendingDeletions.remove(each);
			}
		}
		// This set is taken after the removals, so each absent attribute is listed once, however
		// many queries lack it.
		HashSet<Object> deleting = new HashSet<>(pendingDeletions.toList());
		for (Object attribute : known) {
			if (!queryJSON.has(String.valueOf(attribute)) && !deleting.contains(attribute)) {
				pendingDeletions.put(attribute);
			}
		}
		// Only a model with no kept points needs these rows, and only while some attribute waits.
		if (sketch.getGranularitySpecificLookUp() == null && !pendingAdditions.isEmpty()) {
			ArrayList<double[]> rows = sketch.getPendingAdditionRows();
			// One row in attribute order. A known attribute missing from the query counts as 0.
			rows.add(attributeOrder.toList().stream().mapToDouble(attribute -> queryJSON.optDouble(String.valueOf(attribute), 0)).toArray());
			// One row goes in and at most one goes out, so the list holds the latest RETAIN rows.
			if (rows.size() > MatrixSketchingParameters.RETAIN) {
				rows.remove(0);
			}
		}
	}

	/**
	 * Adds the attributes that have collected enough values to the feature space, and rebuilds the
	 * sketch on the recent raw points of all attributes: the model's kept points, or the rows kept
	 * while the attributes waited, beside the new attributes' values.
	 */
	public void incrementalFeatureSpaceSketchUpdate(SketchMatrix sketch, HashMap<String, double[]> eligibleAdditions) {
		int oldFeatures = sketch.getNoOfFeatures();
		int newFeatures = oldFeatures + eligibleAdditions.size();
		// The result is features by points either way. The kept rows are points by features, hence
		// the transpose.
		RealMatrix past = sketch.getGranularitySpecificLookUp() != null ? sketch.getGranularitySpecificLookUp()
				: MatrixUtils.createRealMatrix(sketch.getPendingAdditionRows().toArray(double[][]::new)).transpose();
		// eligibleAdditions must not be empty. Every addition is taken to have the first one's
		// length. The window is the shorter of the kept points and that length.
		int columns = Math.min(past.getColumnDimension(), eligibleAdditions.values().iterator().next().length);
		double[][] combined = new double[newFeatures][columns];
		for (int eachFeature = 0; eachFeature < oldFeatures; eachFeature++) {
			double[] row = past.getRow(eachFeature);
			// Keeps the last columns values, so old and new features cover the same latest points.
			// With 500 kept points and 300 new values, points 200 to 499 are used.
			System.arraycopy(row, row.length - columns, combined[eachFeature], 0, columns);
		}
		// This is a copy, so the sketch's own order changes only after training succeeds.
		JSONArray attributeOrder = new JSONArray(sketch.getAttributeOrder().toList());
		int next = oldFeatures;
		for (Map.Entry<String, double[]> addition : eligibleAdditions.entrySet()) {
			double[] values = addition.getValue();
			// Rows and names follow the map's iteration order. The names appended to the sketch
			// further down follow it too.
			System.arraycopy(values, values.length - columns, combined[next++], 0, columns);
			attributeOrder.put(addition.getKey());
		}

		MatrixSketching rebuilt = new MatrixSketching();
		try {
			rebuilt.train(StreamingAnomalyDetector.getMatrixTranspose(combined), sketch.getSketchingAlgorithm(), sketch.isDeepExplain(),
					false, sketch.getCustomSplit(), sketch.getScalingRanges() != null, columns, 0, 1, 1.0,
					StreamingAnomalyDetector.Granularity.STATIC, attributeOrder);
		} catch (MLException e) {
			// the attributes wait on with their latest values, and try again when their next value comes
			LOGGER.log(Level.WARNING, "MX attributes {0} could not join: {1}", new Object[] { eligibleAdditions.keySet(), e.getLocalizedMessage() });
			// skip(1) drops the oldest value, leaving the attribute one value short of what it
			// joined with.
			eligibleAdditions.forEach((attribute, values) -> sketch.getPendingAdditions().put(attribute,
					DoubleStream.of(values).skip(1).boxed().collect(Collectors.toCollection(ArrayList::new))));
			return;
		}
		// The rows are kept until this point so that a failed join still has them.
		sketch.getPendingAdditionRows().clear();
		SketchMatrix fresh = rebuilt.getSketch();
		eligibleAdditions.keySet().forEach(sketch.getAttributeOrder()::put);
		sketch.setNoOfFeatures(newFeatures);
		sketch.setMinRanges(fresh.getMinRanges());
		sketch.setScalingRanges(fresh.getScalingRanges());
		sketch.setReducedDimension(fresh.getReducedDimension());
		sketch.setEll(fresh.getEll());
		sketch.setUReducedDimension(fresh.getUReducedDimension());
		sketch.setSketchUpdateMatrix(fresh.getSketchUpdateMatrix());
		sketch.setRandomizedSketchUpdateMatrix(fresh.getRandomizedSketchUpdateMatrix());
		sketch.setCurrentThreshold(fresh.getCurrentThreshold());
		sketch.setCurrentCustomThreshold(fresh.getCurrentCustomThreshold());
		sketch.setCurrentSize(fresh.getCurrentSize());
		sketch.setCurrentMean(fresh.getCurrentMean());
		sketch.setCurrentVariance(fresh.getCurrentVariance());
		// The kept points become the joined window: the new feature rows, and only the last
		// columns points.
		if (sketch.getGranularitySpecificLookUp() != null) {
			sketch.setGranularitySpecificLookUp(MatrixUtils.createRealMatrix(combined));
		}
		// The look-up is replaced only where the model kept one.
		if (sketch.getLookUp() != null) {
			sketch.setLookUp(fresh.getLookUp());
		}
	}
}
