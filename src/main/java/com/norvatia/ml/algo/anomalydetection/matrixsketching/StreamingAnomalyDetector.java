package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.json.JSONArray;
import org.json.JSONObject;

/** The kinds, criteria and granularities of streaming anomaly detection, and the data shaping it needs. */
public class StreamingAnomalyDetector {

	/** Frequent directions by an exact SVD, or by a randomized range finder (faster). */
	public enum MatrixSketchingType {
		SKETCH_UPDATE, RANDOMIZED_SKETCH_UPDATE
	}

	/**
	 * A point is anomalous when its score exceeds the highest training score, the running mean
	 * plus one deviation of the scores, a given value, or when it is among the given fraction of
	 * highest scores.
	 */
	public enum MatrixSketchingCriterion {
		AUTO_SET_THRESHOLD, CUSTOM_AUTO_SET_THRESHOLD, MANUALLY_SET_THRESHOLD, PERCENTAGE
	}

	/** One static profile, or profiles rebuilt every hour, day or week. */
	public enum Granularity {
		STATIC(0L), HOURLY(3_600_000L), DAILY(86_400_000L), WEEKLY(604_800_000L);

		private final long period;

		Granularity(long period) {
			this.period = period;
		}

		/** The number of the period that holds the time, counted in the time's own zone. */
		protected long periodOf(Calendar time) {
			long local = time.getTimeInMillis() + time.getTimeZone().getOffset(time.getTimeInMillis());
			return period == 0L ? 0L : Math.floorDiv(local, period);
		}
	}

	/** The time of a timestamp in epoch milliseconds (0 for now) in a zone; an unknown zone is refused. */
	public static Calendar getCurrentTimeInstance(long timestamp, String timeZoneId) throws MLException {
		if (timeZoneId == null || !Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZoneId)) {
			throw new MLException(StatusCode.BAD_REQUEST, "Invalid timeZoneId " + timeZoneId + " !", null);
		}
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
		if (timestamp != 0L) {
			calendar.setTimeInMillis(timestamp);
		}
		return calendar;
	}

	/** CSV rows as observations by features. */
	public static double[][] getDataMatrix(List<String> rows) throws MLException {
		int features = rows.get(0).split(",").length;
		double[][] matrix = new double[rows.size()][];
		for (int eachRow = 0; eachRow < rows.size(); eachRow++) {
			matrix[eachRow] = parseRow(rows.get(eachRow), features);
		}
		return matrix;
	}

	/** CSV rows as features by observations. */
	public static double[][] getTransposedDataMatrix(List<String> rows) throws MLException {
		return getMatrixTranspose(getDataMatrix(rows));
	}

	/** One CSV row as a column of the given number of features. */
	public static double[][] getTransposedDataMatrix(String row, int featureSpace) throws MLException {
		return getMatrixTranspose(new double[][] { parseRow(row, featureSpace) });
	}

	private static double[] parseRow(String row, int features) throws MLException {
		String[] values = row.split(",");
		if (values.length != features) {
			throw new MLException(StatusCode.BAD_REQUEST, "Dimension mismatch ! Row " + row + " does not have " + features + " values.", null);
		}
		try {
			return Arrays.stream(values).mapToDouble(value -> Double.parseDouble(value.trim())).toArray();
		} catch (NumberFormatException e) {
			throw new MLException(StatusCode.BAD_REQUEST, "Non numeric value in row " + row, e);
		}
	}

	public static double[][] getMatrixTranspose(double[][] matrix) {
		return MatrixUtils.createRealMatrix(matrix).transpose().getData();
	}

	/** Rows of values, one list an observation, as observations by features. */
	public static double[][] getTransposedMatrix(List<List<Double>> rows) {
		return rows.stream().map(row -> row.stream().mapToDouble(Double::doubleValue).toArray()).toArray(double[][]::new);
	}

	/**
	 * The query as features by points: CSV rows, or one point of attribute values in the model's
	 * attribute order, where an attribute pending deletion may be missing and counts as 0.
	 */
	public static RealMatrix getMatrix(TimeSeriesData data, JSONArray attributeOrder, JSONArray pendingDeletions,
			HashMap<String, ArrayList<Double>> pendingAdditions, double[] scalingRanges, boolean driftInFeatureSpace) throws MLException {
		if (!data.isQueryJSON()) {
			return MatrixUtils.createRealMatrix(getTransposedDataMatrix(data.getList()));
		}
		JSONObject query = data.getQueryJSON();
		HashSet<Object> deletions = new HashSet<>(pendingDeletions == null ? List.of() : pendingDeletions.toList());
		double[][] column = new double[attributeOrder.length()][1];
		for (int eachAttribute = 0; eachAttribute < attributeOrder.length(); eachAttribute++) {
			String attribute = attributeOrder.getString(eachAttribute);
			if (query.has(attribute)) {
				column[eachAttribute][0] = query.getDouble(attribute);
			} else if (!deletions.contains(attribute)) {
				throw new MLException(StatusCode.BAD_REQUEST, "Attribute " + attribute + " is missing in the query !", null);
			}
		}
		return MatrixUtils.createRealMatrix(column);
	}

	/** Scales each point (column) to unit length; a zero point stays zero. */
	public static void normalize(RealMatrix points) {
		for (int eachColumn = 0; eachColumn < points.getColumnDimension(); eachColumn++) {
			RealVector column = points.getColumnVector(eachColumn);
			double norm = column.getNorm();
			if (norm != 0) {
				points.setColumnVector(eachColumn, column.mapDivide(norm));
			}
		}
	}

	/** Scales each feature (row) by its training minimum and range; a feature of no range is left. */
	public static void preNormalize(RealMatrix points, double[] ranges, double[] mins) {
		for (int eachRow = 0; eachRow < points.getRowDimension(); eachRow++) {
			if (ranges[eachRow] != 0) {
				points.setRowVector(eachRow, points.getRowVector(eachRow).mapSubtract(mins[eachRow]).mapDivide(ranges[eachRow]));
			}
		}
	}
}
