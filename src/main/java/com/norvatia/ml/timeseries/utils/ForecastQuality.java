/*
 * Names three grades of forecast quality, declared from POOR to GOOD.
 */
package com.norvatia.ml.timeseries.utils;

public enum ForecastQuality {
    POOR, ACCEPTABLE, GOOD
}
