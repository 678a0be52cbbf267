package com.norvatia.ml.wrapper.api.data;

import java.util.List;

/** CSV rows whose layout the algorithm's parameters describe. */
public class FormatFlexibleData extends Data {

    private final List<String> list;

    public FormatFlexibleData(List<String> list) {
        this.list = list;
    }

    public List<String> getList() {
        return list;
    }
}
