/*
 * Wraps a list of strings as a query response, and toJSON puts the whole list into a new JSONArray
 * as one element, nesting it one level deeper.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import java.util.List;

import org.json.JSONArray;

public class DataExport implements QueryResponse {
  List<String> dataList = null;

  public List<String> getDataList() {
    return dataList;
  }

  public QueryResponse setDataList(List<String> dataList) {
    this.dataList = dataList;
    return this;
  }

  @Override
  public JSONArray toJSON() {
    return new JSONArray().put(dataList);
  }

}
