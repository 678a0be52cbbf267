/*
 * A query's answer, which callers take as a JSON array.
 */
package com.norvatia.ml.wrapper.api.query;

import org.json.JSONArray;

public interface QueryResponse {

    JSONArray toJSON();
}
