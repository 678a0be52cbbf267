/*
 * Wraps the JSON array of per-user credit results built by the query, and toJSON returns that same
 * array instance.
 */
package com.norvatia.ml.algo.creditlimitsuggester;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import org.json.JSONArray;

public class CreditQueryResult implements QueryResponse {

	private JSONArray result;
		
	public CreditQueryResult(JSONArray limitOfPartners)
	{
		this.result = limitOfPartners;
	}
	
	public JSONArray toJSON() {
		return result;
	}

}
