package com.norvatia.ml.algo.regression.ols;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularMatrixException;

/**
 * Base for the OLS variants: subclasses decide which sides are log-transformed and how feature
 * rows are reshaped before fitting with commons-math OLS, with a fallback to a one-feature simple
 * regression.
 */
public abstract class OLSRegression {

	/**
	 * When true, feature rows whose transformed values contain NaN or infinity are dropped before
	 * fitting.
	 */
	protected abstract boolean useLnForIndependentVariables();
	/**
	 * When true, the dependent values are replaced by their natural log before fitting, and
	 * predictions are mapped back with exp.
	 */
	protected abstract boolean useLnForDependentVariable();

	/**
	 * Receives the private copy of the feature rows, and its result replaces that copy, so it may
	 * modify rows in place without touching the caller's arrays.
	 */
	protected abstract double[][] compatibleIndependentVariables(double[][] independentVariables);

	protected QueryResult model(double[] dependentVariable, double[][] independentVariables, boolean isNoIntercept, boolean allowAlternativeModel) throws MLException {

		// Check if inputs are valid for model execution - if not throw MLException of 400 BAD_REQUEST with respective status code.
		checkInputs(dependentVariable, independentVariables);

		// Stores number of data points in the input dependent and independent feature sets
		int samples = dependentVariable.length;

		// Stores count of independent features
		int features = independentVariables[0].length;

		// Measure of dispersion before removal of entries including zero values in dependent variable
		// Required later to normalize RSE and RMSE related regression stats.
		double stdevBeforeRemovals = new BasicStatistics(dependentVariable).getStandardDeviation();

		// Measure of model dimension after removal of NaN and infinite values from dependent and independent feature sets.
		int samplesAfterRemoval = samples;

		// Deep copy of inputs
		double[] dependentVariableCopy = Arrays.copyOf(dependentVariable, samples);
		// Rows are copied to the width of the first row, so a shorter row is padded with zeros and
		// a longer one is cut.
		double[][] independentVariablesCopy = new double[samples][features];
		for (int eachSample = 0; eachSample < samples; eachSample++) {
			// The caller's rows stay untouched because the fallback and the feature means below
			// read the original, untransformed values.
			independentVariablesCopy[eachSample] = Arrays.copyOf(independentVariables[eachSample], features);
		}

		// log(0) is -Infinity and a negative value gives NaN, so such rows are caught by the
		// validity checks below.
		if (useLnForDependentVariable()) {
			dependentVariableCopy = java.util.stream.DoubleStream.of(dependentVariableCopy).map(value -> Math.log(value)).toArray();
		}

		// Transform independent variables based on the regression type.
		independentVariablesCopy = compatibleIndependentVariables(independentVariablesCopy);

		// Contains transformed independent feature elements of model variables after removal of NaN and infinite values from respective dependent and independent sets.
		// Contains transformed dependent variable elements of model variables after removal of NaN and infinite values from respective dependent and independent sets.
		ArrayList<double[]> independentAfterRemoval = new ArrayList<>();
		// Both lists are filled in original row order, so the k-th entry of each is the k-th kept
		// row.
		ArrayList<Double>    dependentAfterRemovals = new ArrayList<>();

		// Set of instants where the model dimension goes invalid in dependent or transformed independent variable because of any NaN, -ve or infinite value.
		// Shall be used to cleanup both transformed independent variables and response variable,for all features before passing them through OLS.
		TreeSet<Integer> removals = new TreeSet<>();

		// Rows are filtered only when some log flag is set; with neither flag, removals stays
		// empty and the copies are fitted as they are.
		if (useLnForDependentVariable() && useLnForIndependentVariables()) {
			for (int eachSample = 0; eachSample < samples; eachSample++) {
				// A row is dropped if either its dependent value or any transformed feature is NaN
				// or infinite.
				if (checkLogValidity(dependentVariableCopy[eachSample]) || checkLogValidity(independentVariablesCopy[eachSample])) {
					removals.add(eachSample); // null or negative or zero values
				} else {
					dependentAfterRemovals.add(dependentVariableCopy[eachSample]);
					independentAfterRemoval.add(independentVariablesCopy[eachSample]);
				}
			}
		} else if (useLnForIndependentVariables()) {
			for (int eachSample = 0; eachSample < samples; eachSample++) {
				if (checkLogValidity(independentVariablesCopy[eachSample])) {
					removals.add(eachSample); // null or negative or zero values
				} else {
					dependentAfterRemovals.add(dependentVariableCopy[eachSample]);
					independentAfterRemoval.add(independentVariablesCopy[eachSample]);
				}
			}
		} else if (useLnForDependentVariable()) {
			for (int eachSample = 0; eachSample < samples; eachSample++) {
				if (checkLogValidity(dependentVariableCopy[eachSample])) {
					removals.add(eachSample); // null or negative or zero values
				} else {
					dependentAfterRemovals.add(dependentVariableCopy[eachSample]);
					independentAfterRemoval.add(independentVariablesCopy[eachSample]);
				}
			}
		}

		// Check if after removals, there is insufficient transactions remaining then throw MLException of 400 BAD_REQUEST with status code : 4007
		if (!removals.isEmpty()) {
			// For example, 12 rows with 3 removed leaves 9 rows to fit.
			samplesAfterRemoval = samples - removals.size();
			if (samplesAfterRemoval == 0) {
				// The fallback fits all rows on the raw values, so it reports no removals.
				if (allowAlternativeModel && features == 1) { // Falls back to a simple regression on the untransformed single feature.
					return simpleRegression(dependentVariable, MatrixUtils.createRealMatrix(independentVariables).getColumn(0), isNoIntercept);
				} else {
					throw new MLException(StatusCode.BAD_REQUEST, "4007, Insufficient valid training data w.r.t. requested model.", null);
				}
			}

			// Rebuild compact arrays from the kept rows; the row arrays themselves are reused, not
			// copied again.
			dependentVariableCopy = new double[samplesAfterRemoval];
			independentVariablesCopy = new double[samplesAfterRemoval][features];

			// Transfer the transactions that are valid after transformation of model variables (oblivious of the target regression type)
			for (int eachSample = 0; eachSample < samplesAfterRemoval; eachSample++) {
				dependentVariableCopy[eachSample] = dependentAfterRemovals.get(eachSample);
				independentVariablesCopy[eachSample] = independentAfterRemoval.get(eachSample);
			}

		}

		// Indices set data structure is converted to primitive array for return in the result
		int[] removalsIndices = removals.stream().mapToInt(Integer::intValue).toArray();

		// This try entertains exceptions that may arise while inferring any parameters for the requested model using sufficient instances.
		try {
			// fit the model to the data
			org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression regression =
					new org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression();
			// Without an intercept, the coefficient array holds only slopes; with one, index 0 is
			// the intercept.
			regression.setNoIntercept(isNoIntercept);
			// Argument errors raised for unusable sample data are handled by the catch at the end
			// of this method.
			regression.newSampleData(dependentVariableCopy, independentVariablesCopy);


			// Stores coefficients of the vector inferred by OLS by minimizing least squares with intersect as zeroth coefficient in case intercept is included.
			double[] coefficients = regression.estimateRegressionParameters();

			// Check if coefficients not valid for further analysis, throw MLException of 500 INTERNAL_SERVER_ERROR with respective status code.
			checkCoefficientsValidity(coefficients);


			// Stores total number of model coefficients including the intercept.
			int betaDimension   = coefficients.length;

			// As OLSMultipleLinear regression computes the intercept in the form of coefficient element, this is further extracted from coefficients array.
			double intercept = isNoIntercept ? 0d : coefficients[0];
			// Stores the coefficients vector of the model inferred by OLS excluding the intercept.
			RealMatrix beta      = isNoIntercept ? MatrixUtils.createColumnRealMatrix(coefficients) : MatrixUtils.createColumnRealMatrix(Arrays.copyOfRange(coefficients, 1, betaDimension));

			// Stores the control matrix of type samplesAfterRemoval X features passed by users converted to RealMatrix format in apache maths package
			org.apache.commons.math3.linear.RealMatrix controlMatrix = org.apache.commons.math3.linear.MatrixUtils.createRealMatrix(independentVariablesCopy);

			// Stores the predicted response values corresponding to the given independent feature data set passed by users as one dimensional array.
			double[] predictions = beta.preMultiply(controlMatrix).getColumnVector(0).mapAddToSelf(intercept).toArray();

			// Predictions go back to the raw scale because the error loop below compares them with
			// the raw dependent values.
			if (useLnForDependentVariable()) {
				predictions = java.util.stream.DoubleStream.of(predictions).map(value -> Math.exp(value)).toArray();
			}

			// Stores the standard error associated with each coefficient including the intercept as zeroth element.
			double[] stdErrors  = new double[betaDimension];
			// If the standard errors cannot be estimated, they are all zero, so the t-values below
			// become infinite or NaN.
			try {
				stdErrors = regression.estimateRegressionParametersStandardErrors();
			} catch (Exception exception) {
				Arrays.fill(stdErrors, 0d);
			}

			// Degrees of freedom count excluding the ones associated with the coefficients (betaDimension)
			int degreesOfFreedomForError = samplesAfterRemoval - betaDimension;

			// Apart from the error degrees of freedom, there is also an adjusted degree of freedom for the model as it originates from the least squares optimization
			int correctedDegreesOfFreedom = betaDimension - 1;

			// Student's T cumulative distribution initialization w.r.t the error degrees of freedom, or the sample size when none remain
			org.apache.commons.math3.distribution.TDistribution tDistribution = new org.apache.commons.math3.distribution.TDistribution(degreesOfFreedomForError == 0 ? samplesAfterRemoval : degreesOfFreedomForError);

			// Stores the T-statistic values of each coefficient including the intercept as zeroth element.
			double[] tValues = new double[betaDimension];

			// Stores the P-statistic values of each coefficient including the intercept as zeroth element
			double[] pValues = new double[betaDimension];

			// Contains confidence intervals around every returned coefficient for each confidence level in IntervalMargins.INTERVAL_MULTIPLIERS.
			HashMap<Double, double[]> cIAroundCoefficients = new HashMap<>();
			// One array per confidence level, filled per coefficient below.
			for (Double eachConfidenceLevel : IntervalMargins.INTERVAL_MULTIPLIERS.keySet()) {
				cIAroundCoefficients.put(eachConfidenceLevel, new double[betaDimension]);
			}

			for (int eachBeta = 0; eachBeta < betaDimension; eachBeta++) {
				// A zero standard error gives an infinite t-value, or NaN when the coefficient is
				// also zero.
				tValues[eachBeta] = coefficients[eachBeta] / stdErrors[eachBeta];
				// P-value for alternative hypothesis of two tailed T-test for a coefficient is twice the lower tail probability at the negated absolute T-value
				pValues[eachBeta] = 2 * tDistribution.cumulativeProbability(-Math.abs(tValues[eachBeta]));
				for (Double eachConfidenceLevel : IntervalMargins.INTERVAL_MULTIPLIERS.keySet()) {
					// Half-width of the interval; confidence level 95 takes the 0.975 quantile
					// times the standard error.
					cIAroundCoefficients.get(eachConfidenceLevel)[eachBeta] = tDistribution.inverseCumulativeProbability((1 + eachConfidenceLevel / 100) / 2) * stdErrors[eachBeta];
				}
			}

			// F-statistic describing the ratio for explained and unexplained variance
			double fStatistic = (regression.calculateTotalSumOfSquares() - regression.calculateResidualSumOfSquares()) * degreesOfFreedomForError / (correctedDegreesOfFreedom * regression.calculateResidualSumOfSquares());

			// Stores the minimum among P-values of all the coefficients derived in the model
			double minPValue = pValues[0];
			// Assumes at least one coefficient, which always holds because OLS returns one per
			// feature, plus the intercept.
			for (int eachPValue = 1; eachPValue < betaDimension; eachPValue++) {
				minPValue = pValues[eachPValue] < minPValue ? pValues[eachPValue] : minPValue;
			}

			// Stores the residuals of the model which are the absolute deviation between predictions and true values of dependent variable
			double[] residuals = new double[samplesAfterRemoval];

			// Stores the means of independent variables provided by user indexed as per their column position with the dependent variable dropped out
			double[] xMeans = new double[features];

			// Stores the sum of squared deviations from the mean along each indexable independent variable.
			double[] xSSAboutMean = new double[features];

			// Contains the valid dependent variable instances considering all the valid data in the model matrix.
			double[] dependentVariableAfterRemoval = new double[samplesAfterRemoval];

			// Initializing multiple local variables with double type primitives for respectively cumulating MAPD, absolute error and squared error.
			double mapd    = 0d; // Mean Of Absolute Percentage Deviations about predictions
			double error   = 0d; // Deviation between prediction and true value at the current instant
			double ySEAboutEstimates  = 0d; // Sum of squared error between real or predicted points.


			// First pass: walks the original row numbers, skipping removed rows, so the compact
			// index stays aligned with predictions.
			int eachInstantAfterRemoval = 0;
			for (int eachInstant = 0; eachInstant < samples; eachInstant++) {
				if (!removals.contains(eachInstant)) {
					dependentVariableAfterRemoval[eachInstantAfterRemoval] = dependentVariable[eachInstant];
					eachInstantAfterRemoval++;
					for (int eachFeature = 0; eachFeature < features; eachFeature ++) {
						// Feature means are taken on the untransformed input, not on the
						// transformed rows that were fitted.
						xMeans[eachFeature] += independentVariables[eachInstant][eachFeature];
					}
				}
			}

			// Mean of the dependent variable as computed by the regression model to measure the MAPD by replacing zero values by the mean.
			double meanOfDependentVariable = com.norvatia.ml.wrapper.util.MathUtils.mean(dependentVariableAfterRemoval);
			// Confining to the averaged mean to match the representation of the independent variables for I/P-mapping
			final int keptSamples = samplesAfterRemoval;
			// keptSamples exists because samplesAfterRemoval is reassigned and so cannot be used
			// inside the lambda.
			xMeans = java.util.stream.DoubleStream.of(xMeans).map(eachMean -> eachMean / keptSamples).toArray();

			// Predictions and kept values are compacted; the original rows are read by their own numbers
			eachInstantAfterRemoval = 0;
			// Second pass needs the means from the first, so the two loops cannot be merged.
			for (int eachInstant = 0; eachInstant < samples; eachInstant++) {
				if (!removals.contains(eachInstant)) {
					error = predictions[eachInstantAfterRemoval] - dependentVariableAfterRemoval[eachInstantAfterRemoval];
					// A zero actual value is divided by the mean instead; actual 0, prediction 2
					// and mean 4 add 0.5.
					mapd += Math.abs(error) / ((dependentVariableAfterRemoval[eachInstantAfterRemoval] == 0) ? meanOfDependentVariable : dependentVariableAfterRemoval[eachInstantAfterRemoval]);
					ySEAboutEstimates += error * error;
					residuals[eachInstantAfterRemoval++] = Math.abs(error);
					for (int eachFeature = 0; eachFeature < features; eachFeature++) {
						// Squared deviations also use the untransformed feature values.
						xSSAboutMean[eachFeature] += Math.pow(independentVariables[eachInstant][eachFeature] - xMeans[eachFeature], 2);
					}
				}
			}
			// As a percentage; a summed ratio of 0.4 over 8 rows gives 5, reported as accuracy 95.
			mapd = mapd / samplesAfterRemoval * 100;
			// Taken on the fitted dependent values, which are log values when the dependent side
			// is transformed, while the earlier figure is on the raw input.
			double stdevAfterRemovals = new BasicStatistics(dependentVariableCopy).getStandardDeviation();

			// Normalizing error by accounting for original vs mutable data
			double correctionFactor = Math.abs(stdevBeforeRemovals - stdevAfterRemovals) / (stdevBeforeRemovals * 2); // correction factor is the difference in dispersion in the fresh and processed data normalized by the dispersion of the fresh data
			// For example, stdev 4 before and 3 after give a factor of 1/8 = 0.125.
			double correctedRMSE = Math.sqrt(ySEAboutEstimates / samplesAfterRemoval); // uncorrected RMSE
			double adjustedRSquared = regression.calculateAdjustedRSquared();
			double correctedAdjustedRSquared = adjustedRSquared;

			double rSquared = regression.calculateRSquared();

			// A zero stdev before removals makes the factor NaN or infinite; NaN passes this check
			// and turns the results into NaN, handled just below.
			if (correctionFactor != 0d) {
				// A zero RMSE stays zero even when the factor is NaN.
				correctedRMSE = correctedRMSE == 0d ? 0d : correctedRMSE / correctionFactor;
				// With factor 0.125, RMSE is multiplied by 8 and adjusted R-squared by 0.125.
				correctedAdjustedRSquared *= correctionFactor;
			}

			// NaN RMSE is reported as 0.
			correctedRMSE = Double.isNaN(correctedRMSE) ? 0d : correctedRMSE;
			// NaN becomes +Infinity here, and the result builder then reports any non-finite value
			// as 0.
			correctedAdjustedRSquared = Double.isNaN(correctedAdjustedRSquared) ? Double.POSITIVE_INFINITY : correctedAdjustedRSquared;

			// Runs after t, p and interval values are derived, so those were computed from the
			// unadjusted standard errors.
			TimeSeriesUtils.preCheckFiniteness(tValues, 0d);
			TimeSeriesUtils.preCheckFiniteness(pValues, 1d);
			TimeSeriesUtils.preCheckFiniteness(stdErrors, 0d);

			double regStdError = regression.estimateRegressionStandardError();

			// Returning the result of regression analysis
			return new QueryResult().setNoIntercept(isNoIntercept)
					.setAlternativeModel(false)
					.setSampleSize(samples)
					.setDegreesOfFreedomForError(degreesOfFreedomForError)
					.setCorrectedDegreesOfFreedom(correctedDegreesOfFreedom)
					.setCorrectedDegreesOfFreedomTotal(samples - 1)
					.setRemovals(removalsIndices)
					.setCorrectedRMSE(correctedRMSE)
					.setPValue(minPValue)
					.setAccuracy(100 - mapd)
					.setResidualStdev(new BasicStatistics(residuals).getStandardDeviation())
					.setYSEAboutEstimates(ySEAboutEstimates)
					.setCoefficients(coefficients)
					.setResiduals(residuals)
					.setPredictions(predictions)
					.setCoefficientStdErrors(stdErrors)
					.setCIAroundCoefficients(cIAroundCoefficients)
					.setTMultipliers(computeTMultipliers(samplesAfterRemoval, degreesOfFreedomForError))
					.setTransformedIndependentVariables(independentVariablesCopy)
					.setTValues(tValues)
					.setPValues(pValues)
					.setXMeans(xMeans)
					.setXSSAboutMean(xSSAboutMean)
					.setResiduals(residuals)
					.setFStatistic(Double.isFinite(fStatistic) ? fStatistic : 0d)
					.setAdjustedRSquared(Double.isFinite(adjustedRSquared) ? adjustedRSquared : 0d)
					.setCorrectedAdjustedRSquared(Double.isFinite(correctedAdjustedRSquared) ? correctedAdjustedRSquared : 0d)
					.setResidualStdError(Double.isFinite(regStdError) ? regStdError : 0d)
					.setRSquared(rSquared);

		} catch (SingularMatrixException singularMatrixException) {
			// Singular design matrix: only a single-feature request may fall back, using the raw,
			// unfiltered input.
			if (allowAlternativeModel && features == 1) {
				return simpleRegression(dependentVariable, MatrixUtils.createRealMatrix(independentVariables).getColumn(0), isNoIntercept);
			} else {
				throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5007, Could not evaluate parameters because of matrix singularity.", singularMatrixException);
			}
		} catch (MathIllegalArgumentException mathIllegalArgumentException) {
			// Argument errors, such as too few rows for the number of coefficients, fall back the
			// same way or become a bad-request error.
			if (allowAlternativeModel && features == 1) {
				return simpleRegression(dependentVariable, MatrixUtils.createRealMatrix(independentVariables).getColumn(0), isNoIntercept);
			} else {
				throw new MLException(StatusCode.BAD_REQUEST, "4006, Insufficeint training data.", mathIllegalArgumentException);
			}
		}

	}

