/*
 * Fits an ARIMA model, optionally stacked on seasonal stages, to a numeric series and returns
 * in-sample estimates followed by forecast points. fitARIMA validates and defaults the controls
 * and optionally takes logs. It fits each seasonal stage with modelARIMA on whatever the previous
 * stage left unexplained, fits the simple ARIMA on the last residual, and sums all stage estimates
 * back together. modelARIMA makes its input stationary, centres it, picks autoregression and
 * moving-average orders from correlation analysis, and then calls coreARIMA directly or through
 * hkARIMA's RMSE-driven order search. coreARIMA estimates coefficients, runs the recursive arma
 * filter and undoes centring and differencing or detrending.
 */
package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.arima.ARIMAFitDetails.ARIMASummary;
import com.norvatia.ml.timeseries.arima.ARIMAParameters.OptimizationStrategy;
import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.DoubleStream;

/**
 * Keeps no instance state; the only shared data is the static starting-order list, which is only
 * ever read.
 */
public class ARIMA {

    /**
     * Starting (autoregression, moving-average) order pairs that hkARIMA scores before anything
     * else. Arrays.asList gives a fixed-size list, which is why hkARIMA copies it into an
     * ArrayList before appending the correlation-based pair; appending to this list directly would
     * throw.
     */
    private static final List<int[]> HK_ARMA_INTIAL_ORDERS = Arrays.asList(new int[]{0, 0}, new int[]{2, 2},
            new int[]{1, 0}, new int[]{0, 1});

