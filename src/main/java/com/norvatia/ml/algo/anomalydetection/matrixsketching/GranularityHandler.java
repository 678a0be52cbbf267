package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.Granularity;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Keeps, for each granularity of a model, the normal points seen in its current period. When a
 * period closes, their per-feature means (or, for a period with no normal point, the training
 * means) become the update that the granularity's sketch learns from. The trackers are shared by
 * the models of all granularities; each model's handler knows its own granularity.
 */
public class GranularityHandler implements Serializable {

	private static final long serialVersionUID = 1L;

	private Granularity granularity;
	private final HashMap<Granularity, GranularityTracker> tracker;

	/**
	 * Starts one tracker per granularity at the period that holds now. All trackers share one
	 * array of training means.
	 */
	public GranularityHandler(HashSet<Granularity> granularities, Calendar now, BasicStatistics[] trainingStatistics) {
		this.tracker = new HashMap<>();
		double[] trainingMeans = new double[trainingStatistics.length];
		for (int eachFeature = 0; eachFeature < trainingMeans.length; eachFeature++) {
			trainingMeans[eachFeature] = trainingStatistics[eachFeature].getMean();
		}
		for (Granularity each : granularities) {
			tracker.put(each, new GranularityTracker(each.periodOf(now), trainingMeans));
		}
	}

	/**
	 * A model's handler over the tracker map it shares with the other granularities' models.
	 */
	public GranularityHandler(Granularity granularity, HashMap<Granularity, GranularityTracker> tracker) {
		this.granularity = granularity;
		this.tracker = tracker;
	}

	/** The statistics of each feature (column) of the training observations. */
	public static BasicStatistics[] generateBasicStatistics(double[][] observations) throws MLException {
		// Observations are points by features, so the transpose gives one row per feature.
		double[][] features = StreamingAnomalyDetector.getMatrixTranspose(observations);
		BasicStatistics[] statistics = new BasicStatistics[features.length];
		for (int eachFeature = 0; eachFeature < features.length; eachFeature++) {
			statistics[eachFeature] = new BasicStatistics(features[eachFeature]);
		}
		return statistics;
	}

	public HashMap<Granularity, GranularityTracker> getTracker() {
		return tracker;
	}

	public GranularityTracker getGranularityTracker(Granularity granularity) {
		return tracker.get(granularity);
	}

	/**
	 * Feeds the normal points (features by points) of a query at the given time to every tracker
	 * and returns the granularities whose period closed. When the query keeps pace with this
	 * model's granularity, each query closes its period.
	 */
	public HashSet<Granularity> trackForUpdates(Calendar time, RealMatrix normalPoints, boolean querySyncWithGranularity) {
		HashSet<Granularity> closed = new HashSet<>();
		tracker.forEach((each, eachTracker) -> {
			// Only this model's own granularity closes on every query. The others close on a
			// period change.
			boolean syncClose = querySyncWithGranularity && each == granularity;
			// Every granularity's tracker takes the points, not only this model's.
			if (eachTracker.track(each.periodOf(time), normalPoints, syncClose)) {
				closed.add(each);
			}
		});
		return closed;
	}

	/** The normal points of one granularity's current period. */
	public static class GranularityTracker implements Serializable {

		private static final long serialVersionUID = 1L;

		private long period;
		private final double[] trainingMeans;
		private final List<double[]> points = new ArrayList<>();
		private RealMatrix updateMatrix;

		GranularityTracker(long period, double[] trainingMeans) {
			this.period = period;
			this.trainingMeans = trainingMeans;
		}

		/** Adds the points of a query; returns whether a period closed, setting its update. */
		private boolean track(long currentPeriod, RealMatrix normalPoints, boolean closeWithThese) {
			// A new period closes the old one before these points are added, so these points start
			// the new period.
			boolean periodChanged = currentPeriod != period;
			if (periodChanged) {
				updateMatrix = means();
				points.clear();
				period = currentPeriod;
			}
			for (int eachColumn = 0; eachColumn < normalPoints.getColumnDimension(); eachColumn++) {
				points.add(normalPoints.getColumn(eachColumn));
			}
			// When the period also changed, this update replaces the one set above.
			if (closeWithThese) {
				updateMatrix = means();
				points.clear();
			}
			return periodChanged || closeWithThese;
		}

		private RealMatrix means() {
			// A period with no normal point falls back on a copy of the training means, so the
			// shared array is never written.
			double[] means = points.isEmpty() ? trainingMeans.clone() : new double[trainingMeans.length];
			for (double[] point : points) {
				for (int eachFeature = 0; eachFeature < means.length; eachFeature++) {
					// Each point adds its share of the mean: points 5 and 7 give 5/2 + 7/2 = 6.
					// Each point needs at least as many entries as the training means.
					means[eachFeature] += point[eachFeature] / points.size();
				}
			}
			// Features by one column.
			return MatrixUtils.createColumnRealMatrix(means);
		}

		/** The features by one column that the closed period leaves for the sketch. */
		public RealMatrix getUpdateMatrix() {
			return updateMatrix;
		}
	}
}
