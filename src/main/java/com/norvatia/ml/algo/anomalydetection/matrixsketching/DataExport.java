/*
 * Holds a map from names to number series as a query response, serialised as a JSON array holding
 * one object keyed by the map's names.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataExport implements QueryResponse
{
	Map<String , List<Double>> dataList		= null;
	
	public Map<String, List<Double>> getDataList()
	{
		return dataList;
	}
	
	public DataExport setDataList( Map<String, List<Double>> dataList)
	{
		this.dataList = dataList;
		
		// Returns itself so construction and setting can be chained.
		return this;
	}
	
	@Override
	public JSONArray toJSON()
	{
		// A single object is wrapped so toJSON always yields a one-element array.
		JSONObject object	= new JSONObject( this.dataList );
		return new JSONArray().put( object );
	}
}
