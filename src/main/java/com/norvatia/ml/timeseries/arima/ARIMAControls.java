package com.norvatia.ml.timeseries.arima;

/**
 * The orders (p, d, q) of an ARIMA part and the lag it works at: 1 for the simple part, the
 * season's length for a seasonal part. An order left null is chosen by the fit.
 */
public class ARIMAControls {

    private int lag = 1;
    private Integer orderForAutoRegression = null;
    private Integer orderForDifferencing = null;
    private Integer orderForMovingAverage = null;

    public int getLag() {
        return lag;
    }

    public ARIMAControls setLag(int lag) {
        this.lag = lag;
        return this;
    }

    public Integer getOrderForAutoRegression() {
        return orderForAutoRegression;
    }

    public ARIMAControls setOrderForAutoRegression(Integer orderForAutoRegression) {
        this.orderForAutoRegression = orderForAutoRegression;
        return this;
    }

    public Integer getOrderForDifferencing() {
        return orderForDifferencing;
    }

    public ARIMAControls setOrderForDifferencing(Integer orderForDifferencing) {
        this.orderForDifferencing = orderForDifferencing;
        return this;
    }

    public Integer getOrderForMovingAverage() {
        return orderForMovingAverage;
    }

    public ARIMAControls setOrderForMovingAverage(Integer orderForMovingAverage) {
        this.orderForMovingAverage = orderForMovingAverage;
        return this;
    }

    /** The coefficients this part estimates: p + q. */
    public int getHyperparameterCount() {
        return (orderForAutoRegression == null ? 0 : orderForAutoRegression) + (orderForMovingAverage == null ? 0 : orderForMovingAverage);
    }
}
