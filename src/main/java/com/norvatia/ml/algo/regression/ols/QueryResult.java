package com.norvatia.ml.algo.regression.ols;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters.RegressionModel;
import com.norvatia.ml.wrapper.api.query.QueryResponse;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of an OLS query. Most setters are protected, so only this package or subclasses fill it,
 * but anyone can set coefficients, residuals and predictions. Arrays and maps are kept by
 * reference, not copied, so later changes by the caller show through the getters.
 */
public class QueryResult implements QueryResponse
{
	private boolean	isNoIntercept				  = false;
	private boolean	isAlternativeModel			  = false;
	private int		sampleSize					  = 0;
	private int		degreesOfFreedomForError  = 0;
	private int		correctedDegreesOfFreedom	 = 0;
	private int		correctedDegreesOfFreedomTotal = 0;
	private int		degree						 = 0;
	private int[]	removals					  = null;
	private double	correctedRMSE				 = 0.0;
	private double	residualStdError			  = 0.0;
	private double	rSquared					  = 0.0;
	private double	adjustedRSquared			  = 0.0;
	private double	correctedAdjustedRSquared	 = 0.0;
	private double	fStatistic					  = 0.0;
	private double	pValue						 = 0.0;
	private double	accuracy					  = 0.0;
	/**
	 * These start at positive infinity rather than zero, so an unset result never reports zero
	 * error. toJSON cannot serialize them until finite values are set.
	 */
	private double	residualStdev				  = Double.POSITIVE_INFINITY;
	private double	ySEAboutEstimates			  = Double.POSITIVE_INFINITY;
	private double[] coefficients				  = null;
	private double[] predictions				  = null;
	private double[] coefficientStdErrors			= null;
	private double[] tValues					  = null;
	private double[] pValues					  = null;
	private double[] xMeans						  = null;
	private double[] xSSAboutMean				  = null;
	private double[] residuals					  = null;
	/**
	 * transformedIndependentVariables, tMultipliers and cIAroundCoefficients are not written by
	 * toJSON. They can be read only through their getters.
	 */
	private double[][] transformedIndependentVariables = null;
	private HashMap<Double, Double>	  tMultipliers			 = null;
	private HashMap<Double, double[]>	cIAroundCoefficients	  = null;
	/**
	 * This stays null until it is set. toJSON calls name() on it and throws NullPointerException
	 * if it was never set.
	 */
	private RegressionModel regressionModel				  = null;
	
	/**
	 * @param isNoIntercept the isNoIntercept to set
	 */
	protected QueryResult setNoIntercept(boolean isNoIntercept)
	{
		this.isNoIntercept = isNoIntercept;
		return this;
	}

	/**
	 * @return the isNoIntercept
	 */
	public boolean isNoIntercept()
	{
		return isNoIntercept;
	}

	/**
	 * @param isAlternativeModel the isAlternativeModel to set
	 */
	protected QueryResult setAlternativeModel(boolean isAlternativeModel)
	{
		this.isAlternativeModel = isAlternativeModel;
		return this;
	}

	/**
	 * @return the isAlternativeModel
	 */
	protected boolean isAlternativeModel()
	{
		return isAlternativeModel;
	}

	/**
	 * @param sampleSize the sampleSize to set
	 */
	protected QueryResult setSampleSize(int sampleSize)
	{
		this.sampleSize = sampleSize;
		return this;
	}

	/**
	 * @return the sampleSize
	 */
	public int getSampleSize()
	{
		return sampleSize;
	}

	/**
	 * @param degreesOfFreedomForError the degreesOfFreedomForError to set
	 */
	protected QueryResult setDegreesOfFreedomForError(int degreesOfFreedomForError)
	{
		this.degreesOfFreedomForError = degreesOfFreedomForError;
		return this;
	}

	/**
	 * @return the degreesOfFreedomForError
	 */
	public int getDegreesOfFreedomForError()
	{
		return degreesOfFreedomForError;
	}

	/**
	 * @param correctedDegreesOfFreedom the correctedDegreesOfFreedom to set
	 */
	protected QueryResult setCorrectedDegreesOfFreedom(int correctedDegreesOfFreedom)
	{
		this.correctedDegreesOfFreedom = correctedDegreesOfFreedom;
		return this;
	}