	/**
	 * Fits y on one raw feature with SimpleRegression: no log transform and no row removal, so
	 * every input row is used.
	 */
	private QueryResult simpleRegression(double[] dependentVariable, double[] independentVariable, boolean isNoIntercept) throws MLException {

		// Number of instances in the model.
		int workingDimension = dependentVariable.length;

		// The apache implementation for linear regression introduced to use least squares implementation with simplicity of single variable
		org.apache.commons.math3.stat.regression.SimpleRegression simpleRegression = new org.apache.commons.math3.stat.regression.SimpleRegression(!isNoIntercept);

		// Rows are added in input order, so predictions and residuals below keep the caller's row
		// numbers.
		for (int eachInstant = 0; eachInstant < workingDimension; eachInstant++) {
			simpleRegression.addData(independentVariable[eachInstant], dependentVariable[eachInstant]);
		}

		// Stores coefficients of the vector inferred by least squares with intersect as zeroth coefficient in case intercept is included.
		double[] coefficients = null;
		// Stores standard errors of the respective vector coefficients calculated by the least squares method
		double[] stdErrors = null;

		// Without an intercept, only the slope is reported, so every per-coefficient array has
		// length 1 instead of 2.
		if (isNoIntercept) {
			coefficients = new double[] {simpleRegression.getSlope()};
			stdErrors    = new double[] {simpleRegression.getSlopeStdErr()};
		} else {
			coefficients = new double[] {simpleRegression.getIntercept(), simpleRegression.getSlope()};
			stdErrors    = new double[] {simpleRegression.getInterceptStdErr(), simpleRegression.getSlopeStdErr()};
		}
		// Check if coefficients not valid for further analysis, throw MLException of 500 INTERNAL_SERVER_ERROR with respective status code.
		checkCoefficientsValidity(coefficients);

		// Initializing few local variables with double type primitives for respectively cumulating MAPD, absolute error and squared error.
		double mapd    = 0d; // Mean Of Absolute Percentage Deviations about predictions
		double error   = 0d; // Deviation between prediction and true value at the current point
		double ySEAboutEstimates  = 0d; // Sum of squared error between real or predicted points.

		// Used only to replace zero actual values in the MAPD ratio.
		double meanOfDependentVariable = new BasicStatistics(dependentVariable).getMean();

		// Stores the predicted response values corresponding to the given independent feature data set passed by users as one dimensional array.
		double[] predictions = new double[workingDimension];
		// Stores the residuals of the model which are the absolute deviation between predictions and true values of dependent variable
		double[] residuals = new double[workingDimension];

		for (int eachPoint = 0; eachPoint < workingDimension; eachPoint++) {
			predictions[eachPoint] = simpleRegression.predict(independentVariable[eachPoint]);
			error = predictions[eachPoint] - dependentVariable[eachPoint];
			mapd += Math.abs(error) / ((dependentVariable[eachPoint] == 0) ? meanOfDependentVariable : dependentVariable[eachPoint]);
			ySEAboutEstimates += error * error;
			residuals[eachPoint] = Math.abs(error);
		}
		mapd = mapd / workingDimension * 100;


		// Adjusted R-squared derived from R-squared w.r.t. the number of coefficients.
		int betaDimension = coefficients.length;
		double rSquared = simpleRegression.getRSquare();
		// The denominator is n - 2 in both cases; n = 10 and R-squared 0.8 give 1 - 9 * 0.2 / 8 =
		// 0.775. With n = 2 it divides by zero, and the non-finite result is reported as 0.
		double adjRSquared = 1 - (workingDimension - 1) * (1 - rSquared) / (workingDimension - betaDimension - (isNoIntercept ? 1 : 0));
		// NaN replacement comes after the adjusted value is derived, so a NaN R-squared also
		// yields a NaN adjusted value, reported as 0.
		rSquared = Double.isNaN(rSquared) ? 0d : rSquared;
		adjRSquared = Double.isNaN(adjRSquared) ? 0d : adjRSquared;

		// Stores the T-statistic values of each coefficient including the intercept as zeroth element.
		double[] tValues = new double[betaDimension];

		// Stores the P-statistic values of each coefficient including the intercept as zeroth element
		double[] pValues = new double[betaDimension];

		// Container for initializing the Student's T distribution w.r.t the error degrees of freedom (or the sample size when none remain), requried to get T and P-statistic
		org.apache.commons.math3.distribution.TDistribution tDistribution = new org.apache.commons.math3.distribution.TDistribution(workingDimension == betaDimension ? workingDimension : workingDimension - betaDimension);

		HashMap<Double, double[]> cIAroundCoefficients = new HashMap<>();
		for (Double eachConfidenceLevel : IntervalMargins.INTERVAL_MULTIPLIERS.keySet()) {
			cIAroundCoefficients.put(eachConfidenceLevel, new double[betaDimension]);
		}

		for (int eachBeta = 0; eachBeta < betaDimension; eachBeta++) {
			tValues[eachBeta] = coefficients[eachBeta] / stdErrors[eachBeta];
			// P-value for alternative hypothesis of two tailed T-test for a coefficient is twice the lower tail probability at the negated absolute T-value
			pValues[eachBeta] = 2 * tDistribution.cumulativeProbability(-Math.abs(tValues[eachBeta]));
			for (Double eachConfidenceLevel : IntervalMargins.INTERVAL_MULTIPLIERS.keySet()) {
				cIAroundCoefficients.get(eachConfidenceLevel)[eachBeta] = tDistribution.inverseCumulativeProbability((1 + eachConfidenceLevel / 100) / 2) * stdErrors[eachBeta];
			}
		}

		// Counts after adjusting of error degrees of freedom and model degree of freedom key statistics.
		int degreesOfFreedomForError = workingDimension - betaDimension;
		// Zero when there is no intercept, making the F-statistic non-finite, which is reported as
		// 0.
		int correctedDegreesOfFreedom = betaDimension - 1;

		// Stores F-statistic describing the ratio for explained and unexplained variance
		double fStatistic = simpleRegression.getRegressionSumSquares() * degreesOfFreedomForError / (correctedDegreesOfFreedom * simpleRegression.getSumSquaredErrors());

		// Stores the minimum among P-values of all the coefficients derived in the model
		double minPValue = pValues[0];
		for (int eachPValue = 1; eachPValue < betaDimension; eachPValue++) {
			minPValue = pValues[eachPValue] < minPValue ? pValues[eachPValue] : minPValue;
		}

		// Store as array of length one to match the multi-feature result layout.
		double[] xMeans = new double[] {new BasicStatistics(independentVariable).getMean()};
		// One entry per feature, matching the layout of the multi-feature result.
		double[] xSSAboutMean = new double[] {simpleRegression.getXSumSquares()};

		// Replace non-finite values with defaults before building the result.
		TimeSeriesUtils.preCheckFiniteness(tValues, 0d);
		TimeSeriesUtils.preCheckFiniteness(pValues, 1d);
		TimeSeriesUtils.preCheckFiniteness(stdErrors, 0d);
		TimeSeriesUtils.preCheckFiniteness(xMeans, 0d);
		TimeSeriesUtils.preCheckFiniteness(xSSAboutMean, 0d);
		TimeSeriesUtils.preCheckFiniteness(residuals, 0d);

		// Residual standard error is the square root of the mean squared error.
		double regStdError = Math.sqrt(simpleRegression.getMeanSquareError());

		// Marked as the alternative model, with no removals, since all rows were fitted.
		return new QueryResult().setNoIntercept(isNoIntercept)
				.setAlternativeModel(true)
				.setSampleSize(workingDimension)
				.setDegreesOfFreedomForError(degreesOfFreedomForError)
				.setCorrectedDegreesOfFreedom(correctedDegreesOfFreedom)
				.setCorrectedDegreesOfFreedomTotal(workingDimension - 1)
				.setRemovals(new int[0])
				.setCorrectedRMSE(Math.sqrt(ySEAboutEstimates / workingDimension))
				.setResidualStdError(Double.isFinite(regStdError) ? regStdError : 0d)
				.setRSquared(rSquared)
				.setAdjustedRSquared(Double.isFinite(adjRSquared) ? adjRSquared : 0d)
				.setCorrectedAdjustedRSquared(Double.isFinite(adjRSquared) ? adjRSquared : 0d)
				.setFStatistic(Double.isFinite(fStatistic) ? fStatistic : 0d)
				.setPValue(minPValue)
				.setAccuracy(100 - mapd)
				.setResidualStdev(new BasicStatistics(residuals).getStandardDeviation())
				.setYSEAboutEstimates(ySEAboutEstimates)
				.setCoefficients(coefficients)
				.setPredictions(predictions)
				.setCoefficientStdErrors(stdErrors)
				.setCIAroundCoefficients(cIAroundCoefficients)
				.setTValues(tValues)
				.setPValues(pValues)
				.setXMeans(xMeans)
				.setXSSAboutMean(xSSAboutMean)
				.setTMultipliers(computeTMultipliers(workingDimension, degreesOfFreedomForError));
	}

