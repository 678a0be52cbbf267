package com.norvatia.ml.wrapper.api.data;

import java.util.List;

/** An uploaded input file to train from, or the entries of a query. */
public class SimpleTextData extends Data {

    private String inputFilePath;
    private List<String> queryList;

    public SimpleTextData(String inputFilePath) {
        this.inputFilePath = inputFilePath;
    }

    public SimpleTextData(List<String> queryList) {
        this.queryList = queryList;
    }

    public String getInputFilePath() {
        return inputFilePath;
    }

    public List<String> getQueryList() {
        return queryList;
    }
}
