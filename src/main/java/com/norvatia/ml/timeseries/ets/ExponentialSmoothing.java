/*
 * Picks the best exponential smoothing fit for a series. bestFitETS skips models the data cannot
 * support, builds a Smoother for each remaining model, scores its fitted values and forecasts with
 * PerformanceIndicators, and keeps the lowest comparison RMSE. Inside Smoother, fit settles the
 * smoothing coefficients by a Nelder-Mead search over squared one-step errors, then run produces
 * the output with either Brown's double smoothing or the Holt-Winters recursions. Starting level,
 * slope and seasons come from the parameters when given, else from the first one or two seasons of
 * data.
 */
package com.norvatia.ml.timeseries.ets;

import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;

/**
 * Fits each applicable exponential smoothing model by the Holt-Winters recursions and returns the
 * one with the lowest comparison RMSE. Smoothing coefficients that the parameters give are kept;
 * the others are fitted to least squared one-step errors, starting from the defaults. Seasonal
 * models need a frequency of at least 2 and two seasons of data; multiplicative models need
 * positive data.
 */
public class ExponentialSmoothing {

    /**
     * Keeps fitted coefficients inside [1e-4, 1 - 1e-4], so logit and alpha / (1 - alpha) in brown
     * stay finite.
     */
    private static final double LOWEST_COEFFICIENT = 1e-4;

    public ETSFitDetails bestFitETS(double[] series, ETSParameters parameters, int forecastPoints) throws MLException {
        int frequency = parameters.getFrequency();
        // Two full seasons are needed because the seasonal starting slope compares the means of
        // the first two seasons; frequency 12 needs 24 points.
        boolean seasonsAvailable = frequency >= 2 && series.length >= 2 * frequency;
        // An empty series counts as positive, because allMatch holds on no elements.
        boolean positive = Arrays.stream(series).allMatch(value -> value > 0);
        ETSFitDetails bestFit = null;
        for (ETSModel model : parameters.getModels()) {
            if ((ETSParameters.SEASONAL_MODELS.contains(model) && !seasonsAvailable) || (isMultiplicative(model) && !positive)) {
                continue;
            }
            Smoother smoother = new Smoother(model, series, parameters);
            double[] estimate = smoother.fit(forecastPoints);
            ETSFitDetails fit = new ETSFitDetails(model, estimate, new PerformanceIndicators(series, estimate,
                    ETSParameters.SEASONAL_MODELS.contains(model), ETSParameters.HYPERPARAMETER_COUNTS.get(model)));
            // Strict less-than keeps the earlier model on a tie, so the order of
            // parameters.getModels() decides ties.
            if (bestFit == null || fit.getPerformanceIndicators().getRMSEForComparison() < bestFit.getPerformanceIndicators().getRMSEForComparison()) {
                bestFit = fit;
            }
        }
        // This is also reached when the model list is empty or every model was skipped.
        if (bestFit == null) {
            throw new MLException(StatusCode.BAD_REQUEST, "None of the given ETS models applies to the series !", null);
        }
        return bestFit;
    }

    private static boolean multiplicativeTrend(ETSModel model) {
        // These checks go by enum names, so renaming a model changes which recursions it gets.
        return model.name().startsWith("HOLTS_MULTIPLICATIVE") || model.name().startsWith("HOLT_WINTERS_MULTIPLICATIVE");
    }

    private static boolean multiplicativeSeason(ETSModel model) {
        return model.name().endsWith("MULTIPLICATIVE_SEASON_ES");
    }

    private static boolean isMultiplicative(ETSModel model) {
        return multiplicativeTrend(model) || multiplicativeSeason(model);
    }

    /** The recursions of one model on one series. */
    private static final class Smoother {

        private final ETSModel model;
        private final double[] series;
        private final ETSParameters parameters;
        private final boolean trend;
        private final boolean damped;
        private final boolean seasonal;
        private final int period;

        Smoother(ETSModel model, double[] series, ETSParameters parameters) {
            this.model = model;
            this.series = series;
            this.parameters = parameters;
            // BROWNS_LINEAR_ES is excluded even if it is listed as a trend model. brown tracks its
            // slope through double smoothing with alpha alone, so beta is never fitted for it.
            this.trend = ETSParameters.TREND_MODELS.contains(model) && model != ETSModel.BROWNS_LINEAR_ES;
            this.damped = ETSParameters.DAMPED_TREND_MODELS.contains(model);
            this.seasonal = ETSParameters.SEASONAL_MODELS.contains(model);
            // A period of 1 makes t % period always 0, so the non-seasonal recursions index a
            // single slot.
            this.period = seasonal ? parameters.getFrequency() : 1;
        }

