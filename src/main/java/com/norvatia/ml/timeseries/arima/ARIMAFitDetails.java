package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.timeseries.utils.PerformanceIndicators;

/**
 * This class is a pojo for details pertaining to ARIMA estimation. It provides support for storing seasonal
 * decomposition results, ARIMA parameter estimation results and detailed performance criteria to evaluate the fitted
 * model.
 */
public class ARIMAFitDetails {
	
    /** Constant term of ARIMA. */
    private double        constant                    									= 0.0;
    /** Forecasted values for input signal. */
    private double[]      forecasts                   									= null;
    /** Seasonal signal. */
    private double[]      seasonalitySignal           									= null;
    /** Signal without seasonality. */
    private double[]      seasonalityEstimate         									= null;
    /** Auto correlation vs lag. */
    private double[]      lagVsAutoCorrelation        									= null;
    /** Partial auto correlation vs lag. */
    private double[]      lagVsPartialAutoCorrelation 									= null;
    /** Auto covariance vs lag. */
    private double[]      lagVsAutoCovariance         									= null;
    /** ARIMA controls for given input signal.*/
    private ARIMAControls  		 simpleARIMAControls            							= null;
    /** Represents list of seasonal components of ARIMA controls.*/
    private ARIMAControls[]  	 seasonalARIMAControls          							= null;
    /** ARIMA summary for given input signal.*/
    private ARIMASummary  		 simpleARIMASummary       									= null;
    /** Represents list of seasonal components of ARIMA summary.*/
    private ARIMASummary[]       seasonalARIMASummary   									= null;
    /** Performance criteria for fitted model.*/		
    private PerformanceIndicators      performanceIndicators											= null;


    /**
     * An empty constructor.
     */
    protected ARIMAFitDetails(){  }

    /**
     * Creates fit details with the given estimation results.
     */
    protected ARIMAFitDetails(double constant, double[] forecasts, ARIMAControls simpleARIMAControls,
            ARIMAControls[] seasonalARIMAControls, ARIMASummary simpleARIMASummary, ARIMASummary[] seasonalARIMASummary,
            PerformanceIndicators performanceIndicators) {
        // Arrays and controls are kept by reference, not copied, so later changes by the caller
        // show through. The seasonality and lag arrays are not set here and stay null until their
        // setters run.
        this.constant = constant;
        this.forecasts = forecasts;
        this.simpleARIMAControls = simpleARIMAControls;
        this.seasonalARIMAControls = seasonalARIMAControls;
        this.simpleARIMASummary = simpleARIMASummary;
        this.seasonalARIMASummary = seasonalARIMASummary;
        this.performanceIndicators = performanceIndicators;
    }
    
    /**
	 * Get ARIMA Model string in the format (ar,diff,ma) followed by -lag(ar,diff,ma) for each seasonal component,
	 * which represent seasonal period and ARIMA control orders.
	 * 
	 * @return ARIMA model string.
	 */
	public String getArimaModelString() {

		// simpleARIMAControls must be set before this call; a null value throws
		// NullPointerException here.
		String arimaModelString = "(" + String.valueOf(this.simpleARIMAControls.getOrderForAutoRegression()) +
				 "," + String.valueOf(this.simpleARIMAControls.getOrderForDifferencing())+ "," +
				 String.valueOf(this.simpleARIMAControls.getOrderForMovingAverage()) + ")";
		
		// Simple orders (1,1,1) plus one seasonal control with lag 12 and orders (0,1,1) produce
		// "(1,1,1)-12(0,1,1)".
		String seasonalArimaString = "";
		// seasonalARIMAControls must be non-null; an empty array leaves only the simple part.
		if (this.getSeasonalARIMAControls().length > 0) {

			// Seasonal parts are appended in array order, each prefixed by '-' and its lag.
			for (int eachSeason = 0; eachSeason < this.getSeasonalARIMAControls().length; eachSeason++) {
				seasonalArimaString = seasonalArimaString + "-" + this.getSeasonalARIMAControls()[eachSeason].getLag()
						+ "(" + String.valueOf(this.getSeasonalARIMAControls()[eachSeason].getOrderForAutoRegression()) +
						 "," + String.valueOf(this.getSeasonalARIMAControls()[eachSeason].getOrderForDifferencing()) + "," +
						 String.valueOf(this.getSeasonalARIMAControls()[eachSeason].getOrderForMovingAverage()) + ")";
				}
		}

		return arimaModelString + seasonalArimaString;

	}
	
	/** 
	 * Gets the constant term. 
	 * @return constant.
	 */
	public double getConstant() {
	    return this.constant;
	}