	/**
	 * @return the correctedDegreesOfFreedom
	 */
	public int getCorrectedDegreesOfFreedom()
	{
		return correctedDegreesOfFreedom;
	}

	/**
	 * @param correctedDegreesOfFreedomTotal the correctedDegreesOfFreedomTotal to set
	 */
	protected QueryResult setCorrectedDegreesOfFreedomTotal(int correctedDegreesOfFreedomTotal)
	{
		this.correctedDegreesOfFreedomTotal = correctedDegreesOfFreedomTotal;
		return this;
	}

	/**
	 * @return the correctedDegreesOfFreedomTotal
	 */
	public int getCorrectedDegreesOfFreedomTotal()
	{
		return correctedDegreesOfFreedomTotal;
	}
	
	protected QueryResult setDegree(int degree)
	{
		this.degree = degree;
		return this;
	}

	/**
	 * @return the degree
	 */
	public int getDegree()
	{
		return degree;
	}

	/**
	 * @param removals the removals to set
	 */
	protected QueryResult setRemovals(int[] removals)
	{
		this.removals = removals;
		return this;
	}

	/**
	 * @return the removals
	 */
	public int[] getRemovals()
	{
		return removals;
	}

	/**
	 * @param correctedRMSE the correctedRMSE to set
	 */
	protected QueryResult setCorrectedRMSE(double correctedRMSE)
	{
		this.correctedRMSE = correctedRMSE;
		return this;
	}

	/**
	 * @return the correctedRMSE
	 */
	public double getCorrectedRMSE()
	{
		return correctedRMSE;
	}

	/**
	 * @param residualStdError the residualStdError to set
	 */
	protected QueryResult setResidualStdError(double residualStdError)
	{
		this.residualStdError = residualStdError;
		return this;
	}

	/**
	 * @return the residualStdError
	 */
	public double getResidualStdError()
	{
		return residualStdError;
	}
	
	/**
	 * @param rSquared the rSquared to set
	 */
	protected QueryResult setRSquared(double rSquared)
	{
		this.rSquared = rSquared;
		return this;
	}

	/**
	 * @return the rSquared
	 */
	public double getRSquared()
	{
		return rSquared;
	}
	
	/**
	 * @param adjustedRSquared the adjustedRSquared to set
	 */
	protected QueryResult setAdjustedRSquared(double adjustedRSquared)
	{
		this.adjustedRSquared = adjustedRSquared;
		return this;
	}

	/**
	 * @return the adjustedRSquared
	 */
	public double getAdjustedRSquared()
	{
		return adjustedRSquared;
	}
	
	/**
	 * @param correctedAdjustedRSquared the correctedAdjustedRSquared to set
	 */
	protected QueryResult setCorrectedAdjustedRSquared(double correctedAdjustedRSquared)
	{
		this.correctedAdjustedRSquared = correctedAdjustedRSquared;
		return this;
	}

	/**
	 * @return the correctedAdjustedRSquared
	 */
	public double getCorrectedAdjustedRSquared()
	{
		return correctedAdjustedRSquared;
	}
	
	/**
	 * @param fStatistic the fStatistic to set
	 */
	protected QueryResult setFStatistic(double fStatistic)
	{
		this.fStatistic = fStatistic;
		return this;
	}

	/**
	 * @return the fStatistic
	 */
	public double getFStatistic()
	{
		return fStatistic;
	}

	/**
	 * @param pValue the pValue to set
	 */
	protected QueryResult setPValue(double pValue)
	{
		this.pValue = pValue;
		return this;
	}

	/**
	 * @return the pValue
	 */
	public double getPValue()
	{
		return pValue;
	}

	/**
	 * @param accuracy the accuracy to set
	 */
	protected QueryResult setAccuracy(double accuracy)
	{
		this.accuracy = accuracy;
		return this;
	}

	/**
	 * @return the accuracy
	 */
	public double getAccuracy()
	{
		// A NaN accuracy is reported as 99.9999
		return Double.isNaN(accuracy) ? 99.9999 : accuracy;
	}