        /** alpha, beta, gamma and phi: given, or fitted where the model uses them. */
        double[] fit(int forecastPoints) {
            // Every slot gets its given value or default, even for parts the model lacks. phi
            // falls back to the non-dampening default unless the model is damped, because the
            // trend terms in holtWinters always use it.
            double[] coefficients = {
                    given(parameters.getLevelSmoothingCoefficient(), ETSParameters.LEVEL_SMOOTHING_COEFFICIENT_DEFAULT),
                    given(parameters.getTrendSmoothingCoefficient(), ETSParameters.TREND_SMOOTHING_COEFFICIENT_DEFAULT),
                    given(parameters.getSeasonalSmoothingCoefficient(), ETSParameters.SEASONAL_SMOOTHING_COEFFICIENT_DEFAULT),
                    damped ? given(parameters.getDampeningCoefficient(), ETSParameters.DAMPENING_COEFFICIENT_DEFAULT) : ETSParameters.NON_DAMPENING_COEFFICIENT_DEFAULT};
            // A coefficient is searched only if the model uses it and the parameters left it null;
            // the level coefficient is always used.
            boolean[] used = {true, trend, seasonal, damped};
            Double[] fixed = {parameters.getLevelSmoothingCoefficient(), parameters.getTrendSmoothingCoefficient(),
                    parameters.getSeasonalSmoothingCoefficient(), parameters.getDampeningCoefficient()};
            List<Integer> free = new ArrayList<>();
            for (int each = 0; each < 4; each++) {
                if (used[each] && fixed[each] == null) {
                    free.add(each);
                }
            }
            if (!free.isEmpty()) {
                // The search runs on logits so the optimizer can move freely while withFree maps
                // each point back into (0, 1). A default of 0.5 starts at 0, and 0 maps back to
                // 0.5.
                double[] start = free.stream().mapToDouble(each -> logit(coefficients[each])).toArray();
                // Relative tolerance 1e-7, absolute tolerance 1e-9, and at most 2000 evaluations
                // of the squared errors.
                PointValuePair best = new SimplexOptimizer(1e-7, 1e-9).optimize(new MaxEval(2000), GoalType.MINIMIZE,
                        new InitialGuess(start), new NelderMeadSimplex(start.length),
                        new ObjectiveFunction(point -> squaredErrors(withFree(coefficients, free, point))));
                // The lambda reads coefficients only through withFree, which clones them, so they
                // are unchanged until the best point is written back here for the final run.
                System.arraycopy(withFree(coefficients, free, best.getPoint()), 0, coefficients, 0, 4);
            }
            return run(coefficients, forecastPoints);
        }

        private static double given(Double value, double defaultValue) {
            return value == null ? defaultValue : value;
        }

        private static double logit(double value) {
            // Clamping before the log keeps a given 0 or 1 from becoming an infinite start; 0.9
            // gives ln 9, about 2.197.
            double bounded = Math.min(1 - LOWEST_COEFFICIENT, Math.max(LOWEST_COEFFICIENT, value));
            return Math.log(bounded / (1 - bounded));
        }

        private static double[] withFree(double[] coefficients, List<Integer> free, double[] point) {
            double[] all = coefficients.clone();
            for (int each = 0; each < free.size(); each++) {
                // Applies the logistic function, then clamps, so a point far out still yields a
                // usable coefficient.
                all[free.get(each)] = Math.max(LOWEST_COEFFICIENT, Math.min(1 - LOWEST_COEFFICIENT, 1 / (1 + Math.exp(-point[each]))));
            }
            return all;
        }

        private double squaredErrors(double[] coefficients) {
            double[] estimate = run(coefficients, 0);
            double sum = 0d;
            for (int t = 0; t < series.length; t++) {
                sum += (series[t] - estimate[t]) * (series[t] - estimate[t]);
            }
            // A non-finite sum becomes the largest double, so the simplex ranks a diverging fit as
            // worst instead of comparing NaN.
            return Double.isFinite(sum) ? sum : Double.MAX_VALUE;
        }

        /** One-step fitted values over the series, then the forecasts. */
        double[] run(double[] coefficients, int forecastPoints) {
            return model == ETSModel.BROWNS_LINEAR_ES ? brown(coefficients[0], forecastPoints) : holtWinters(coefficients, forecastPoints);
        }

        private double[] brown(double alpha, int forecastPoints) {
            int n = series.length;
            double[] estimate = new double[n + forecastPoints];
            double single = parameters.getLevelStarter() == null ? series[0] : parameters.getLevelStarter();
            double twice = single;
            for (int t = 0; t < n; t++) {
                // Each fitted value is computed before series[t] is seen: the level 2 S1 - S2 plus
                // one step of slope alpha / (1 - alpha) * (S1 - S2). Both sums start equal, so the
                // first estimate is the starting level.
                estimate[t] = 2 * single - twice + alpha / (1 - alpha) * (single - twice);
                single = alpha * series[t] + (1 - alpha) * single;
                twice = alpha * single + (1 - alpha) * twice;
            }
            for (int k = 1; k <= forecastPoints; k++) {
                // Forecasts k steps ahead from the final sums. With alpha 0.5, S1 12 and S2 10,
                // the level is 14 and the slope 2, so k = 2 gives 18.
                estimate[n + k - 1] = 2 * single - twice + k * alpha / (1 - alpha) * (single - twice);
            }
            return estimate;
        }

