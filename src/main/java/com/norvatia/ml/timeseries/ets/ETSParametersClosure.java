package com.norvatia.ml.timeseries.ets;

import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;

import java.util.HashMap;

/** The coefficients each model fits: alpha, then beta for a trend, gamma for a season and phi for damping. */
public class ETSParametersClosure extends HashMap<ETSModel, Integer> {

    private static final long serialVersionUID = 1L;

    {
        for (ETSModel model : ETSModel.values()) {
            String name = model.name();
            put(model, 1 + (name.startsWith("HOLT") ? 1 : 0) + (name.contains("SEASON") ? 1 : 0) + (name.contains("DAMPED") ? 1 : 0));
        }
    }
}
