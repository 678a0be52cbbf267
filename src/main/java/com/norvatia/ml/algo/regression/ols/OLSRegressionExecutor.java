/*
 * Reads each query point as a comma-separated row whose first field is the dependent value and
 * whose remaining fields are independent values, fills two parallel arrays, and passes them with
 * the cast parameters to FitRegressionModel for fitting.
 */
package com.norvatia.ml.algo.regression.ols;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.List;

public class OLSRegressionExecutor extends Executor {

    @Override
    protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String modelType)
            throws MLException {

        OLSRegressionParameters params = (OLSRegressionParameters) algorithmParameters;

        // Parsing the training samples
        List<String> querypoints = ((FormatFlexibleData) data).getList();
        int nrows = querypoints.size();
        // The first row fixes the column count for every row, e.g. "5,1,2" gives three columns and
        // two independent features.
        int ncols = querypoints.get(0).split(",").length; // dependent + independent variables

        double[] dependentVariables = new double[nrows];
        double[][] independentVariables = new double[nrows][ncols - 1];

        for (int currRow = 0; currRow < nrows; currRow++) {
            String[] currRecord = querypoints.get(currRow).split(",");
            // String.split drops trailing empty fields, so a row like "5,1," has length two and is
            // rejected here rather than parsed.
            if (currRecord.length != ncols) {
                throw new MLException(StatusCode.BAD_REQUEST, "Dimension mismatch ! Some feature values are empty or size does not match with 1st feature row.", null);
            } else {
                try {
                    dependentVariables[currRow] = Double.valueOf(currRecord[0]);
                    for (int currCol = 1; currCol < ncols;  currCol ++) {
                        independentVariables[currRow][currCol - 1] = Double.valueOf(currRecord[currCol]);
                    }
                } catch (Exception e) {
                    // Parse failures are reported as BAD_REQUEST with the zero-based row index.
                    throw new MLException(StatusCode.BAD_REQUEST, "Cannot parse the data to double at row " + currRow, e);
                }
            }
        }

        return new FitRegressionModel().fit(dependentVariables, independentVariables, params);
    }

    /**
     * No preparation is done before execution; the body is empty.
     */
    @Override
    protected void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String modelType)
            throws MLException {
    }

}