        private double[] holtWinters(double[] coefficients, int forecastPoints) {
            double alpha = coefficients[0], beta = coefficients[1], gamma = coefficients[2], phi = coefficients[3];
            boolean mTrend = multiplicativeTrend(model), mSeason = multiplicativeSeason(model);
            int n = series.length;
            double level = initialLevel();
            double slope = parameters.getTrendStarter() != null ? parameters.getTrendStarter() : initialSlope(mTrend);
            double[] seasons = initialSeasons(level, mSeason);
            double[] estimate = new double[n + forecastPoints];
            for (int t = 0; t < n; t++) {
                double season = seasons[t % period];
                // This is the next-step base before updating. An additive trend adds phi times the
                // slope; a multiplicative trend multiplies the level by the slope raised to phi.
                double base = !trend ? level : mTrend ? level * Math.pow(slope, phi) : level + phi * slope;
                estimate[t] = !seasonal ? base : mSeason ? base * season : base + season;
                double deseasoned = !seasonal ? series[t] : mSeason ? series[t] / season : series[t] - season;
                double previousLevel = level;
                // The level blends the deseasoned value with that base rather than with the old
                // level, so trend and damping carry into it.
                level = alpha * deseasoned + (1 - alpha) * base;
                if (trend) {
                    // The slope update uses previousLevel because level was already overwritten
                    // above.
                    slope = mTrend ? beta * (level / previousLevel) + (1 - beta) * Math.pow(slope, phi)
                            : beta * (level - previousLevel) + (1 - beta) * phi * slope;
                }
                if (seasonal) {
                    // Slot t % period is updated in place using the new level and is read again
                    // one period later.
                    seasons[t % period] = mSeason ? gamma * series[t] / level + (1 - gamma) * season
                            : gamma * (series[t] - level) + (1 - gamma) * season;
                }
            }
            double damping = 0d;
            for (int k = 1; k <= forecastPoints; k++) {
                // damping is phi + phi^2 + ... + phi^k; with phi 0.9 it is 0.9 at k = 1 and 1.71
                // at k = 2, and when phi is 1 it equals k.
                damping += Math.pow(phi, k);
                double base = !trend ? level : mTrend ? level * Math.pow(slope, damping) : level + damping * slope;
                // Continues the seasonal cycle past the series; with period 4 and 10 points, the
                // first forecast uses slot 2.
                double season = seasons[(n + k - 1) % period];
                estimate[n + k - 1] = !seasonal ? base : mSeason ? base * season : base + season;
            }
            return estimate;
        }

        private double initialLevel() {
            if (parameters.getLevelStarter() != null) {
                return parameters.getLevelStarter();
            }
            // Without a starter, a seasonal model starts from the mean of the first season, which
            // averages out the seasonal swing.
            return seasonal ? Arrays.stream(series, 0, period).average().orElse(series[0]) : series[0];
        }

        private double initialSlope(boolean multiplicative) {
            if (seasonal) {
                double first = Arrays.stream(series, 0, period).average().orElse(0d);
                double second = Arrays.stream(series, period, 2 * period).average().orElse(first);
                // Average change per step between the first two seasons. Means of 10 and 14 over
                // period 4 give 1 for an additive trend, or 1.4^(1/4) per step for a
                // multiplicative one.
                return multiplicative ? Math.pow(second / first, 1d / period) : (second - first) / period;
            }
            // This needs at least two points.
            return multiplicative ? series[1] / series[0] : series[1] - series[0];
        }

        private double[] initialSeasons(double level, boolean multiplicative) {
            if (!seasonal) {
                // A single zero slot lets holtWinters index seasons[t % 1]; non-seasonal models
                // never use its value.
                return new double[1];
            }
            double[] starters = parameters.getSeasonalStarters();
            // Starters count only when there is one per period slot. They are cloned because the
            // recursion overwrites the slots.
            if (starters != null && starters.length == period) {
                return starters.clone();
            }
            double[] seasons = new double[period];
            for (int each = 0; each < period; each++) {
                // Otherwise each slot is the first season's deviation from the starting level,
                // taken as a ratio for multiplicative seasons.
                seasons[each] = multiplicative ? series[each] / level : series[each] - level;
            }
            return seasons;
        }
    }
}
