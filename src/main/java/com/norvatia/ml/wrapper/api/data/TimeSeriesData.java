/*
 * Carries either the rows of a series or a query JSON, chosen by the constructor; isQueryJSON
 * tells which one. The train and query list sizes start at 0 and change only through their
 * setters.
 */
package com.norvatia.ml.wrapper.api.data;

import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Rows of a series ("timestamp,v1..vn", one value, or CSV), or a query of attribute values. */
public class TimeSeriesData extends Data {

    private List<String> list;
    private JSONObject queryJSON;
    private int trainListSize;
    private int queryListSize;

    public TimeSeriesData(List<String> list) {
        setList(list);
    }

    public TimeSeriesData(JSONObject queryJSON) {
        this.queryJSON = queryJSON;
    }

    public List<String> getList() {
        return list;
    }

    public void setList(List<String> list) {
        // Copies the list, so the caller's later changes do not reach this object; getList returns
        // this copy itself, not another one.
        this.list = list == null ? null : new ArrayList<>(list);
    }

    public List<Double> getDoubleList() {
        // Converts on each call through Utils.asDoubleList, so the result follows the current
        // list.
        return Utils.asDoubleList(list);
    }

    public int getTrainListSize() {
        return trainListSize;
    }

    public void setTrainListSize(int trainListSize) {
        this.trainListSize = trainListSize;
    }

    public int getQueryListSize() {
        return queryListSize;
    }

    public void setQueryListSize(int queryListSize) {
        this.queryListSize = queryListSize;
    }

    public boolean isQueryJSON() {
        // True only after the JSON constructor, since the list constructor leaves queryJSON null.
        return queryJSON != null;
    }

    public JSONObject getQueryJSON() {
        return queryJSON;
    }
}