    /**
     * Validates the request, runs the seasonal stages and then the simple stage, and merges them
     * into one ARIMAFitDetails. The returned object is the simple stage's result, with its
     * constant, forecasts, indicators and plots overwritten by combined values. Forecasts are on
     * the input's scale even when logs were taken.
     */
    public ARIMAFitDetails fitARIMA(double[] series, ARIMAParameters parameters, int forecastPoints) throws MLException {

        TimeSeriesUtils.preCheckTimeSeries(series);

        boolean useConstant = parameters.isUseConstant();
        boolean useLog = parameters.isUseLog();
        boolean doSeasonalARIMA = parameters.isDoSeasonalARIMA();
        ARIMAControls simpleARIMAControls = parameters.getSimpleARIMAControls();
        ARIMAControls maxARIMAControls = parameters.getMaxSimpleARIMAControls();
        ARIMAControls[] seasonalARIMAControls = parameters.getSeasonalARIMAControls();
        ARIMAControls[] maxSeasonalARIMAControls = parameters.getMaxSeasonalARIMAControls();
        OptimizationStrategy optimizationStrategy = parameters.getOptimizationStrategy();

        // Explicit orders and upper bounds for the simple stage are mutually exclusive; whichever
        // one is missing becomes an empty ARIMAControls, so modelARIMA always receives non-null
        // control objects.
        if (maxARIMAControls != null) {
            if (simpleARIMAControls != null) {
                throw new MLException(StatusCode.BAD_REQUEST, "4063, simpleARIMAControls cannot be given with maxSimpleARIMAControls !", null);
            }
            // Lag 1 is required for both the bound and the explicit simple controls; other lags
            // are accepted only in the seasonal controls checked below.
            if (maxARIMAControls.getLag() != 1) {
                throw new MLException(StatusCode.BAD_REQUEST, "4064, lag has to be 1 for simple ARIMA !", null);
            }
        } else {
            maxARIMAControls = new ARIMAControls();
        }

        if (simpleARIMAControls == null) {
            simpleARIMAControls = new ARIMAControls();
        } else {
            if (simpleARIMAControls.getLag() != 1) {
                throw new MLException(StatusCode.BAD_REQUEST, "4064, lag has to be 1 for simple ARIMA !", null);
            }
        }

        int seasonalControlSets = 0;

        // Seasonal stages, like the simple stage, accept either explicit controls or upper bounds
        // but not both, and each stage needs a positive lag and a differencing order of at most 1.
        // After this block both arrays have one entry per stage, so the stage loop below can index
        // them in step.
        if (doSeasonalARIMA) {

            if (maxSeasonalARIMAControls != null && maxSeasonalARIMAControls.length != 0) {
                if (seasonalARIMAControls != null && seasonalARIMAControls.length != 0) {
                    throw new MLException(StatusCode.BAD_REQUEST, "4065, seasonalARIMAControls cannot be given along with  maxSeasonalARIMAControls !", null);
                }

                // With bounds given, each stage's explicit controls carry only the lag, which
                // leaves the orders for modelARIMA to choose within those bounds.
                seasonalControlSets = maxSeasonalARIMAControls.length;
                seasonalARIMAControls = new ARIMAControls[seasonalControlSets];
                ARIMAControls eachControls = null;

                for (int eachControlSet = 0; eachControlSet < seasonalControlSets; eachControlSet++) {
                    eachControls = maxSeasonalARIMAControls[eachControlSet];
                    if (eachControls.getLag() <= 0) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4066, Proper frequency has to be specified along with maxSeasonalARIMAControls !", null);
                    }
                    if (eachControls.getOrderForDifferencing() != null && eachControls.getOrderForDifferencing() > 1) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4067, Seasonality adjustment is safe only when applied once per frequency in sARIMA !" + eachControls.getLag(), null);
                    }
                    maxSeasonalARIMAControls[eachControlSet] = eachControls;
                    seasonalARIMAControls[eachControlSet] = new ARIMAControls().setLag(eachControls.getLag());
                }

            } else if (seasonalARIMAControls != null && seasonalARIMAControls.length != 0) {

                seasonalControlSets = seasonalARIMAControls.length;
                maxSeasonalARIMAControls = new ARIMAControls[seasonalControlSets];

                for (int eachControlSet = 0; eachControlSet < seasonalControlSets; eachControlSet++) {
                    if (seasonalARIMAControls[eachControlSet].getLag() <= 0) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4068, Proper frequency has to be specified along with seasonalARIMAControls !", null);
                    }
                    // An explicit stage without a differencing order gets order 1; orders above 1
                    // are refused, while 0 passes.
                    if (seasonalARIMAControls[eachControlSet].getOrderForDifferencing() == null) {
                        seasonalARIMAControls[eachControlSet].setOrderForDifferencing(1);
                    } else if (seasonalARIMAControls[eachControlSet].getOrderForDifferencing() > 1) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4067, Seasonality adjustment is safe only when applied once per frequency in sARIMA !" + seasonalARIMAControls[eachControlSet].getLag(), null);
                    }
                    maxSeasonalARIMAControls[eachControlSet] = new ARIMAControls().setLag(seasonalARIMAControls[eachControlSet].getLag());
                }

            }

        } else {
            // Without the seasonal flag, a non-empty seasonal array is an error rather than being
            // ignored; null or empty arrays pass.
            if (maxSeasonalARIMAControls != null && maxSeasonalARIMAControls.length != 0) {
                throw new MLException(StatusCode.BAD_REQUEST, "4127, Enable seasonalARIMA to set maxSeasonalARIMAControls !", null);
            } else if (seasonalARIMAControls != null && seasonalARIMAControls.length != 0) {
                throw new MLException(StatusCode.BAD_REQUEST, "4128, Enable seasonalARIMA to set seasonalARIMAControls !", null);
            }
        }

        int sampleSize = series.length;
        double[] signal = new double[sampleSize];
        // Later stages work on this copy rather than on the caller's array; with useLog the copy
        // is replaced by the log of the series.
        System.arraycopy(series, 0, signal, 0, sampleSize);

        if (useLog) {
            signal = TimeSeriesUtils.findLog(series);
        }

        // These plots describe the whole transformed input and are the ones returned; modelARIMA
        // computes its own plots on each stage's stationary signal.
        AutoCorrelationAnalysis populatePlots = new AutoCorrelationAnalysis();
        populatePlots.populateAutoCorrelationAndCovariancePlots(signal);

        ARIMAFitDetails eachFitDetails = null;
        ARIMAFitDetails finalFitDetails = null;
        ArrayList<ARIMAFitDetails> fitsPerSeason = new ArrayList<ARIMAFitDetails>();
        ArrayList<double[]> seriesFeedsPerSeason = new ArrayList<double[]>();

        double[] seriesFeed = signal;
        // Starts as a copy of the transformed input, so that when no seasonal stage runs the
        // simple stage fits that input directly.
        double[] seasonalARMAResiduals = Arrays.copyOf(signal, seriesFeed.length);

        if (doSeasonalARIMA) {

            int feedDimension = 0;

            // Stages run in array order and are chained: each one fits the residual of the
            // previous stage. For example, with lags 12 then 4, the lag-4 stage sees the input
            // minus the lag-12 estimates.
            for (int eachControlSet = 0; eachControlSet < seasonalControlSets; eachControlSet++) {

                seriesFeedsPerSeason.add(seriesFeed);

                // Seasonal stages always pick orders from correlation plots and never detrend; the
                // caller's strategy and trend flag apply only to the simple stage.
                eachFitDetails = modelARIMA(seriesFeed, useConstant, seasonalARIMAControls[eachControlSet], maxSeasonalARIMAControls[eachControlSet],
                        forecastPoints, false, OptimizationStrategy.ACF_PACF_PLOTS);

                // The residual covers only the feed's length, so the forecast tail of each stage's
                // estimates is dropped from the next stage's input.
                seasonalARMAResiduals = residual(seriesFeedsPerSeason.get(eachControlSet), eachFitDetails.getForecasts());

                feedDimension = seasonalARMAResiduals.length;
                seriesFeed = new double[feedDimension];

                System.arraycopy(seasonalARMAResiduals, 0, seriesFeed, 0, feedDimension);

                fitsPerSeason.add(eachFitDetails);

            }

        }

        // Counts fitted parameters for the performance indicators: one for the constant, plus what
        // each stage reports for its chosen orders.
        int hyperparameterCount = useConstant == true ? 1 : 0;
        finalFitDetails = modelARIMA(seasonalARMAResiduals, useConstant, simpleARIMAControls, maxARIMAControls, forecastPoints, parameters.isTrendDifferencing(), optimizationStrategy);
        hyperparameterCount += finalFitDetails.getSimpleARIMAControls().getHyperparameterCount();

        double consolidatedConstant =finalFitDetails.getConstant();
        double[] estimates = finalFitDetails.getForecasts();

        ARIMAControls[] seasonalARIMAControlsConsolidation = new ARIMAControls[seasonalControlSets];
        ARIMASummary[] seasonalARIMASummaryConsolidation = new ARIMASummary[seasonalControlSets];
        // Adds every seasonal stage's estimates onto the simple stage's estimates element by
        // element, which reverses the residual chaining; each stage's estimates must be at least
        // as long as the simple stage's. The sum does not depend on order, and each stage's
        // controls and summary are stored at its own index.
        for (int eachControlSet = (seasonalControlSets - 1); eachControlSet >= 0; eachControlSet--) {
            eachFitDetails = fitsPerSeason.get(eachControlSet);
            double[] seasonalARMA = eachFitDetails.getForecasts();
            for (int eachEstimate = 0; eachEstimate < estimates.length; eachEstimate++) {
                estimates[eachEstimate] += seasonalARMA[eachEstimate];
            }
            seasonalARIMAControlsConsolidation[eachControlSet] = eachFitDetails.getSimpleARIMAControls();
            seasonalARIMASummaryConsolidation[eachControlSet] = eachFitDetails.getSimpleARIMASummary();
            hyperparameterCount += seasonalARIMAControlsConsolidation[eachControlSet].getHyperparameterCount();
            // The reported constant is the sum of all stages' constants; for example, stage means
            // of 2.0 and 0.5 give 2.5.
            consolidatedConstant += eachFitDetails.getConstant();
        }

        // Exponentiating returns the combined estimates to the scale of the input series, which is
        // also the series the performance indicators compare against.
        if (useLog) {
            estimates = DoubleStream.of(estimates).map(value -> Math.exp(value)).toArray();
        }
        
        // The seasonality estimate and signal are cleared because the values set inside modelARIMA
        // would describe only the simple stage.
        return finalFitDetails
        		.setConstant(consolidatedConstant)
                .setForecasts(MathUtils.fourDecimalFormat(estimates))
                .setSeasonalARIMAControls(seasonalARIMAControlsConsolidation)
                .setSeasonalARIMASummary(seasonalARIMASummaryConsolidation)
                .setPerformanceIndicators(new PerformanceIndicators(series, estimates, doSeasonalARIMA, hyperparameterCount))
                .setSeasonalityEstimate(null)
                .setSeasonalitySignal(null)
                .setLagVsAutoCorrelation(populatePlots.getLagsVsACFs())
                .setLagVsAutoCovariance(populatePlots.getLagsVsACVFs())
                .setLagVsPartialAutoCorrelation(populatePlots.getLagsVsPACFs());
    }

    /**
     * Fits one stage, and the order of steps matters. Differencing or detrending comes first
     * because differencing can shorten the signal, and maxLag is then recomputed from that shorter
     * length before the AR and MA orders are bounded and checked. Explicit orders in controls win
     * over estimated ones. In the default strategy the chosen orders are written back into
     * controls, so the caller's object is changed.
     */
    public ARIMAFitDetails modelARIMA(double[] series, boolean useConstant, ARIMAControls controls, ARIMAControls maxControls, int forecastPoints,
                                      boolean trendDifferencing, OptimizationStrategy optimizationStrategy) throws MLException {

        // Entity for returning argumented data
        ARIMAFitDetails arimaFitDetails = new ARIMAFitDetails();

        // Input Parameters
        int observations = series.length; // To extract the optimal order for autoregression (p), difference order (d) and moving average order (q)
        Integer maxLag = AutoCorrelationAnalysis.maxLag(observations);

        Integer maxOrderForAutoRegression = maxControls.getOrderForAutoRegression();
        Integer maxOrderForDifferencig = maxControls.getOrderForDifferencing();
        Integer maxOrderForMovingAverage = maxControls.getOrderForMovingAverage();

        Integer lag = controls.getLag();
        Integer orderForAutoRegression = controls.getOrderForAutoRegression();
        Integer orderForDifferencing = controls.getOrderForDifferencing();
        Integer orderForMovingAverage = controls.getOrderForMovingAverage();

        // The differencing bound defaults to 2 but never above maxLag, so maxLag 1 allows at most
        // one difference; explicit values above maxLag are rejected.
        if (maxOrderForDifferencig == null) {
            maxOrderForDifferencig = Math.min(2, maxLag);
        } else {
            checkOrdersWithMaxLag(maxOrderForDifferencig, maxLag, "maxOrderForDifferencig");
        }
        checkOrdersWithMaxLag(orderForDifferencing, maxLag, "orderForDifferencing");

        double[] signal = null;
        StationarityOperations stationarityOperations = new StationarityOperations().setLag(lag);

        TrendHandler handler = null;

        // There are three ways to a stationary signal. The first detrends through TrendHandler and
        // forces the differencing order to 0. The second searches for the differencing order up to
        // its bound, and the third applies the explicit order. handler stays null outside trend
        // mode, and coreARIMA uses the same flag to choose retrending over integration.
        if (trendDifferencing) {
            handler = new TrendHandler(series, false);
            signal = handler.isTrendDetected() ? handler.detrendWithoutScaling(series) : series;
            orderForDifferencing = 0;
        } else if (orderForDifferencing == null) {
            signal = stationarityOperations.optimizeOrderForDifferencing(series, maxOrderForDifferencig);
            orderForDifferencing = stationarityOperations.getOrder();
            maxLag = AutoCorrelationAnalysis.maxLag(signal.length);
        } else {
            stationarityOperations.setOrder(orderForDifferencing);
            signal = stationarityOperations.specificOrderDifferencing(series);
            maxLag = AutoCorrelationAnalysis.maxLag(signal.length);
        }
        arimaFitDetails.setSeasonalitySignal(signal);

        double mean = 0d;

        // With a constant, the stationary signal is centred on its mean and that mean is kept so
        // coreARIMA can add it back to the estimates; without one, mean stays 0.
        if (useConstant) {
            if (trendDifferencing) {
                BasicStatistics statistics = new BasicStatistics(signal);
                mean = statistics.getMean();
                statistics.meanCenteredSignal(signal);
            } else {
                stationarityOperations.meanCenteringSignal(signal);
                mean = stationarityOperations.getMean();
            }
        }

        // AR and MA bounds default to 5, capped by maxLag; because maxLag may have been recomputed
        // from the differenced length, explicit orders are checked against that smaller limit.
        if (maxOrderForAutoRegression == null) {
            maxOrderForAutoRegression = Math.min(5, maxLag);
        } else {
            checkOrdersWithMaxLag(maxOrderForAutoRegression, maxLag, "maxOrderForAutoRegression");
        }
        if (maxOrderForMovingAverage == null) {
            maxOrderForMovingAverage = Math.min(5, maxLag);
        } else {
            checkOrdersWithMaxLag(maxOrderForMovingAverage, maxLag, "maxOrderForMovingAverage");
        }
        checkOrdersWithMaxLag(orderForAutoRegression, maxLag, "orderForAutoRegression");
        checkOrdersWithMaxLag(orderForMovingAverage, maxLag, "orderForMovingAverage");

        AutoCorrelationAnalysis acAnalysis = new AutoCorrelationAnalysis();

        acAnalysis.populateAutoCorrelationAndCovariancePlots(signal);

        // For a constant signal, any order left to estimation becomes 0, and coreARIMA later
        // zeroes the innovations.
        boolean zeroVariance = new BasicStatistics(signal).isZeroVariance();

        // Correlation-based estimation runs only when at least one order is missing, and an
        // estimated order is capped by its bound; for example, an estimate of 7 with bound 5 gives
        // 5.
        if (orderForAutoRegression == null || orderForMovingAverage == null) {

            acAnalysis.optimizeOrdersForARandMA(signal);

            if (orderForAutoRegression == null) {
                orderForAutoRegression = zeroVariance == true ? 0 : Math.min(acAnalysis.getOptimalOrderForAutoRegression(), maxOrderForAutoRegression);
            }
            if (orderForMovingAverage == null) {
                orderForMovingAverage = zeroVariance == true ? 0 : Math.min(acAnalysis.getOptimalOrderForMovingAverage(), maxOrderForMovingAverage);
            }
        }

        // HK_Algorithm treats the orders chosen above as just one candidate in its own search;
        // every other strategy fits exactly those orders once.
        switch (optimizationStrategy) {

            case HK_Algorithm:
                arimaFitDetails = hkARIMA(signal, orderForAutoRegression, orderForMovingAverage,
                        orderForDifferencing, acAnalysis, lag, maxLag, forecastPoints, zeroVariance,
                        handler, stationarityOperations, mean, trendDifferencing, useConstant,
                        optimizationStrategy, arimaFitDetails);
                break;
            default:
                ARIMAFitDetails fitDetails = coreARIMA(signal, orderForAutoRegression, orderForMovingAverage,
                        acAnalysis, maxLag, forecastPoints, zeroVariance,
                        handler, stationarityOperations, mean,
                        useConstant, trendDifferencing, optimizationStrategy);

                // Copies coreARIMA's outputs except the performance indicators, which coreARIMA
                // fills only for HK_Algorithm.
                arimaFitDetails.setSeasonalityEstimate(fitDetails.getSeasonalityEstimate())
                        .setForecasts(fitDetails.getForecasts())
                        .setConstant( fitDetails.getConstant() )
                        .setSimpleARIMASummary(fitDetails.getSimpleARIMASummary())
                        .setSimpleARIMAControls(controls
                                .setLag(lag)
                                .setOrderForAutoRegression(orderForAutoRegression)
                                .setOrderForDifferencing(orderForDifferencing)
                                .setOrderForMovingAverage(orderForMovingAverage));

                break;
        }

        return arimaFitDetails;

    }

    /**
     * Picks the (p, q) pair with the lowest RMSE on the stationary signal, in two phases. It first
     * scores the fixed starting pairs plus the correlation pair. It then walks the grid of orders
     * 0 to 3, moving to a better neighbour until a full sweep of neighbours brings no improvement.
     * Each new best fit is copied into arimaFitDetails, so the returned object holds the best pair
     * seen, with the differencing order passed through unchanged.
     */
    public ARIMAFitDetails hkARIMA(double[] series, Integer orderForAutoRegression, Integer orderForMovingAverage,
                                   Integer orderForDifferencing, AutoCorrelationAnalysis acAnalysis, Integer lag,
                                   Integer maxLag, int forecastPoints, boolean zeroVariance, TrendHandler handler,
                                   StationarityOperations stationarityOperations, double mean,
                                   boolean trendDifferencing, boolean useConstant,
                                   OptimizationStrategy optimizationStrategy, ARIMAFitDetails arimaFitDetails) throws MLException {

        List<int[]> hkARMAOrders = new ArrayList<int[]>(HK_ARMA_INTIAL_ORDERS);
        hkARMAOrders.add(new int[]{orderForAutoRegression, orderForMovingAverage});
        // Caches each pair's RMSE, with +infinity meaning the pair is not yet fitted; the matrix
        // is at least 6 by 6 and grows to hold the correlation pair, so p = 7 gives 8 rows.
        double[][] rmseMatrix = new double[Math.max(6, orderForAutoRegression + 1)][Math.max(6, orderForMovingAverage + 1)];

        for (int eachRow = 0; eachRow < rmseMatrix.length; eachRow++) {
            Arrays.fill(rmseMatrix[eachRow], Double.POSITIVE_INFINITY);
        }

        double minRMSE = Double.POSITIVE_INFINITY;
        int minRMSEindex = -1;

        int hkARMAOrdersSize = hkARMAOrders.size();

        for (int eachOrd = 0; eachOrd < hkARMAOrdersSize; eachOrd++) {

            int[] eachOrder = hkARMAOrders.get(eachOrd);

            // Skips pairs already fitted, so a correlation pair equal to a starting pair, such as
            // (1, 0), is not fitted twice.
            if (rmseMatrix[eachOrder[0]][eachOrder[1]] == Double.POSITIVE_INFINITY) {

                // Every candidate fit receives a fresh copy of the stationary signal rather than
                // the shared array.
                double[] signalDuplicate = Arrays.copyOfRange(series, 0, series.length);

                ARIMAFitDetails fitDetails = coreARIMA(signalDuplicate, eachOrder[0], eachOrder[1],
                        acAnalysis, maxLag, forecastPoints, zeroVariance,
                        handler, stationarityOperations, mean,
                        useConstant, trendDifferencing, optimizationStrategy);

                double eachOrderRMSE = fitDetails.getPerformanceIndicators().getRMSE();
                rmseMatrix[eachOrder[0]][eachOrder[1]] = eachOrderRMSE;

                if (eachOrderRMSE < minRMSE) {
                    minRMSE = eachOrderRMSE;
                    minRMSEindex = eachOrd;

                    arimaFitDetails.setSeasonalityEstimate(fitDetails.getSeasonalityEstimate())
                            .setForecasts(fitDetails.getForecasts())
                            .setConstant( fitDetails.getConstant() )
                            .setSimpleARIMASummary(fitDetails.getSimpleARIMASummary())
                            .setPerformanceIndicators(fitDetails.getPerformanceIndicators())
                            .setSimpleARIMAControls(new ARIMAControls()
                                    .setLag(lag)
                                    .setOrderForAutoRegression(eachOrder[0])
                                    .setOrderForMovingAverage(eachOrder[1])
                                    .setOrderForDifferencing(orderForDifferencing));
                }
            }
        }

        int[] hkMinOrder = hkARMAOrders.get(minRMSEindex);

        // Neighbours are taken only from orders 0 to 3. From (0, 0) they are (0, 1), (1, 0) and
        // (1, 1), and from (4, 1) only (3, 0), (3, 1) and (3, 2). From (5, 1) there are none,
        // which ends the search at once.
        List<int[]> order = findNearbyIndices(4, 4, hkMinOrder[0], hkMinOrder[1]); // set matrix of neighbour orders
        boolean counter = true;

        // Each sweep fits the unfitted neighbours of the current best. If any of them beats
        // minRMSE, the search recentres on the last one that did, which is also the lowest, since
        // minRMSE only falls. Fitted cells are never refitted, so the loop stops after a sweep
        // with no improvement.
        while (counter) {
            counter = false;
            int[] minOrder = null;

            for (final int[] eachOrder : order) {

                if (rmseMatrix[eachOrder[0]][eachOrder[1]] == Double.POSITIVE_INFINITY) {

                    double[] signalDuplicate = Arrays.copyOfRange(series, 0, series.length);

                    ARIMAFitDetails fitDetails = coreARIMA(signalDuplicate, eachOrder[0], eachOrder[1],
                            acAnalysis, maxLag, forecastPoints, zeroVariance,
                            handler, stationarityOperations, mean,
                            useConstant, trendDifferencing, optimizationStrategy);

                    double eachOrdeRMSE = fitDetails.getPerformanceIndicators().getRMSE();
                    rmseMatrix[eachOrder[0]][eachOrder[1]] = eachOrdeRMSE;

                    if (eachOrdeRMSE < minRMSE) {
                        minOrder = eachOrder;
                        minRMSE = eachOrdeRMSE;

                        arimaFitDetails.setSeasonalityEstimate(fitDetails.getSeasonalityEstimate())
                                .setForecasts(fitDetails.getForecasts())
                                .setConstant( fitDetails.getConstant() )
                                .setSimpleARIMASummary(fitDetails.getSimpleARIMASummary())
                                .setPerformanceIndicators(fitDetails.getPerformanceIndicators())
                                .setSimpleARIMAControls(new ARIMAControls()
                                        .setLag(lag)
                                        .setOrderForAutoRegression(minOrder[0])
                                        .setOrderForMovingAverage(minOrder[1])
                                        .setOrderForDifferencing(orderForDifferencing));
                        counter = true;


                    }
                }
            }
            if (minOrder != null) {
                order = findNearbyIndices(4, 4, minOrder[0], minOrder[1]);
            }
        }

        return arimaFitDetails;

    }

    /**
     * Fits one fixed (p, q) pair to a stationary, possibly centred signal and maps the estimates
     * back. AR coefficients and residuals come from AutoRegression, and MA coefficients and
     * innovations come from the innovations algorithm, which uses the autocovariances and the AR
     * coefficients. arma then filters and forecasts, the constant is added back, and integration
     * or retrending undoes the stationarity step.
     */
    public ARIMAFitDetails coreARIMA(double[] signal, Integer orderForAutoRegression, Integer orderForMovingAverage,
                                     AutoCorrelationAnalysis acAnalysis, Integer maxLag, int forecastPoints, boolean zeroVariance,
                                     TrendHandler handler, StationarityOperations stationarityOperations, double mean,
                                     boolean useConstant, boolean trendDifferencing, OptimizationStrategy optimizationStrategy) throws MLException {


        //Arma return data
        ARIMAFitDetails fitDetails = new ARIMAFitDetails();
        double[] coefficientsAR = new double[0];
        double[] residuals = new double[0];
        double[] stdErrorsAR = new double[0];

        double[] coefficientsMA = new double[0];
        double[] innovations = new double[0];
        double[] stdErrorsMA = new double[0];

        if (orderForAutoRegression > 0) {
            // Calculate coefficients for autoregression (p)
            AutoRegression autoRegression = new AutoRegression(signal, orderForAutoRegression, false);

            coefficientsAR = autoRegression.getCoefficients();
            stdErrorsAR = autoRegression.getCoeffStdErrors();
            residuals = autoRegression.getResiduals();

            // A fit that yields no coefficients or errors falls back to zeros of length p + 1,
            // which matches the intercept-plus-p layout that arma reads.
            if (coefficientsAR == null || coefficientsAR.length == 0) {
                coefficientsAR = new double[orderForAutoRegression + 1];
            }
            if (stdErrorsAR == null || stdErrorsAR.length == 0) {
                stdErrorsAR = new double[orderForAutoRegression + 1];
            }
            if (residuals == null || residuals.length == 0) {
                residuals = signal;
            }
        }

        if (orderForMovingAverage > 0) {
            // Calculate coefficients for moving averages (q)
            InnovationsAlgorithm iA = new InnovationsAlgorithm();
            iA.estimateMAProcess(signal, acAnalysis.getLagsVsACVFs(), orderForMovingAverage, maxLag, forecastPoints, coefficientsAR);

            coefficientsMA = iA.getCoefficientsMA();
            stdErrorsMA = iA.getStdErrorsMA();
            innovations = iA.getInnovations();

            // With zero variance the innovations are zeroed, so the MA terms add nothing to the
            // estimates.
            if (zeroVariance) {
                Arrays.fill(innovations, 0d);
            }
        }

        int signalDimension = signal.length;
        int estimateDimension = signalDimension + forecastPoints;
        int residualsDimension = residuals.length;

        // Extends the signal with forecastPoints zero slots that arma fills with its own
        // forecasts; for example, 100 observations and 12 forecast points give 112 entries.
        double[] signalCopy = new double[estimateDimension];
        double[] residualsCopy = new double[estimateDimension];

        System.arraycopy(signal, 0, signalCopy, 0, signalDimension);
        System.arraycopy(residuals, 0, residualsCopy, 0, residualsDimension);

        double[] estimates = arma(signalCopy, innovations, coefficientsAR, coefficientsMA, forecastPoints);

        // mean is 0 unless modelARIMA centred the signal, and it becomes the reported constant
        // only when useConstant is set.
        double constant = useConstant == true ? mean : 0d;

        if (useConstant) {
            for (int eachObservation = 0; eachObservation < estimateDimension; eachObservation++) {
                estimates[eachObservation] += constant;
            }
        }

        // Keeps the estimates on the stationary scale, before retrending or integration.
        fitDetails.setSeasonalityEstimate(estimates);

        // Undoes the same step modelARIMA applied. In trend mode it retrends only when a trend was
        // detected. Otherwise it integrates with the differencing order and lag held by
        // stationarityOperations.
        if (trendDifferencing) {
            estimates = handler.isTrendDetected() == true ? handler.retrendWithoutScaling(estimates) : estimates;
        } else {
            estimates = stationarityOperations.integrate(estimates);
        }

        // Rounds to four decimals in place, across both estimated and forecast positions.
        for (int eachEstimate = 0; eachEstimate < estimateDimension; eachEstimate++) {
            estimates[eachEstimate] = MathUtils.fourDecimalFormat(estimates[eachEstimate]);
        }

        if (optimizationStrategy.equals(OptimizationStrategy.HK_Algorithm)) {
            // Scored where the signal stands: differenced and centred, before the constant and the integration
            double[] signalEstimates = Arrays.stream(fitDetails.getSeasonalityEstimate()).map(each -> each - constant).toArray();
            // The parameter count is p + q plus one for a constant, so (2, 1) with a constant
            // counts 4; hkARIMA compares the RMSE from these indicators.
            fitDetails.setPerformanceIndicators(new PerformanceIndicators(signal, signalEstimates, false, orderForAutoRegression + orderForMovingAverage + (useConstant == true ? 1 : 0)));
        }

        return fitDetails
                .setForecasts(estimates)
                .setConstant(constant)
                .setSimpleARIMASummary(new ARIMASummary(
                        MathUtils.fourDecimalFormat(coefficientsAR),
                        MathUtils.fourDecimalFormat(coefficientsMA),
                        MathUtils.fourDecimalFormat(stdErrorsAR),
                        MathUtils.fourDecimalFormat(stdErrorsMA)));

    }

    /**
     * Runs the ARMA recursion over observed and forecast positions. coefficientsAR holds the
     * intercept at index 0 and the p lag weights after it, and when MA terms exist innovations
     * must reach at least index signal.length - 2. Observed positions use actual signal values.
     * From sampleSize onward each estimate is written back into signal, so later forecasts build
     * on earlier forecasts.
     */
    protected static double[] arma(double[] signal, double[] innovations, double[] coefficientsAR, double[] coefficientsMA, int forecastPoints) { // To smooth the input signal

        int totalDimension = signal.length;
        int sampleSize = totalDimension - forecastPoints;

        int orderForAR = coefficientsAR.length;
        int orderForMA = coefficientsMA.length;
        // The first max(p + 1, q) positions copy the input, so p = 2, q = 1 copies positions 0 to
        // 2. With no AR and no MA terms nothing is copied and every estimate is 0.
        int firstFewObservations = Math.max(orderForAR, orderForMA);

        double[] arma = new double[totalDimension];
        for (int eachObservation = 0; eachObservation < firstFewObservations; eachObservation++) {
            arma[eachObservation] = signal[eachObservation];
        }

        double eachARsum = 0.0, eachMAsum = 0.0;

        for (int eachObservation = firstFewObservations; eachObservation < totalDimension; eachObservation++) {
            // Sums a_k times signal[t - k] for k = 1..p; for example, with p = 2 at t = 3 this is
            // a_1 * signal[2] + a_2 * signal[1].
            for (int eachAR = 0; eachAR < orderForAR - 1; eachAR++) {
                eachARsum = eachARsum + coefficientsAR[eachAR + 1] * signal[eachObservation - eachAR - 1];
            }
            // Adds b_j times innovations[t - j] for j = 1..q.
            for (int eachMA = 0; eachMA < orderForMA; eachMA++) {
                eachMAsum = eachMAsum + coefficientsMA[eachMA] * innovations[eachObservation - eachMA - 1];
            }
            arma[eachObservation] = eachARsum + eachMAsum + (orderForAR > 0 ? coefficientsAR[0] : 0d); // Constant when AR order > 0;

            if (eachObservation >= sampleSize) {
                signal[eachObservation] = arma[eachObservation];
            }
            eachARsum = 0.0;
            eachMAsum = 0.0;
        }
        return arma;
    }

    /**
     * Null orders pass because modelARIMA treats null as still to be chosen; any other order above
     * maxLag raises BAD_REQUEST with code 4070, naming the field.
     */
    protected static void checkOrdersWithMaxLag(final Integer order, final int maxLag, final String orderName) throws MLException {
        if (order != null && order > maxLag) {
            throw new MLException(StatusCode.BAD_REQUEST, "4070, Incompatible " + orderName + ", maximum possible is " + maxLag, null);
        }
    }

    /**
     * Returns up to eight grid neighbours of (row, col), excluding the cell itself, clipped to
     * rows 0 to maxRow - 1 and columns 0 to maxCol - 1; a corner such as (0, 0) in a 4 by 4 grid
     * yields three.
     */
    private static List<int[]> findNearbyIndices(int maxRow, int maxCol, int row, int col) {
        List<int[]> nearbyIndices = new ArrayList<>();

        int[][] directions = {
                {0, 1},   // Right
                {1, 0},   // Down
                {0, -1},  // Left
                {-1, 0},  // Up
                {-1, -1}, // Top-left diagonal
                {-1, 1},  // Top-right diagonal
                {1, -1},  // Bottom-left diagonal
                {1, 1}    // Bottom-right diagonal
        };

        for (int[] direction : directions) {
            int newRow = row + direction[0];
            int newCol = col + direction[1];

            if (newRow >= 0 && newRow < maxRow && newCol >= 0 && newCol < maxCol) {
                nearbyIndices.add(new int[]{newRow, newCol});
            }
        }

        return nearbyIndices;
    }

    /**
     * Subtracts estimates from ground position by position over ground's length only, so estimates
     * may be longer, as they are when forecast points are appended, but must not be shorter.
     */
    private double[] residual(double[] ground, double[] estimates) {
        int residualLength = ground.length;
        double[] residuals = new double[residualLength];

        for (int eachResidualRow = 0; eachResidualRow < residualLength; eachResidualRow++) {
            residuals[eachResidualRow] = ground[eachResidualRow] - estimates[eachResidualRow];
        }

        return residuals;
    }

}