	/**
	 * @param residualStdev the residualStdev to set
	 */
	protected QueryResult setResidualStdev(double residualStdev)
	{
		this.residualStdev = residualStdev;
		return this;
	}

	/**
	 * @return the residualStdev
	 */
	public double getResidualStdev()
	{
		return residualStdev;
	}

	/**
	 * @param ySEAboutEstimates the ySEAboutEstimates to set
	 */
	protected QueryResult setYSEAboutEstimates(double ySEAboutEstimates)
	{
		this.ySEAboutEstimates = ySEAboutEstimates;
		return this;
	}

	/**
	 * @return the ySEAboutEstimates
	 */
	public double getYSEAboutEstimates()
	{
		return ySEAboutEstimates;
	}
	
	/**
	 * Mean Square Error, a commonly used (and simplistic) measure of goodness of fit.
	 * @return this.ySEaboutEstimates / this.sampleSize
	 */
	public double getMSE()
	{
		// This is double division. With ySEAboutEstimates 50 and sampleSize 10 the result is 5.0.
		// With the default sampleSize of 0 the result is infinity, or NaN when ySEAboutEstimates
		// is also 0.
		return ySEAboutEstimates / sampleSize;
	}

	/**
	 * Root Mean Square Error, another commonly used (and simplistic) measure of goodness of fit.
	 * @return Math.sqrt(this.ySEaboutEstimates / this.sampleSize)
	 */
	public double getRMSE()
	{
		// The same example gives sqrt(5.0), about 2.236. The zero sampleSize cases carry over
		// unchanged through the square root.
		return Math.sqrt( ySEAboutEstimates / sampleSize );
	}

	/**
	 * @param coefficients the coefficients to set
	 */
	public QueryResult setCoefficients(double[] coefficients)
	{
		this.coefficients = coefficients;
		return this;
	}

	/**
	 * @return the coefficients
	 */
	public double[] getCoefficients()
	{
		return coefficients;
	}

    /**
     * @return the residuals
     */
    public double[] getResiduals()
    {
        return residuals;
    }

    /**
     * @param residuals the residuals to set
     */
    public QueryResult setResiduals(double[] residuals)
    {
        this.residuals = residuals;
        return this;
    }

	/**
	 * @param predictions the predictions to set
	 */
	public QueryResult setPredictions(double[] predictions)
	{
		this.predictions = predictions;
		return this;
	}

	/**
	 * @return the predictions
	 */
	public double[] getPredictions()
	{
		return predictions;
	}
	
	/**
	 * @param coefficientStdErrors the coefficientStdErrors to set
	 */
	protected QueryResult setCoefficientStdErrors(double[] coefficientStdErrors)
	{
		this.coefficientStdErrors = coefficientStdErrors;
		return this;
	}

	/**
	 * @return the coefficientStdErrors
	 */
	public double[] getCoefficientStdErrors()
	{
		return coefficientStdErrors;
	}
	
	/**
	 * @param tValues the tValues to set
	 */
	protected QueryResult setTValues(double[] tValues)
	{
		this.tValues = tValues;
		return this;
	}

	/**
	 * @return the tValues
	 */
	public double[] getTValues()
	{
		return tValues;
	}
	
	/**
	 * @param pValues the pValues to set
	 */
	protected QueryResult setPValues(double[] pValues)
	{
		this.pValues = pValues;
		return this;
	}

	/**
	 * @return the pValues
	 */
	public double[] getPValues()
	{
		return pValues;
	}
	
	/**
	 * @param xMeans the xMeans to set
	 */
	protected QueryResult setXMeans(double[] xMeans)
	{
		this.xMeans = xMeans;
		return this;
	}
	
	/**
	 * @return the xMeans
	 */
	public double[] getXMeans()
	{
		return xMeans;
	}
	
	/**
	 * @param xSSAboutMean the xSSAboutMean to set
	 */
	protected QueryResult setXSSAboutMean(double[] xSSAboutMean)
	{
		this.xSSAboutMean = xSSAboutMean;
		return this;
	}
	
	/**
	 * @return the xSSAboutMean
	 */
	public double[] getXSSAboutMean()
	{
		return xSSAboutMean;
	}

