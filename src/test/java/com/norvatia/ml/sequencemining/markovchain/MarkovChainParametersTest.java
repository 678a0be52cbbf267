/*
 * Builds MarkovChainParameters from JSON and checks that toJSON gives back the field count, the
 * manual threshold and the threshold type.
 */
package com.norvatia.ml.sequencemining.markovchain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvatia.ml.wrapper.exception.MLException;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MarkovChainParametersTest {

    @Test
    void parsesItsJson() throws MLException {
        JSONObject json = new MarkovChainParameters(new JSONObject().put("noOfFields", 3).put("thresholdType", "MANUAL")
                .put("manualThreshold", -2.5).put("delimiter", ";")).toJSON();
        // Values are compared through String.valueOf, so the check holds whether the number comes
        // back as an int, a long or a string.
        assertEquals("3", String.valueOf(json.get("noOfFields")));
        assertEquals(-2.5, Double.parseDouble(String.valueOf(json.get("manualThreshold"))));
        assertEquals("MANUAL", json.get("thresholdType"));
    }
}