	/** Sets the constant.
	 * @param constant 
	 * @return ARIMAFitDetails object.
	 */
	protected ARIMAFitDetails setConstant(double constant) {
	    this.constant = constant;
	    return this;
	}

	/** Get forecasts. 
	 * @return array of forecasts.
	 */
	public double[] getForecasts() {
	    // Returns the stored array itself, so writes by the caller change this object.
	    return this.forecasts;
	}

	/** Set Forecasts. 
	 * @param forecasts
	 * @return ARIMAFitDetails object.
	*/
	protected ARIMAFitDetails setForecasts(double[] forecasts) {
	    // Setters are protected and return this, so fitting code in the package or in subclasses
	    // can chain them.
	    this.forecasts = forecasts;
	    return this;
	}

	/**
	 * @return the seasonal signal.
	 */
	protected double[] getSeasonalitySignal() {
	    // The seasonality getters are protected, unlike the public lag and forecast getters.
	    return this.seasonalitySignal;
	}

	/**
	 * @param seasonalitySignal
	 * @return ARIMAFitDetails object.
	 */
	protected ARIMAFitDetails setSeasonalitySignal(double[] seasonalitySignal) {
	    this.seasonalitySignal = seasonalitySignal;
	    return this;
	}

	/**
	 * @return the signal without seasonality.
	 */
	protected double[] getSeasonalityEstimate() {
	    return this.seasonalityEstimate;
	}

	/**
	 * @param seasonalityEstimate
	 * @return ARIMAFitDetails object.
	 */
	protected ARIMAFitDetails setSeasonalityEstimate(double[] seasonalityEstimate) {
	    this.seasonalityEstimate = seasonalityEstimate;
	    return this;
	}

	/**
	 * @return Lag VS AutoCorrelation. 
	 */
	public double[] getLagVsAutoCorrelation() {
	    return this.lagVsAutoCorrelation;
	}

	/**
	 * @param lagVsAutoCorrelation
	 * @return ARIMAFitDetails object.
	 */
	protected ARIMAFitDetails setLagVsAutoCorrelation(double[] lagVsAutoCorrelation) {
	    this.lagVsAutoCorrelation = lagVsAutoCorrelation;
	    return this;
	}

	/**
	 * @return Lag VS partial Auto correlation.
	 */
	public double[] getLagVsPartialAutoCorrelation() {
	    return this.lagVsPartialAutoCorrelation;
	}

	/**
	 * @param lagVsPartialAutoCorrelation
	 * @return ARIMAFitDetails object.
	 */
	protected ARIMAFitDetails setLagVsPartialAutoCorrelation(double[] lagVsPartialAutoCorrelation) {
	    this.lagVsPartialAutoCorrelation = lagVsPartialAutoCorrelation;
	    return this;
	}

	/**
	 * @return Lag VS Auto covariance
	 */
	public double[] getLagVsAutoCovariance() {
	    return this.lagVsAutoCovariance;
	}

	/**
	 * @param lagVsAutoCovariance
	 * @return ARIMAFitDetails object.
	 */
	protected ARIMAFitDetails setLagVsAutoCovariance(double[] lagVsAutoCovariance) {
	    this.lagVsAutoCovariance = lagVsAutoCovariance;
	    return this;
	}
    
    /**
     * @return simple ARIMA controls.
     */
    public ARIMAControls getSimpleARIMAControls() {
	    return this.simpleARIMAControls;
	}

	/**
	 * @param simpleARIMAControls
	 * @return ARIMAFitDetails object.
	 */
	protected ARIMAFitDetails setSimpleARIMAControls(ARIMAControls simpleARIMAControls) {
	    this.simpleARIMAControls = simpleARIMAControls;
	    return this;
	}

	/**
	 * @return seasonal ARIMA controls.
	 */
	public ARIMAControls[] getSeasonalARIMAControls() {
	    return this.seasonalARIMAControls;
	}

	/**
	 * @param seasonalARIMAControls
	 * @return ARIMAFitDetails object.
	 */
	protected ARIMAFitDetails setSeasonalARIMAControls(ARIMAControls[] seasonalARIMAControls) {
	    this.seasonalARIMAControls = seasonalARIMAControls;
	    return this;
	}

	/**
	 * @return simple ARIMA summary.
	 */
	public ARIMASummary getSimpleARIMASummary() {
	    return this.simpleARIMASummary;
	}

	/**
	 * @param simpleARIMASummary
	 * @return ARIMAFitDetails object.
	 */
	protected ARIMAFitDetails setSimpleARIMASummary(ARIMASummary simpleARIMASummary) {
	    this.simpleARIMASummary = simpleARIMASummary;
	    return this;
	}

