/*
 * Holds the machine-failure algorithm's settings: the outage window size, the train interval, the
 * severity factor and a JSON object of outages. A static table maps each external parameter name
 * to a lambda that parses the string value and calls the matching fluent setter. The JSON
 * constructor hands that table to the inherited loader, and toJSON writes every value back as a
 * string under the same names.
 */
package com.norvatia.ml.timeseries.outageprediction.machinefailure;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/*
* Class to hold custom parameters and default parameters of algorithm
* useful to configure algorithm
* */
public class MachineFailureParameters extends AlgorithmParameters {

    public static final int MIN_OBSERVATIONS = 5;
    public static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

    private int outageWindow = 24;
    /**
     * The product is 3,600,000.
     */
    private long trainTimeInterval = 1000 * 60 * 60;
    private double severityFactor =  2.0;

    private JSONObject outagesForPreProcessing = new JSONObject();

    static {
        Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(5);
        // Each lambda casts the target to this class, so the table only works on
        // MachineFailureParameters instances. A malformed number makes the parse call throw.
        tempReferenceMap.put("outageWindow", (algoParamObj, paramValue) -> ((MachineFailureParameters) algoParamObj).setOutageWindow(Integer.parseInt(paramValue)));
        tempReferenceMap.put("trainTimeInterval", (algoParamObj, paramValue) -> ((MachineFailureParameters) algoParamObj).setTrainTimeInterval(Long.parseLong(paramValue)));
        tempReferenceMap.put("severityFactor", (algoParamObj, paramValue) -> ((MachineFailureParameters) algoParamObj).setSeverityFactor(Double.parseDouble(paramValue)));
        // The external key "outagesInTraining" feeds the outagesForPreProcessing field. Its value
        // must be text that parses as a JSON object.
        tempReferenceMap.put("outagesInTraining", (algoParamObj, paramValue) -> ((MachineFailureParameters) algoParamObj).setOutagesForPreProcessing(new JSONObject(paramValue)));
        // Wrapped as unmodifiable, so the four keys stay fixed. getParametersName returns a view
        // of these same keys.
        PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
    }

    public MachineFailureParameters(JSONObject algorithmParamsJson) throws MLException {
        setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
    }

    public MachineFailureParameters() {
    }

    public static Set<String> getParametersName() {
        return PARAMS_SETTER_MAP.keySet();
    }

    @Override
    public JSONObject toJSON() {
        return new JSONObject().put("severityFactor", String.valueOf(severityFactor)).put("trainTimeInterval", String.valueOf(trainTimeInterval)).put("outageWindow", String.valueOf(outageWindow)).put("outagesInTraining", String.valueOf(outagesForPreProcessing));
    }

    public MachineFailureParameters setOutageWindow(int window){
        this.outageWindow = window;
        return this;
    }

    public int getOutageWindow(){
        return outageWindow;
    }

    public MachineFailureParameters setTrainTimeInterval(long interval){
        trainTimeInterval = interval;
        return this;
    }

    /**
     * The stored long is widened to double on return.
     */
    public double getTrainTimeInterval(){
        return trainTimeInterval;
    }

    public MachineFailureParameters setSeverityFactor(double factor){
        severityFactor = factor;
        return this;
    }

    public double getSeverityFactor(){
        return severityFactor;
    }

    // returns outages in training
    public JSONObject getOutagesForPreProcessing() {
        return outagesForPreProcessing;
    }

    // sets outages in training
    public MachineFailureParameters setOutagesForPreProcessing(JSONObject outagesForPreProcessing) {
        this.outagesForPreProcessing = outagesForPreProcessing;
        return this;
    }
}
