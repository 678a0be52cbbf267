/*
 * Finds anomalies in a table whose rows are observations and whose columns are attributes, and
 * returns per-attribute standard deviations, expected values and an explanation map keyed by
 * observation index. A single column goes only through OutlierDetector, and its lower and upper
 * anomalies become "Fall" and "Rise" entries. Several columns are first trained on and scanned by
 * a MatrixSketching instance, which supplies the explanation. Each column is then run through
 * OutlierDetector only for its expected values. Sketch settings come from a default
 * MatrixSketchingParameters, while the detection flags and criterion come from the caller's
 * parameters.
 */
package com.norvatia.ml.algo.anomalydetection.ensemble;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketching;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingParameters;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector;
import com.norvatia.ml.algo.anomalydetection.rpca.OutlierDetector;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;

/**
 * Only the array overload does work; the Data-based hooks from Executor are left empty.
 */
public class AnomalyDetectionExecutor extends Executor
{
    /**
     * Execution with 2D data
     * 
     * @param data
     * @param parameters
     * @return response
     * @throws MLException 
     */
    public QueryResponse executeAlgorithm(double data[][], AnomalyDetectionParameters parameters ) throws MLException
    {
		// Rejects null input or fewer than seven rows, which also guarantees data[0] exists for
		// the attribute count below.
		if( data == null || data.length < 7 )
    	{
    		throw new MLException( StatusCode.BAD_REQUEST , "Insufficient observations !" , null );
    	}
		

		boolean 		doADFT 					= parameters.doADFT();
        boolean			forceDiff				= parameters.isForceDiff();
        boolean			isCount					= parameters.isCount();
        boolean			isPercentage			= parameters.isPercentage();
        boolean 		reportAsInteger 		= parameters.reportAsInteger();
    	boolean 		suppressNegatives 		= parameters.isSuppressNegatives();
    	JSONArray		attributeOrder			= parameters.getAttributeOrder();

		// The attribute count is read from the first row only.
		int numAttributes		= data[0].length;
		int n 					= data.length;

		// Zero-filled n-by-numAttributes matrix that receives one column of expected values per
		// attribute; a first row of length zero makes createRealMatrix throw here.
		RealMatrix expectedValues		= MatrixUtils.createRealMatrix( n , numAttributes );
		
		
		
		if( numAttributes == 1 )
		{
			//Using only RPCA to identify anomalies
			double dataArray[] = MatrixUtils.createRealMatrix( data ).getColumn( 0 );
			// The series is boxed into a List because detectOutlier takes List<Double>.
			List<Double> rpcaData = Arrays.stream(dataArray).boxed().collect( Collectors.toList() );
			
			
			OutlierDetector detector = new OutlierDetector();
			
	        // Fully qualified to tell the RPCA result apart from the QueryResult this method
	        // returns; the same argument list is reused for each column in the multivariate
	        // branch.
	        com.norvatia.ml.algo.anomalydetection.rpca.QueryResult result = detector.detectOutlier( rpcaData , doADFT , forceDiff , isCount , isPercentage,
	        		reportAsInteger , suppressNegatives , 0 , n , 10 , 7 ,
	        		0.0 , 0.2 , 0.0 , 0.0 );
	        // Both maps are keyed by observation index.
	        Map<Integer, Map<String, Double>> lowerAnomalies = result.getLowerAnomalies();
	        Map<Integer, Map<String, Double>> upperAnomalies = result.getUpperAnomalies();

	        // Shape is index, then attribute name, then "Fall" or "Rise", then values; the TreeMap
	        // keeps indices in ascending order.
	        Map<Integer, Map<String, Map<String,Map<String,Double>>>> deepExplanation		= new TreeMap<>();
	        Map<String, Map<String, Map<String,Double>>> attributeMap		= null;
			Map<String, Map<String,Double>> coreMap							= null;

			// Falls back to the name "0" when no attribute order is given.
			String attributeName    = ( attributeOrder == null || attributeOrder.isEmpty() ) ? "0" : attributeOrder.getString( 0 );
			
			

			for ( Integer eachAnomalyIndex : lowerAnomalies.keySet() )
			{
				coreMap		= new HashMap<>();
				coreMap.put( "Fall" , lowerAnomalies.get( eachAnomalyIndex ) );

				attributeMap = new HashMap<>();
				attributeMap.put( attributeName , coreMap );

				deepExplanation.put( eachAnomalyIndex , attributeMap );
			}
        	
			
			// Each put replaces the whole attribute map, so an index found in both maps keeps only
			// its "Rise" entry; for example, index 12 in lower and upper ends up with just "Rise".
			for ( Integer eachAnomalyIndex : upperAnomalies.keySet() )
			{
				coreMap		= new HashMap<>();
				coreMap.put( "Rise" , upperAnomalies.get( eachAnomalyIndex ) );

				attributeMap = new HashMap<>();
				attributeMap.put( attributeName , coreMap );

				deepExplanation.put( eachAnomalyIndex , attributeMap );
			}
			
			// setColumn needs an array of exactly n values, or commons-math throws a dimension
			// mismatch.
			expectedValues.setColumn( 0 , result.getExpectedValues() );
			
	        // The stdev vector has one element, computed by BasicStatistics over the raw series.
	        return new QueryResult()
					        		.setStdevVector( new double[]{ new BasicStatistics( rpcaData.stream().mapToDouble( Double::doubleValue ).toArray() )
					        														.getStandardDeviation() } )
					        		.setExpectedValues( expectedValues.getData() )
					        		.setDeepExplanation( deepExplanation )
									;
		}
		else //Multivariate data detection
		{
	    	// A fresh default parameters object supplies every sketch-specific setting here, not
	    	// the caller's parameters.
	    	MatrixSketchingParameters msParameters				= new MatrixSketchingParameters();
	    	MatrixSketching matrixSketch						= new MatrixSketching();

	    	//Training the sketch with the values in data points
	        matrixSketch.train( data , StreamingAnomalyDetector.MatrixSketchingType.SKETCH_UPDATE , true , msParameters.isCausalExplain() , msParameters.isCustomSplit() , msParameters.preScale() ,
	        		data[0].length , msParameters.getMinDataPointsForPCMCI() , msParameters.getLag() , msParameters.getConceptDriftTolerance() , 
	        		StreamingAnomalyDetector.Granularity.STATIC , attributeOrder );

	        // Transposed copy, so row i holds attribute i's series as read by getRow in the loop
	        // below.
	        RealMatrix matrix		= MatrixUtils.createRealMatrix( StreamingAnomalyDetector.getMatrixTranspose( data ) );
	        
	        matrixSketch.detect( 	matrix , 
			        				msParameters.isCausalExplain() , doADFT , forceDiff , isCount , isPercentage , 
			        				reportAsInteger , suppressNegatives , msParameters.updateOnQuery() , 7 , 
			        				parameters.getCriterionValue() , msParameters.getCausalThreshold() , parameters.getCriterion() , 
			        				null , StreamingAnomalyDetector.getCurrentTimeInstance( 0L , msParameters.getTimeZoneId() ) , StreamingAnomalyDetector.Granularity.STATIC , attributeOrder , 
			        				msParameters.getRpcaThreshold() , msParameters.getRpcaFilterAnomaliesBelow() , 
			        				msParameters.getRpcaFilterUpperAnomaliesBelow() , msParameters.getRpcaFilterLowerAnomaliesBelow() 
			        				);

	        List<Double> rpcaData	= null;
	        double[] stdev			= new double[numAttributes];
	        
	        for ( int eachFeature = 0 ; eachFeature < numAttributes ; eachFeature++ )
	        {
	        	rpcaData							= Arrays.stream( matrix.getRow( eachFeature ) ).boxed().collect( Collectors.toList() );
	        	// A new detector runs per attribute and only its expected values are kept;
	        	// anomalies in this branch come from the sketch alone.
	        	expectedValues.setColumn( eachFeature , 
	        								new OutlierDetector().detectOutlier( rpcaData , doADFT , forceDiff , isCount , isPercentage , 
				        							reportAsInteger , suppressNegatives , 0 , n , 10 , 7 ,
				        							0.0 , 0.2 , 0.0 , 0.0 ).getExpectedValues() 
				        							);
	        	
	        	// The same boxed series feeds the per-attribute standard deviation.
	        	stdev[eachFeature]		= new BasicStatistics( rpcaData.stream().mapToDouble( Double::doubleValue ).toArray() ).getStandardDeviation();
	        }

	        // The explanation is whatever the sketch built during detect above.
	        return new QueryResult()
					        		.setStdevVector( stdev )
					        		.setExpectedValues( expectedValues.getData() )
					        		.setDeepExplanation( matrixSketch.getDeepExplanation() )
									;
		}
    }
    
    @Override
    protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException
    {
        // Returns no response; results come only from the array overload.
        return null;
    }

    @Override
    protected void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException
    {
    }
}
