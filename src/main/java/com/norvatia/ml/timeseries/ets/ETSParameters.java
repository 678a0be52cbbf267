/*
 * Holds the settings for an exponential smoothing forecaster and sorts its model kinds into
 * groups. Values come in two ways. Chained setters check ranges and throw MLException with
 * BAD_REQUEST. The JSON constructor passes a fixed map of parameter names to parsing lambdas up to
 * AlgorithmParameters. toJSON writes the same names back as strings, with models joined by commas
 * in the form the string setter splits. Unset numeric values stay null (or -1 for frequency) and
 * are left out of the JSON, while static sets and array getters group the ETSModel constants by
 * trend, season and damping.
 */
package com.norvatia.ml.timeseries.ets;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class ETSParameters extends AlgorithmParameters {

    /**
     * The coefficient fields below start as null rather than these defaults, so a null getter
     * result means the caller never set that value.
     */
    public static final double                                LEVEL_SMOOTHING_COEFFICIENT_DEFAULT        = 0.9;

    public static final double                                TREND_SMOOTHING_COEFFICIENT_DEFAULT        = 0.8;

    public static final double                                SEASONAL_SMOOTHING_COEFFICIENT_DEFAULT     = 0.1;

    public static final double                                DAMPENING_COEFFICIENT_DEFAULT              = 0.88;

    /**
     * A dampening value of 1.0 leaves the trend unscaled, which matches the name of this constant.
     */
    public static final double                                NON_DAMPENING_COEFFICIENT_DEFAULT         = 1.0;

    /**
     * Public static map from each model to an integer count; its entries are whatever the
     * ETSParametersClosure constructor puts there, since nothing in this class adds to it.
     */
    public static final HashMap<ETSModel, Integer>            HYPERPARAMETER_COUNTS                      = new ETSParametersClosure();

    /**
     * -1 marks an unset frequency; setFrequency rejects anything below 2, so -1 can only be here
     * from the field default, the copy constructor or setFrequencyInternally.
     */
    private int                                               frequency                                  = -1;

    /**
     * Boxed Double so that null can mean not given; the setter takes a primitive double, which is
     * boxed on assignment.
     */
    private Double                                            levelSmoothingCoefficient                  = null;

    private Double                                            trendSmoothingCoefficient                  = null;

    private Double                                            seasonalSmoothingCoefficient               = null;

    private Double                                            dampeningCoefficient                       = null;

    /**
     * The three starter values have no range check; any double, including negatives, is stored as
     * given.
     */
    private Double                                            levelStarter                               = null;

    private Double                                            trendStarter                               = null;

    /**
     * Stored by reference: the getter, the setter and the copy constructor all hand out or keep
     * the same array, so editing it through one object changes it for every holder.
     */
    private double[]                                          seasonalStarters                           = null;

    /**
     * Trend type accepts every ComponentType including BROWN, unlike seasonType, whose setter
     * rejects BROWN.
     */
    private ComponentType                                     trendType                                  = ComponentType.NONE;

    private ComponentType                                     seasonType                                 = ComponentType.NONE;

    /**
     * ETSModel.values() builds a new array on each call, so every instance starts with its own
     * array of all 16 models in declaration order.
     */
    private ETSModel[]                                        models                                     = ETSModel.values();

    /**
     * Maps each JSON parameter name to a lambda that parses the string value and calls the
     * matching setter; shared by all instances and read by the JSON constructor.
     */
    private final static Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

    static {
        // A static block is used because the map must be fully filled with its 11 entries before
        // it is wrapped as unmodifiable and assigned to the final field.
        final Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<String, BiConsumer<AlgorithmParameters, String>>(12);

        // Each lambda casts the AlgorithmParameters argument to ETSParameters, so it only works
        // when the target object is of this class or a subclass. Integer.parseInt throws
        // NumberFormatException on text such as "12.0", before setFrequency runs.
        tempReferenceMap.put("frequency", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setFrequency(Integer.parseInt(paramValue)));
        // The four coefficient lambdas parse with Double.parseDouble and then go through the
        // range-checked setters, so "1.5" parses but is rejected with MLException.
        tempReferenceMap.put("levelSmoothingCoefficient", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setLevelSmoothingCoefficient(Double.parseDouble(paramValue)));
        tempReferenceMap.put("trendSmoothingCoefficient", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setTrendSmoothingCoefficient(Double.parseDouble(paramValue)));
        tempReferenceMap.put("seasonalSmoothingCoefficient", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setSeasonalSmoothingCoefficient(Double.parseDouble(paramValue)));
        tempReferenceMap.put("dampeningCoefficient", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setDampeningCoefficient(Double.parseDouble(paramValue)));
        tempReferenceMap.put("levelStarter", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setLevelStarter(Double.parseDouble(paramValue)));
        tempReferenceMap.put("trendStarter", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setTrendStarter(Double.parseDouble(paramValue)));
        // The string form of the array is turned into doubles by Utils.asDoubleArray, and the
        // result is stored without any length or value check.
        tempReferenceMap.put("seasonalStarters", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setSeasonalStarters(Utils.asDoubleArray(paramValue)));
        // ComponentType.valueOf needs the exact constant name: "ADDITIVE" works, while "additive"
        // or " ADDITIVE" throws IllegalArgumentException.
        tempReferenceMap.put("trendType", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setTrendType(ComponentType.valueOf(paramValue)));
        // Goes through setSeasonType, so "BROWN" parses as a valid constant but is then rejected
        // with MLException.
        tempReferenceMap.put("seasonType", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setSeasonType(ComponentType.valueOf(paramValue)));
        // Calls the private string overload, which splits a comma-separated list of model names.
        tempReferenceMap.put("models", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setModels(paramValue));

        // Wrapping the map prevents later puts or removes, so the set of accepted parameter names
        // is fixed at class load.
        PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
    }

    /**
     * Anonymous HashSet subclass filled by an instance initializer; it holds the 5 trend models
     * with no season. SIMPLE_ES is not in this set or in any of the sets below.
     */
    public static final Set<ETSModel>                         PURE_TREND_MODELS                          = new HashSet<ETSModel>() {

                                                                                                             // Needed because the anonymous subclass inherits
                                                                                                             // Serializable from HashSet; the same holds for each
                                                                                                             // set below.
                                                                                                             private static final long serialVersionUID = 1L;

                                                                                                             {
                                                                                                                 add(ETSModel.HOLTS_ADDITIVE_DOUBLE_ES);
                                                                                                                 add(ETSModel.HOLTS_ADDITIVE_DAMPED_TREND_ES);

                                                                                                                 add(ETSModel.HOLTS_MULTIPLICATIVE_DOUBLE_ES);
                                                                                                                 add(ETSModel.HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES);

                                                                                                                 add(ETSModel.BROWNS_LINEAR_ES);
                                                                                                             }
                                                                                                         };

    /**
     * 13 models: the 5 pure trend models plus the 8 Holt-Winters models that pair a trend with a
     * season, so PURE_TREND_MODELS is a subset of this set.
     */
    public static final Set<ETSModel>                         TREND_MODELS                               = new HashSet<ETSModel>() {

                                                                                                             private static final long serialVersionUID = 1L;

                                                                                                             {
                                                                                                                 add(ETSModel.HOLTS_ADDITIVE_DOUBLE_ES);
                                                                                                                 add(ETSModel.HOLTS_ADDITIVE_DAMPED_TREND_ES);

                                                                                                                 add(ETSModel.HOLTS_MULTIPLICATIVE_DOUBLE_ES);
                                                                                                                 add(ETSModel.HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES);

                                                                                                                 add(ETSModel.BROWNS_LINEAR_ES);

                                                                                                                 add(ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES);
                                                                                                                 add(ETSModel.HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES);

                                                                                                                 add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES);
                                                                                                                 add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES);

                                                                                                                 add(ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES);
                                                                                                                 add(ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES);

                                                                                                                 add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES);
                                                                                                                 add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES);
                                                                                                             }
                                                                                                         };

    /**
     * 6 models whose names contain DAMPED_TREND: two Holt's and four Holt-Winters; each is also in
     * TREND_MODELS.
     */
    public static final Set<ETSModel>                         DAMPED_TREND_MODELS                        = new HashSet<ETSModel>() {

                                                                                                             private static final long serialVersionUID = 1L;

                                                                                                             {
                                                                                                                 add(ETSModel.HOLTS_ADDITIVE_DAMPED_TREND_ES);
                                                                                                                 add(ETSModel.HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES);

                                                                                                                 add(ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES);
                                                                                                                 add(ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES);

                                                                                                                 add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES);
                                                                                                                 add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES);

                                                                                                             }
                                                                                                         };

    /**
     * The 2 models with a season and no trend; BROWNS_LINEAR_ES is not here.
     */
    public static final Set<ETSModel>                         PURE_SEASONAL_MODELS                       = new HashSet<ETSModel>() {

                                                                                                             private static final long serialVersionUID = 1L;

                                                                                                             {

                                                                                                                 add(ETSModel.SIMPLE_ADDITIVE_SEASON_ES);
                                                                                                                 add(ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES);
                                                                                                             }
                                                                                                         };

    /**
     * 10 models: the 2 pure seasonal ones plus the same 8 Holt-Winters models, so
     * PURE_SEASONAL_MODELS is a subset of this set.
     */
    public static final Set<ETSModel>                         SEASONAL_MODELS                            = new HashSet<ETSModel>() {

                                                                                                             private static final long serialVersionUID = 1L;

                                                                                                             {
                                                                                                                 add(ETSModel.SIMPLE_ADDITIVE_SEASON_ES);
                                                                                                                 add(ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES);

                                                                                                                 add(ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES);
                                                                                                                 add(ETSModel.HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES);

                                                                                                                 add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES);
                                                                                                                 add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES);

                                                                                                                 add(ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES);
                                                                                                                 add(ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES);

                                                                                                                 add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES);
                                                                                                                 add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES);

                                                                                                             }
                                                                                                         };

    /**
     * The 8 Holt-Winters models, which are exactly the models in both TREND_MODELS and
     * SEASONAL_MODELS; for example, TREND_MODELS minus PURE_TREND_MODELS gives 13 - 5 = 8, these
     * same entries.
     */
    public static final Set<ETSModel>                         COMBINED_MODELS                            = new HashSet<ETSModel>() {

                                                                                                             private static final long serialVersionUID = 1L;

                                                                                                             {
                                                                                                                 add(ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES);
                                                                                                                 add(ETSModel.HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES);

                                                                                                                 add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES);
                                                                                                                 add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES);

                                                                                                                 add(ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES);
                                                                                                                 add(ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES);

                                                                                                                 add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES);
                                                                                                                 add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES);

                                                                                                             }
                                                                                                         };

    /**
     * Leaves every field at its declared default: frequency -1, null coefficients and starters,
     * both types NONE and all 16 models.
     */
    public ETSParameters() {

    }

    /**
     * Copies eight values through the getters. trendType, seasonType and models are not copied, so
     * they take the field defaults (NONE, NONE and every model). Frequency is assigned directly,
     * bypassing the setter's check, so a source holding -1 gives a copy holding -1.
     */
    protected ETSParameters(ETSParameters superParameters) {

        this.frequency = superParameters.getFrequency();
        this.levelSmoothingCoefficient = superParameters.getLevelSmoothingCoefficient();
        this.trendSmoothingCoefficient = superParameters.getTrendSmoothingCoefficient();
        this.seasonalSmoothingCoefficient = superParameters.getSeasonalSmoothingCoefficient();
        this.dampeningCoefficient = superParameters.getDampeningCoefficient();
        this.levelStarter = superParameters.getLevelStarter();
        this.trendStarter = superParameters.getTrendStarter();
        this.seasonalStarters = superParameters.getSeasonalStarters();
    }

    /**
     * Hands the JSON and the name-to-setter map to setCustomAlgorithmParamValues from
     * AlgorithmParameters; fields with no matching setter call keep their defaults.
     */
    public ETSParameters(JSONObject algorithmParamsJson) throws MLException {

        setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
    }

    public int getFrequency() {

        return frequency;
    }

    /**
     * Two checks give two error codes. For example, -3 fails the first check and throws 4012, 1
     * passes it but fails the second and throws 4013, and 12 is stored and this object is returned
     * for chaining.
     */
    public ETSParameters setFrequency(int frequency) throws MLException {

        if (frequency < 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "4012, Invalid frequency - given is negative !", null);
        }

        if(frequency < 2) {
            throw new MLException(StatusCode.BAD_REQUEST, "4013, frequency must be atleast 2 !", null);
        }
        
        this.frequency = frequency;

        return this;
    }

    /**
     * Protected and unchecked, so subclasses and code in the same package can store values the
     * public setter rejects, such as 0, 1 or -1.
     */
    protected ETSParameters setFrequencyInternally(int frequency) {

        this.frequency = frequency;

        return this;
    }

    public Double getLevelSmoothingCoefficient() {

        return levelSmoothingCoefficient;
    }

    /**
     * Accepts the closed range 0 to 1, so both 0.0 and 1.0 are stored; -0.1 throws 4080 and 1.1
     * throws 4081.
     */
    public ETSParameters setLevelSmoothingCoefficient(double levelSmoothingCoefficient) throws MLException {
        
        if(levelSmoothingCoefficient < 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "4080, levelSmoothingCoefficient should be positive !", null);
        }
        
        if(levelSmoothingCoefficient > 1) {
            throw new MLException(StatusCode.BAD_REQUEST, "4081, levelSmoothingCoefficient should be less than 1 !", null);
        }

        this.levelSmoothingCoefficient = levelSmoothingCoefficient;

        return this;
    }

    public Double getTrendSmoothingCoefficient() {

        return trendSmoothingCoefficient;
    }

    /**
     * Same closed range 0 to 1 as the level coefficient, with its own codes: 4082 below 0 and 4083
     * above 1.
     */
    public ETSParameters setTrendSmoothingCoefficient(double trendSmoothingCoefficient) throws MLException {

        if(trendSmoothingCoefficient < 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "4082, trendSmoothingCoefficient should be positive !", null);
        }
        
        if(trendSmoothingCoefficient > 1) {
            throw new MLException(StatusCode.BAD_REQUEST, "4083, trendSmoothingCoefficient should not be greater than 1 !", null);
        }
        
        this.trendSmoothingCoefficient = trendSmoothingCoefficient;

        return this;
    }

    public Double getSeasonalSmoothingCoefficient() {

        return seasonalSmoothingCoefficient;
    }

    /**
     * Same closed range 0 to 1: 4084 below 0 and 4085 above 1.
     */
    public ETSParameters setSeasonalSmoothingCoefficient(double seasonalSmoothingCoefficient) throws MLException {

        if (seasonalSmoothingCoefficient < 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "4084, seasonalSmoothingCoefficient should be positive ! ", null);
        }
        
        if (seasonalSmoothingCoefficient > 1) {
            throw new MLException(StatusCode.BAD_REQUEST, "4085, seasonalSmoothingCoefficient should not be greater than 1 !", null);
        }
        
        this.seasonalSmoothingCoefficient = seasonalSmoothingCoefficient;

        return this;
    }

    public Double getDampeningCoefficient() {

        return dampeningCoefficient;
    }

    /**
     * Same closed range 0 to 1: 4086 below 0 and 4087 above 1. For comparison,
     * NON_DAMPENING_COEFFICIENT_DEFAULT, 1.0, lies at the upper bound.
     */
    public ETSParameters setDampeningCoefficient(double dampeningCoefficient) throws MLException {
        
        if(dampeningCoefficient < 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "4086, dampeningCoefficient should be positive !", null);
        }
        
        if(dampeningCoefficient > 1) {
            throw new MLException(StatusCode.BAD_REQUEST, "4087, dampeningCoefficient should not be greater than 1 !", null);
        }

        this.dampeningCoefficient = dampeningCoefficient;

        return this;
    }

    public Double getLevelStarter() {

        return levelStarter;
    }

    /**
     * No check: any double is boxed and stored, and once set this value can only be replaced, not
     * cleared back to null.
     */
    public ETSParameters setLevelStarter(double levelStarter) {

        this.levelStarter = levelStarter;

        return this;
    }

    public Double getTrendStarter() {

        return trendStarter;
    }

    public ETSParameters setTrendStarter(double trendStarter) {

        this.trendStarter = trendStarter;

        return this;
    }

    public double[] getSeasonalStarters() {

        return seasonalStarters;
    }

    /**
     * Keeps the caller's array itself, and null is accepted; toJSON then leaves the key out.
     */
    public ETSParameters setSeasonalStarters(double[] seasonalStarters) {

        this.seasonalStarters = seasonalStarters;

        return this;
    }

    public ComponentType getTrendType() {

        return trendType;
    }

    public ETSParameters setTrendType(ComponentType trendType) {

        this.trendType = trendType;

        return this;
    }

    public ComponentType getSeasonType() {

        return seasonType;
    }

    /**
     * BROWN is the only value refused here. A null argument throws NullPointerException from the
     * equals call, before anything is stored.
     */
    public ETSParameters setSeasonType(ComponentType seasonType) throws MLException {

        if(seasonType.equals(ComponentType.BROWN)) {
            throw new MLException(StatusCode.BAD_REQUEST, "4088, Invalid seasonType !", null);
        }
        
        this.seasonType = seasonType;

        return this;
    }

    public ETSModel[] getModels() {

        return models;
    }

    /**
     * Stores the caller's array as is, with no copy or check for duplicates; null is accepted and
     * toJSON then omits "models".
     */
    public ETSParameters setModels(ETSModel[] etsModels) {

        this.models = etsModels;

        return this;
    }

    /**
     * Reached only through the "models" entry of the setter map. It replaces the whole array, so
     * the result holds exactly the listed names in the given order, duplicates included.
     */
    private void setModels(String etsModels) {

        // String.split drops trailing empty strings, so "SIMPLE_ES," yields one name. Spaces are
        // not trimmed, so "SIMPLE_ES, BROWNS_LINEAR_ES" makes valueOf throw
        // IllegalArgumentException on " BROWNS_LINEAR_ES". An empty string gives one empty name,
        // which also throws.
        String[] modelStrings = etsModels.split(",");
        int modelsSpecified = modelStrings.length;
        models = new ETSModel[modelsSpecified];
        for (int eachModel = 0; eachModel < modelsSpecified; eachModel++) {
            models[eachModel] = ETSModel.valueOf(modelStrings[eachModel]);
        }
    }

    /**
     * Every value is written as a string or as null, and org.json's put removes the key when the
     * value is null, so unset fields and a frequency of -1 do not appear. For example, frequency
     * 12 with models SIMPLE_ES and BROWNS_LINEAR_ES gives "frequency":"12" and
     * "models":"SIMPLE_ES,BROWNS_LINEAR_ES", alongside "trendType":"NONE" and "seasonType":"NONE".
     * Starters are written in Arrays.toString form, such as "[1.0, 2.0]".
     */
    public JSONObject toJSON() {

        return new JSONObject().put("frequency", frequency == -1 ? null : String.valueOf(frequency))
                               .put("levelSmoothingCoefficient", Objects.toString(levelSmoothingCoefficient, null))
                               .put("trendSmoothingCoefficient", Objects.toString(trendSmoothingCoefficient, null))
                               .put("seasonalSmoothingCoefficient", Objects.toString(seasonalSmoothingCoefficient, null))
                               .put("dampeningCoefficient", Objects.toString(dampeningCoefficient, null))
                               .put("levelStarter", Objects.toString(levelStarter, null))
                               .put("trendStarter", Objects.toString(trendStarter, null))
                               .put("seasonalStarters", seasonalStarters == null ? null : Arrays.toString(seasonalStarters))
                               .put("trendType", trendType.name())
                               .put("seasonType", seasonType.name())
                               .put("models", models == null ? null : Arrays.stream(models).map(ETSModel::name).collect(Collectors.joining(",")));
    }

    /**
     * Returns a new array on each call, so callers may change it freely. Unlike PURE_TREND_MODELS,
     * it has 6 entries, because it includes SIMPLE_ES.
     */
    public static final ETSModel[] getPureTrendModels() {

        return new ETSModel[] { ETSModel.SIMPLE_ES, ETSModel.BROWNS_LINEAR_ES, ETSModel.HOLTS_ADDITIVE_DOUBLE_ES, ETSModel.HOLTS_MULTIPLICATIVE_DOUBLE_ES, ETSModel.HOLTS_ADDITIVE_DAMPED_TREND_ES, ETSModel.HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES };
    }
    
    /**
     * 3 entries: SIMPLE_ES plus the 2 members of PURE_SEASONAL_MODELS, built anew on every call.
     */
    public static final ETSModel[] getPureSeasonalModels() {
        
        return new ETSModel[] {ETSModel.SIMPLE_ES, ETSModel.SIMPLE_ADDITIVE_SEASON_ES, ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES};
    }
    
    /**
     * The same 2 models as PURE_SEASONAL_MODELS, returned as a fresh array instead of a set.
     */
    public static final ETSModel[] getPureSeasonalModelsWithoutSimpleES() {
        
        return new ETSModel[] {ETSModel.SIMPLE_ADDITIVE_SEASON_ES, ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES};
    }

    /**
     * 9 entries: SIMPLE_ES followed by the 8 members of COMBINED_MODELS, in a new array each call.
     */
    public static final ETSModel[] getCombinedModels() {

        return new ETSModel[] {ETSModel.SIMPLE_ES, ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES, ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES, ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES, ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES };
    }

    /** Exponential smoothing models: trend none, additive, multiplicative or damped, by season none, additive or multiplicative, and Brown's. */
    public enum ETSModel {
        /**
         * The declaration order here is the order ETSModel.values() returns, and so the default
         * order of the models field. The constant names are the exact strings that the
         * comma-separated "models" parameter and toJSON use.
         */
        SIMPLE_ES,
        BROWNS_LINEAR_ES,
        HOLTS_ADDITIVE_DOUBLE_ES,
        HOLTS_MULTIPLICATIVE_DOUBLE_ES,
        HOLTS_ADDITIVE_DAMPED_TREND_ES,
        HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES,
        SIMPLE_ADDITIVE_SEASON_ES,
        SIMPLE_MULTIPLICATIVE_SEASON_ES,
        HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES,
        HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES,
        HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES,
        HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES,
        HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES,
        HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES,
        HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES,
        HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES
    }

    /**
     * The names are parsed with valueOf in the setter map and written with name() in toJSON. NONE
     * is the default for both trend and season. BROWN is accepted only as a trend type.
     */
    public enum ComponentType {
        NONE, ADDITIVE, MULTIPLICATIVE, BROWN
    }
}
