package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;

import org.json.JSONObject;

/**
 *
 * ARIMAParameters is abstraction of ARIMA parameters. The optimization
 * strategy denotes the strategy for identifying the coefficients of ARIMA
 * models. Acf-Pacf will use auto correlation, partial auto correlation based
 * approach. HK_Algorithm will use the Hyndman and Khandakar algorithm
 * to find optimal coefficients.
 * 
 */
public class ARIMAParameters extends AlgorithmParameters
{	

	/** Minimum number of pair of (x and y) samples required for the algorithm. */
	protected static final int MINIMUM_PAIRS = 3;
	
	
	/** Strategy to be used for generation of ar and ma controls. */
	public enum OptimizationStrategy
	{
		/** Auto correlation vs. Partial Auto correlation plots based approach. */ ACF_PACF_PLOTS,
		/** Hyndman and Khandakar algorithm. */ HK_Algorithm
	}
	

	/** It will be true or false to describe algorithm will use constant term or not. */
	private boolean 				useConstant 			= true;
	/** It will be true or false to describe algorithm will use LOG transformation or not. */
	private boolean 				useLog 					= false;
	/** It will be true or false to describe algorithm will do 
	 * Seasonal ARIMA or not. */
	private boolean 				doSeasonalARIMA 		= true;
	/** Removes trend component using first order differencing*/
	private boolean 				trendDifferencing		= false;
	
	/** ARIMA controls of given input signal.*/
	private ARIMAControls 			simpleARIMAControls		= null;
	
	/** Maximum simple ARIMA controls.*/
	private ARIMAControls 			maxSimpleARIMAControls 	= null;
	
	/** Optimization strategy refers to definition which algorithm will be used for generating orders of an ARIMA.*/
	private OptimizationStrategy 	optimizationStrategy 	= OptimizationStrategy.ACF_PACF_PLOTS;

	/** ARIMA controls of list of seasonal factors. */										
	private ARIMAControls[] 		seasonalARIMAControls 	= null;
	
	/** List of seasonal maximum ARIMA controls. */
	private ARIMAControls[] 		maxSeasonalARIMAControls = null;
	
	/**
	 * This is default constructor. It is used to set values of algorithm parameters using setter methods of this 
	 * class.
	 * Default construction will do following:
	   	 * 1) Algorithm will perform Seasonal ARIMA analysis.
	   	 * 2) Algorithm will use (Auto-Correlation, Partial Auto-Correlation) approach to generate ARIMA controls.
	     * 3) Algorithm will not perform logarithm based transformation.
	     * 4) Algorithm will use a constant term.
	     * 5) Algorithm don't use trendDifferencing
	 */
	public ARIMAParameters()
	{
		
	}
	
	/** 
	 * @return true if constant is to be used.
	 */
	public boolean isUseConstant() 
	{
		// Defaults are constant on, log off, seasonal ARIMA on, trend differencing off, and the
		// ACF_PACF_PLOTS strategy.
		return useConstant;
	}

	/**
	 * Set the given boolean for using constant. 
	 * @param useConstant boolean for using the constant.
	 * @return ARIMAParameters object.
	 */
	public ARIMAParameters setUseConstant(boolean useConstant) 
	{
		// Every setter returns this so calls can be chained. Only setOptimizationStrategy checks
		// its argument.
		this.useConstant = useConstant;
		return this;
	}

	/** 
	 * @return true if log is to used. 
	 */
	public boolean isUseLog() 
	{
		return useLog;
	}

	/**
	 * Set the given boolean for using log transformation.
	 * @param useLog boolean for using log transformation.
	 * @return ARIMAParameters object.
	 */
	public ARIMAParameters setUseLog(boolean useLog) 
	{
		this.useLog = useLog;
		return this;
	}

	/** 
	 * @return true if seasonal ARIMA is used. 
	 */
	public boolean isDoSeasonalARIMA() 
	{
		return doSeasonalARIMA;
	}

	/**
	 * Set the given boolean for using seasonal ARIMAs.
	 * @param doSeasonalARIMA boolean for using seasonal ARIMAs.
	 * @return ARIMAParameters object.
	 */
	public ARIMAParameters setDoSeasonalARIMA(boolean doSeasonalARIMA){
		this.doSeasonalARIMA = doSeasonalARIMA;
		return this;
	}

