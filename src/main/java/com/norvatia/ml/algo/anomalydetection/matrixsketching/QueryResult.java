/*
 * Holds the outcome of an anomaly query: a concept-drift flag, lists of normal and anomalous
 * indices, an attribute order, and either a flat or a nested explanation keyed by integer index.
 * The no-arg constructor leaves every field at its default, and the setters fill them in. Each
 * setter returns the same instance, so calls can be chained. toJSON turns the result into a JSON
 * array holding one object.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.util.JsonConverstionUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryResult implements QueryResponse {
  
  /**
   * Stays false and the other fields stay null until a constructor argument or setter sets them.
   */
  private boolean conceptDriftIdentified = false;
  private JSONArray attributeOrder = null;
  private List<Integer> normalIndices = null;
  private List<Integer> anomalyIndices = null;
  /**
   * Outer key is an integer index; each inner map goes from a string key to a double.
   */
  private Map<Integer, Map<String, Double>> explanation = null;
  /**
   * Four levels deep; it is only serialized when the flat explanation is null.
   */
  private Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation = null;
  
  public QueryResult() {
    
  }
  
  /**
   * Sets every field except attributeOrder, which stays null; the given references are stored as
   * passed.
   */
  protected QueryResult(boolean conceptDriftIdentified, List<Integer> normalIndices,
      List<Integer> anomalyIndices, Map<Integer, Map<String, Double>> explanation,
      Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation) {
    this.conceptDriftIdentified = conceptDriftIdentified;
    this.normalIndices = normalIndices;
    this.anomalyIndices = anomalyIndices;
    this.explanation = explanation;
    this.deepExplanation = deepExplanation;
  }
  
  public boolean isConceptDriftIdentified() {
    return conceptDriftIdentified;
  }
  
  /**
   * Returns this so setters chain, for example new
   * QueryResult().setNormalIndices(a).setAnomalyIndices(b).
   */
  public QueryResult setConceptDriftIdentified(boolean conceptDriftIdentified) {
    this.conceptDriftIdentified = conceptDriftIdentified;
    return this;
  }
  
  public List<Integer> getNormalIndices() {
    return normalIndices;
  }
  
  public QueryResult setNormalIndices(List<Integer> normalIndices) {
    this.normalIndices = normalIndices;
    return this;
  }
  
  public List<Integer> getAnomalyIndices() {
    return anomalyIndices;
  }
  
  public QueryResult setAnomalyIndices(List<Integer> anomalyIndices) {
    this.anomalyIndices = anomalyIndices;
    return this;
  }

  public Map<Integer, Map<String, Double>> getExplanation() {
    return explanation;
  }
  
  public QueryResult setExplanation(Map<Integer, Map<String, Double>> explanation) {
    this.explanation = explanation;
    return this;
  }
  
  public Map<Integer, Map<String, Map<String, Map<String, Double>>>> getDeepExplanation() {
    return deepExplanation;
  }
  
  public QueryResult setDeepExplanation(
      Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation) {
    this.deepExplanation = deepExplanation;
    return this;
  }
  
  public JSONArray getAttributeOrder() {
    return attributeOrder;
  }
  
  public QueryResult setAttributeOrder(JSONArray attributeOrder) {
    this.attributeOrder = attributeOrder;
    return this;
  }
  
  /**
   * The drift flag is written as the string "true" or "false", not as a JSON boolean, and
   * attributeOrder is not written at all.
   */
  public JSONArray toJSON() throws JSONException {
    JSONObject jsonObject = new JSONObject()
        .put("conceptDriftIdentified", String.valueOf(conceptDriftIdentified))
        .put("anomalyIndices",  JsonConverstionUtils.listToJson(anomalyIndices))
        .put("normalIndices", JsonConverstionUtils.listToJson(normalIndices));
    // When both explanations are set, only the flat one is written; when both are null, the
    // "explanation" key is left out.
    if (explanation != null) {
      jsonObject.put("explanation",  new JSONObject(explanation));
    } else if (deepExplanation != null) {
      jsonObject.put("explanation",  new JSONObject(deepExplanation));
    }
    return new JSONArray().put(jsonObject);
  }
  
}
