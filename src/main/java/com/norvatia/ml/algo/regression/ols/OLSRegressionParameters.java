/*
 * Holds the settings for an ordinary-least-squares regression: whether to fit without an
 * intercept, whether an alternative model is allowed, a polynomial degree, and which regression
 * model families to try. When built from JSON, the object hands the JSON and a fixed table of
 * name-to-setter lambdas to the inherited setCustomAlgorithmParamValues. Each lambda turns a
 * string value into the typed field. toJSON writes the four settings back out as strings.
 */
package com.norvatia.ml.algo.regression.ols;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class OLSRegressionParameters extends AlgorithmParameters
{
	/**
	 * Maps each accepted parameter name to a lambda that casts the target to this class and parses
	 * the string value.
	 */
	private static final Map< String, BiConsumer< AlgorithmParameters, String > > PARAMS_SETTER_MAP;
	
	public OLSRegressionParameters()
	{
	}
	
	static
	{
		Map< String, BiConsumer< AlgorithmParameters, String > > tempReferenceMap = new HashMap<>( 19 );
		
		// Boolean.parseBoolean yields true only for "true" in any case, so any other text quietly
		// becomes false.
		tempReferenceMap.put( "isNoIntercept", ( algoParamObj, paramValue ) -> ( ( OLSRegressionParameters ) algoParamObj ).setNoIntercept( Boolean.parseBoolean( paramValue ) ) );
		tempReferenceMap.put( "allowAlternativeModel", ( algoParamObj, paramValue ) -> ( ( OLSRegressionParameters ) algoParamObj ).setAllowAlternativeModel( Boolean.parseBoolean( paramValue ) ) );
		// A non-numeric value throws NumberFormatException here, and a negative one is rejected by
		// setDegree.
		tempReferenceMap.put( "degree", ( algoParamObj, paramValue ) -> ( ( OLSRegressionParameters ) algoParamObj ).setDegree( Integer.parseInt( paramValue ) ) );
		// The models are given as a JSON array of model names
		tempReferenceMap.put( "regressionModels", ( algoParamObj, paramValue ) -> ( ( OLSRegressionParameters ) algoParamObj ).setRegressionModel( new JSONArray( paramValue ) ) );
		
		// Made unmodifiable so the key set returned by getParametersName is read-only.
		PARAMS_SETTER_MAP = Collections.unmodifiableMap( tempReferenceMap );
	}

	public static Set< String > getParametersName()
	{
		return PARAMS_SETTER_MAP.keySet();
	}

	public OLSRegressionParameters( JSONObject algorithmParamsJson ) throws MLException
	{
		setCustomAlgorithmParamValues( algorithmParamsJson, PARAMS_SETTER_MAP );
	}

	public static enum RegressionModel
	{
		LINEAR,
		LOGARITHMIC,
		EXPONENTIAL,
		POWER,
		POLYNOMIAL
	}

	/**
	 * Insertion-ordered model groups; LINEAR is first in each, so iteration always starts with it.
	 */
	public static final LinkedHashSet< RegressionModel > NON_POLYNOMIAL_MODELS = new LinkedHashSet< RegressionModel >()
	{
		private static final long serialVersionUID = 1L;

		{
			add( RegressionModel.LINEAR );
			add( RegressionModel.LOGARITHMIC );
			add( RegressionModel.EXPONENTIAL );
			add( RegressionModel.POWER );
		}
	};

	public static final LinkedHashSet< RegressionModel > NON_LOG_MODELS = new LinkedHashSet< RegressionModel >()
	{
		private static final long serialVersionUID = 1L;

		{
			add( RegressionModel.LINEAR );
			add( RegressionModel.POLYNOMIAL );
		}
	};

	public static final LinkedHashSet< RegressionModel > LINEAR_MODEL = new LinkedHashSet< RegressionModel >()
	{
		private static final long serialVersionUID = 1L;

		{
			add( RegressionModel.LINEAR );
		}
	};

	private boolean	 isNoIntercept				   = false;
	private boolean	 allowAlternativeModel		   = false;
	/**
	 * Null means no degree was given; toJSON then writes the string "null".
	 */
	private Integer	 degree						   = null;
	private LinkedHashSet<RegressionModel> regressionModels = null;

	public boolean isNoIntercept()
	{
		return isNoIntercept;
	}

	public OLSRegressionParameters setNoIntercept( boolean isNoIntercept )
	{
		this.isNoIntercept = isNoIntercept;
		return this;
	}

	public boolean allowAlternativeModel()
	{
		return allowAlternativeModel;
	}

	public OLSRegressionParameters setAllowAlternativeModel( boolean allowAlternativeModel )
	{
		this.allowAlternativeModel = allowAlternativeModel;
		return this;
	}

	public Integer getDegree()
	{
		return degree;
	}

	/**
	 * A null argument throws NullPointerException when unboxed for the comparison, before the
	 * range check.
	 */
	public OLSRegressionParameters setDegree( Integer degree ) throws MLException
	{
		if ( degree < 0 )
		{
			throw new MLException(StatusCode.BAD_REQUEST, "4008, degree cannot be negative !", null);
		}

		this.degree = degree;
		return this;
	}
	
	public LinkedHashSet<RegressionModel> getRegressionModels()
	{
		return regressionModels;
	}

	public OLSRegressionParameters setRegressionModels(LinkedHashSet<RegressionModel> regressionModels)
	{
		this.regressionModels = regressionModels;
		return this;
	}
	
	/**
	 * Replaces any earlier set. Each name must match an enum constant exactly or valueOf throws
	 * IllegalArgumentException. Duplicates collapse and first-seen order is kept, so
	 * ["POWER","LINEAR","POWER"] gives {POWER, LINEAR}.
	 */
	private void setRegressionModel(JSONArray regressionModels) {
		int modelsSpecified = regressionModels.length();
		this.regressionModels = new LinkedHashSet<>();
		for(int eachModel=0; eachModel<modelsSpecified; eachModel++) {
			this.regressionModels.add(RegressionModel.valueOf(regressionModels.getString(eachModel)));
		}
	}

	/**
	 * Replaces the whole set with just this one model.
	 */
	public OLSRegressionParameters setRegressionModel(RegressionModel regressionModel)
	{
		this.regressionModels = new LinkedHashSet<>();
		this.regressionModels.add(regressionModel);
		return this;
	}
	

	@Override
	public JSONObject toJSON()
	{
		// The model set goes through String.valueOf, giving text such as "[LINEAR, POWER]" rather
		// than a JSON array.
		return new JSONObject().put( "isNoIntercept", String.valueOf( isNoIntercept ) ).put( "allowAlternativeModel", String.valueOf( allowAlternativeModel ) ).put( "degree", String.valueOf( degree ) ).put( "regressionModels", String.valueOf( regressionModels ));
	}
}
