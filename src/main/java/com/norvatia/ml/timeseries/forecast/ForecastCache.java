/*
 * Takes a snapshot of a Forecast that a cached single-series model keeps between queries: refined
 * history, last timestamp, interval, trend and season flags, frequency and chosen model. After
 * construction only the history and the model check counter can change.
 */
package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;

/** What a cached single-series model keeps between queries: the refined history and the shape of the series. */
public class ForecastCache {

	/**
	 * Holds the same array the Forecast returned, not a copy, until setRefinedSeries replaces it.
	 */
	private double[] refinedSeries;
	private long lastTimestamp;
	private long interval;
	private boolean hasTrend;
	private boolean seasonal;
	private int frequency;
	private ForecastModel forecastModel;
	/**
	 * Not set by the constructor, so it starts at 0; it changes only through setModelCheckTrack.
	 */
	private int modelCheckTrack;

	public ForecastCache(Forecast forecast) {
		this.refinedSeries = forecast.getRefinedSeries();
		this.lastTimestamp = forecast.getLastTimestamp();
		this.interval = forecast.getInterval();
		this.hasTrend = forecast.hasTrend();
		this.seasonal = forecast.isSeasonal();
		// Non-seasonal series store -1, so a frequency is kept only when the series was found
		// seasonal.
		this.frequency = forecast.isSeasonal() ? forecast.getFrequency() : -1;
		this.forecastModel = forecast.getForecastModel();
	}

	public double[] getRefinedSeries() {
		return refinedSeries;
	}

	public ForecastCache setRefinedSeries(double[] refinedSeries) {
		this.refinedSeries = refinedSeries;
		return this;
	}

	public int getModelCheckTrack() {
		return modelCheckTrack;
	}

	public ForecastCache setModelCheckTrack(int modelCheckTrack) {
		this.modelCheckTrack = modelCheckTrack;
		return this;
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	public long getInterval() {
		return interval;
	}

	public boolean hasTrend() {
		return hasTrend;
	}

	public boolean isSeasonal() {
		return seasonal;
	}

	public int getFrequency() {
		return frequency;
	}

	public ForecastModel getForecastModel() {
		return forecastModel;
	}
}
