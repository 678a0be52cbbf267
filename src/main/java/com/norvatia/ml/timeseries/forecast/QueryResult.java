package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import org.json.JSONArray;

/** The forecast of each column, and the anomaly profiles when asked for. */
public class QueryResult implements QueryResponse {

	private JSONArray forecasts = new JSONArray();

	public QueryResult setForecasts(JSONArray forecasts) {
		this.forecasts = forecasts;
		return this;
	}

	@Override
	public JSONArray toJSON() {
		return forecasts;
	}
}