	/**
	 * Returns one t quantile per confidence level, using the error degrees of freedom, or the
	 * sample size when none remain.
	 */
	private HashMap<Double, Double> computeTMultipliers(int workingDimension, int degreesOfFreedomForError) {

		HashMap<Double, Double> tMultipliers = new HashMap<>();

		// The multipliers use the inverseCumulativeProbability of T distribution over the error degrees of freedom, or the sample size when none remain.
		org.apache.commons.math3.distribution.TDistribution tDistributionForIntervals =
				(degreesOfFreedomForError == 0) ? new org.apache.commons.math3.distribution.TDistribution(workingDimension) : new org.apache.commons.math3.distribution.TDistribution(degreesOfFreedomForError);

		for (Double eachConfidenceLevel : IntervalMargins.INTERVAL_MULTIPLIERS.keySet()) {

			// This takes the lower-tail quantile, so values are negative; level 95 gives the 0.025
			// quantile, the negative of the interval multiplier used above.
			tMultipliers.put(eachConfidenceLevel, tDistributionForIntervals.inverseCumulativeProbability((1 - eachConfidenceLevel / 100) / 2));
		}

		return tMultipliers;
	}

	// Checks validity of inputs as returns MLException of 400 BAD_REQUEST with respective status codes accordingly.
	// This method is used for initial validation of inputs in both transformed and non-transformed regression model.
	private void checkInputs(double[] dependentVariable, double[][] independentVariables) throws MLException {

		// Null and length checks only; row widths are not compared, and features are taken from
		// the first row.
		if (dependentVariable == null) {
			throw new MLException(StatusCode.BAD_REQUEST, "4001, dependentVariable must not be null !", null);
		}

		if (independentVariables == null) {
			throw new MLException(StatusCode.BAD_REQUEST, "4002, independentVariables must not be null !", null);
		}

		int samples = dependentVariable.length;

		if (samples == 0) {
			throw new MLException(StatusCode.BAD_REQUEST, "4003, dependentVariable must have atleast one sample !", null);
		}

		// Each dependent value needs exactly one feature row.
		if (independentVariables.length != samples) {
			throw new MLException(StatusCode.BAD_REQUEST, "4004, Incompatible dimensions !", null);
		}

	}

	// Checks validity of logarithmic infer for standalone inputs as true or false indicating the error cause as log transformation.
	private boolean checkLogValidity(double logValue) {
		// True means the value must be dropped, not that it is valid.
		return (Double.isInfinite(logValue) || Double.isNaN(logValue));
	}

	// Checks validity of series of logarithmic inputs for usages like features transformation
	private boolean checkLogValidity(double[] logValues) {
		// One bad value is enough to drop the whole row.
		for (double  eachValue : logValues) {
			if (checkLogValidity(eachValue)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * NaN and infinite coefficients get different status codes, 5006 and 5008.
	 */
	private void checkCoefficientsValidity(double[] coefficients) throws MLException {
		for (Double eachCoefficient : coefficients) {
			if (Double.isNaN(eachCoefficient)) {
				throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5006, Coefficients are indeterminate !", null);
			}
			if (Double.isInfinite(eachCoefficient)) {
				throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5008, Coefficients approaching infinity !", null);
			}
		}
	}
}