	/**
	 * @param transformedIndependentVariables the transformedIndependentVariables to set
	 */
	protected QueryResult setTransformedIndependentVariables(double[][] transformedIndependentVariables)
	{
		this.transformedIndependentVariables = transformedIndependentVariables;
		return this;
	}
	
	/**
	 * @return the transformedIndependentVariables
	 */
	public double[][] getTransformedIndependentVariables()
	{
		return transformedIndependentVariables;
	}
	
	/**
	 * @param tMultipliers the tMultipliers to set
	 */
	protected QueryResult setTMultipliers(HashMap<Double, Double> tMultipliers)
	{
		this.tMultipliers = tMultipliers;
		return this;
	}

	/**
	 * @return the tMultipliers
	 */
	public HashMap<Double, Double> getTMultipliers()
	{
		return tMultipliers;
	}

	/**
	 * @param cIAroundCoefficients the cIAroundCoefficients to set
	 */
	protected QueryResult setCIAroundCoefficients(HashMap<Double, double[]> cIAroundCoefficients)
	{
		this.cIAroundCoefficients = cIAroundCoefficients;
		return this;
	}

	/**
	 * @return the cIAroundCoefficients
	 */
	public HashMap<Double, double[]> getCIAroundCoefficients()
	{
		return cIAroundCoefficients;
	}
	
	/**
	 * @param regressionModel the regressionModel to set
	 */
	protected QueryResult setRegressionModel(RegressionModel regressionModel)
	{
		this.regressionModel = regressionModel;
		return this;
	}

	/**
	 * @return the regressionModel
	 */
	public RegressionModel getRegressionModel()
	{
		return regressionModel;
	}

	@Override
	public JSONArray toJSON() throws JSONException
	{
		// The single result object is wrapped in a one-element array, because QueryResponse's
		// toJSON returns a JSONArray.
		JSONArray result = new JSONArray();
		JSONObject json = new JSONObject();
		// org.json rejects NaN and infinite doubles with JSONException. That is why accuracy is
		// read through getAccuracy, which maps NaN to a number. Every other double, including
		// residualStdev and ySEAboutEstimates with their infinite defaults, must be finite by now.
		// A null array is put as null, which org.json treats as removing the key, so arrays that
		// were never set are left out of the output.
		json
			.put( "accuracy", getAccuracy())
			.put( "rsquared", getRSquared())
			.put( "coefficients", getCoefficients() )
			.put( "bestFitRegressionModel", getRegressionModel().name() )
			.put( "noIntercept", isNoIntercept() )
			.put( "alternativeModel", isAlternativeModel())
			.put( "sampleSize", getSampleSize())
			.put( "degreesOfFreedomForError", getDegreesOfFreedomForError())
			.put( "correctedDegreesOfFreedom", getCorrectedDegreesOfFreedom() )
			.put( "correctedDegreesOfFreedomTotal", getCorrectedDegreesOfFreedomTotal() )
			.put( "removals", getRemovals())
			.put( "correctedRMSE", getCorrectedRMSE() )
			.put( "residualStdError", getResidualStdError())
			.put( "adjustedRSquared", getAdjustedRSquared())
			.put( "correctedAdjustedRSquared", getCorrectedAdjustedRSquared() )
			.put( "fStatistic", getFStatistic())
			.put( "pValue", getPValue())
			.put( "residualStdev", getResidualStdev())
			.put( "ySEAboutEstimates", getYSEAboutEstimates())
			.put( "predictions", getPredictions())
			.put( "coefficientStdErrors", getCoefficientStdErrors() )
			.put( "tValues", getTValues())
			.put( "pValues", getPValues() )
			.put( "xMeans", getXMeans())
			.put( "xSSAboutMean", getXSSAboutMean())
			.put( "residuals", getResiduals())
			;
		// regressionModel is known to be non-null here, since name() already succeeded. The degree
		// is written only for polynomial fits, and the degree field is omitted for every other
		// model.
		if(regressionModel.equals( RegressionModel.POLYNOMIAL))
			json.put( "degree", getDegree() );
		
		result.put( json );
		return result;
	}
}
