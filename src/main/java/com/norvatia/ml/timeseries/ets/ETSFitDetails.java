/*
 * Holds one fitted exponential smoothing model, its in-sample estimates followed by forecasts, and
 * the performance indicators computed from them. Only the model can be changed after construction.
 */
package com.norvatia.ml.timeseries.ets;

import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;

/** The chosen exponential smoothing model, its fitted values and forecasts (n + h), and how well it fits. */
public class ETSFitDetails {

    private final double[] estimate;
    private final PerformanceIndicators performanceIndicators;
    private ETSModel etsModel;

    protected ETSFitDetails(ETSModel etsModel, double[] estimate, PerformanceIndicators performanceIndicators) {
        this.etsModel = etsModel;
        this.estimate = estimate;
        this.performanceIndicators = performanceIndicators;
    }

    public double[] getEstimate() {
        return estimate;
    }

    public PerformanceIndicators getPerformanceIndicators() {
        return performanceIndicators;
    }

    public ETSModel getETSModel() {
        return etsModel;
    }

    /**
     * Returns this so the change can be chained with other calls.
     */
    public ETSFitDetails setETSModel(ETSModel etsModel) {
        this.etsModel = etsModel;
        return this;
    }
}