	/**
	 * @return seasonal ARIMA summary.
	 */
	public ARIMASummary[] getSeasonalARIMASummary() {
	    return this.seasonalARIMASummary;
	}

	/**
	 * @param seasonalARIMASummary
	 * @return  ARIMAFitDetails object.
	 */
	protected ARIMAFitDetails setSeasonalARIMASummary(ARIMASummary[] seasonalARIMASummary) {
	    this.seasonalARIMASummary = seasonalARIMASummary;
	    return this;
	}

	/**
	 * @return Performance Indicators for fit ARIMA model.
	 */
	public PerformanceIndicators getPerformanceIndicators() {
	    return this.performanceIndicators;
	}

	/**
	 * @param performanceIndicators
	 * @return ARIMAFitDetails object.
	 */
	protected ARIMAFitDetails setPerformanceIndicators(PerformanceIndicators performanceIndicators) {
	    this.performanceIndicators = performanceIndicators;
	    return this;
	}

    /**
     * Pojo for ARIMA Control Summary.
     */
    public static class ARIMASummary {
		
	/**  AR coefficients. */
	private double[] autoRegressionCoefficients = null;
	/**  MA coefficients. */
	private double[] movingAverageCoefficients	= null;
	/**  Standard errors of AR coefficients. */
	private double[] autoRegressionCoeffStdErrors = null;
	/**  Standard errors of MA coefficients. */
	private double[] movingAverageCoeffStdErrors  = null;

	/**
	 * @param autoRegressionCoefficients
	 * @param movingAverageCoefficients
	 * @param autoRegressionCoeffStdErrors
	 * @param movingAverageCoeffStdErrors
	 */
	protected ARIMASummary(double[] autoRegressionCoefficients, double[] movingAverageCoefficients,
			double[] autoRegressionCoeffStdErrors, double[] movingAverageCoeffStdErrors) {
	    // All four arrays are stored by reference. The coefficient arrays and their standard-error
	    // arrays are not checked against each other for length.
	    this.autoRegressionCoefficients = autoRegressionCoefficients;
	    this.movingAverageCoefficients = movingAverageCoefficients;
	    this.autoRegressionCoeffStdErrors = autoRegressionCoeffStdErrors;
	    this.movingAverageCoeffStdErrors = movingAverageCoeffStdErrors;
	}

	/**
	 * Get AR coefficients.
	 * @return AR coefficients.
	 */
	public double[] getAutoRegressionCoefficients() {
	    // Returns the stored array, not a copy.
	    return this.autoRegressionCoefficients;
	}

	/**
	 * Set AR coefficients.
	 * @param autoRegressionCoefficients
	 * @return ARIMASummary object.
	 */
	protected ARIMASummary setAutoRegressionCoefficients(double[] autoRegressionCoefficients) {
	    // Protected, so only the package or subclasses can replace coefficients after
	    // construction.
	    this.autoRegressionCoefficients = autoRegressionCoefficients;
	    return this;
	}

	/**
	 * Get MA coefficients
	 * @return MA coefficients
	 */
	public double[] getMovingAverageCoefficients() {
	    return this.movingAverageCoefficients;
	}

	/**
	 * Set MA coefficients
	 * @param movingAverageCoefficients
	 * @return ARIMASummary object
	 */
	protected ARIMASummary setMovingAverageCoefficients(double[] movingAverageCoefficients) {
	    this.movingAverageCoefficients = movingAverageCoefficients;
	    return this;
	}

	/**
	 * Get standard errors of AR coefficients.
	 * @return autoRegressionCoeffStdErrors.
	 */
	public double[] getAutoRegressionCoeffStdErrors() {
	    return this.autoRegressionCoeffStdErrors;
	}

	/**
	 * Set standard errors of AR coefficients.
	 * @param autoRegressionCoeffStdErrors
	 * @return  ARIMASummary object
	 */
	protected ARIMASummary setAutoRegressionCoeffStdErrors(double[] autoRegressionCoeffStdErrors) {
	    this.autoRegressionCoeffStdErrors = autoRegressionCoeffStdErrors;
	    return this;
	}

	/**
	 * Get standard errors of MA coefficients. 
	 * @return standard errors of MA coefficients.
	 */
	public double[] getMovingAverageCoeffStdErrors() {
	    return this.movingAverageCoeffStdErrors;
	}

	/**
	 * Set standard errors of MA coefficients.
	 * @param movingAverageCoeffStdErrors
	 * @return ARIMASummary object
	 */
	protected ARIMASummary setMovingAverageCoeffStdErrors(double[] movingAverageCoeffStdErrors) {
	    this.movingAverageCoeffStdErrors = movingAverageCoeffStdErrors;
	    return this;
	}

    }// End of ARIMASummary pojo
}