	/**
	 * @return	ARIMA controls of given input signal.
	 */
	public ARIMAControls getSimpleARIMAControls() {
		return simpleARIMAControls;
	}

	/**
	 * Set the ARIMA controls of given input signal.
	 * @param plainARIMAControls	ARIMA controls of given input signal.
	 * @return	ARIMAParameters object.
	 */
	public ARIMAParameters setSimpleARIMAControls(ARIMAControls plainARIMAControls) {
		// Stored by reference without a check, so null is accepted and leaves the simple controls
		// unset.
		this.simpleARIMAControls = plainARIMAControls;
		return this;
	}
	
	/**
	 * @return maximum simple ARIMA controls.
	 */
	public ARIMAControls getMaxSimpleARIMAControls() {
		return maxSimpleARIMAControls;
	}
	
	/**
	 * Set the maximum simple ARIMA controls.
	 * @param maxARIMAControls maximum simple ARIMA controls.
	 * @return ARIMAParameters object.
	 */
	public ARIMAParameters  setMaxSimpleARIMAControls(ARIMAControls maxARIMAControls) {
		// The maximum controls are stored independently of the simple controls; no check ties one
		// to the other.
		this.maxSimpleARIMAControls = maxARIMAControls;
		return this;
	}

	/**
	 * @return ARIMA controls for various seasonal factors.
	 */
	public ARIMAControls[] getSeasonalARIMAControls() {
		// Returns the stored array itself, not a copy.
		return seasonalARIMAControls;
	}

	/**
	 * Set the ARIMA controls for various seasonal factors.
	 * @param seasonalARIMAControls ARIMA controls for various seasonal factors.
	 * @return ARIMAParameters object.
	 */
	public ARIMAParameters setSeasonalARIMAControls(ARIMAControls[] seasonalARIMAControls) {
		// The array is kept as given. Seasonal and maximum seasonal arrays are not compared for
		// length.
		this.seasonalARIMAControls = seasonalARIMAControls;
		return this;
	}
	
	/**
	 * @return maximum ARIMA controls for various seasonal factors.
	 */
	public ARIMAControls[] getMaxSeasonalARIMAControls() {
		return maxSeasonalARIMAControls;
	}
	
	/**
	 * Set the maximum ARIMA controls for various seasonal factors.
	 * @param maxSeasonalARIMAControls maximum ARIMA controls for various seasonal factors.
	 * @return ARIMAParameters object.
	 */
	public ARIMAParameters setMaxSeasonalARIMAControls(ARIMAControls[] maxSeasonalARIMAControls) {
		this.maxSeasonalARIMAControls = maxSeasonalARIMAControls;
		return this;
	}

	/** 
	 * @return true if trend differencing is used. 
	 */
	public boolean isTrendDifferencing() {
		return trendDifferencing;
	}

	/**
	 * Set the first differencing for trend removal.
	 * @param trendDifferencing first differencing for trend removal.
	 * @return ARIMAParameters object.
	 */
	public ARIMAParameters setTrendDifferencing(boolean trendDifferencing) {
		this.trendDifferencing = trendDifferencing;
		return this;
	}
	
	/** 
	 * Set the ARIMA generation strategy.
	 * The default ARIMA generation strategy is (ACF vs PACF Plot).
	 * @param strategy ARIMA generation strategy
	 * @return ARIMAParameters object.
	 */
	public ARIMAParameters setOptimizationStrategy(OptimizationStrategy strategy) {
		// Null falls back to ACF_PACF_PLOTS, so the strategy field never holds null.
		if(strategy == null)
			this.optimizationStrategy =OptimizationStrategy.ACF_PACF_PLOTS ;
		else
			this.optimizationStrategy = strategy;
		return this;
	}

	/**
	 * @return configured ARIMA generation strategy.
	 */
	public OptimizationStrategy getOptimizationStrategy() {
		// Never null, since the field starts as ACF_PACF_PLOTS and the setter replaces null with
		// that value.
		return this.optimizationStrategy;
	}

	@Override
	public JSONObject toJSON() {
		return null;
	}

}
