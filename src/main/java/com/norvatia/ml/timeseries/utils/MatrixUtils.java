package com.norvatia.ml.timeseries.utils;

/**
 * Matrix Utility for time-series domain.<br>
 */
public class MatrixUtils {
	
	/**
	 * Returns a column data of a given matrix.
	 * 
	 * @param matrix Input Matrix
	 * @param columnIndex Index of the column to extract
	 * @param startIndex Row from which extraction starts
	 * @return Column data from the start index onwards
	 */
	public static double[] getColumn(double[][] matrix, int columnIndex, int startIndex) {

		// Counter
		int count = 0;
		
		// Column Data
		double[] column = new double[matrix.length - startIndex];

		// Extract the data.
		for (int eachRow = startIndex; eachRow < matrix.length; eachRow++)
			column[count++] = matrix[eachRow][columnIndex];

		// The result holds matrix.length - startIndex values; a startIndex past the last row
		// throws NegativeArraySizeException.
		return column;
	}
	
	/**
	 * Returns a row data of a given matrix.
	 * 
	 * @param matrix Input Matrix
	 * @param rowIndex Index of the row to extract
	 * @param startIndex Column from which extraction starts
	 * @return Row data from the start index onwards
	 */
	public static double[] getRow(double[][] matrix, int rowIndex, int startIndex) {

		// Counter
		int count = 0;

		// Row Data
		double[] row = new double[matrix[0].length - startIndex];

		// Extract the data.
		for (int eachColumn = startIndex; eachColumn < matrix[0].length; eachColumn++)
			row[count++] = matrix[rowIndex][eachColumn];

		// Width comes from the first row, so every row read must be at least that long.
		return row;
	}
	
	/**
	 * Transpose of a given matrix.<br>
	 * 
	 * @param matrix Input Matrix
	 * @return Transposed Matrix R x C => C x R 
	 */
	public static double[][] transpose(double[][] matrix) {
		
		// Variables.
		int nRows = matrix.length;
		// An empty outer array throws here, and every row must have at least as many entries as
		// the first. Example: 2 x 3 gives 3 x 2.
		int nColumns = matrix[0].length;
		double[][] transposedMatrix = new double[nColumns][nRows];
		
		// Transposing.
		for(int eachRow=0;eachRow<nRows;eachRow++)
			for(int eachColumn=0;eachColumn<nColumns;eachColumn++)
				transposedMatrix[eachColumn][eachRow] = matrix[eachRow][eachColumn];

		return transposedMatrix;
	}
	
	/**
	 * Transpose of a given string matrix.<br>
	 * 
	 * @param matrix Input Matrix
	 * @return Transposed Matrix R x C => C x R 
	 */
	public static String[][] transpose(String[][] matrix) {
		
		// Variables.
		int nRows = matrix.length;
		int nColumns = matrix[0].length;
		// Only references are moved; the strings themselves are shared with the input.
		String[][] transposedMatrix = new String[nColumns][nRows];
		
		// Transposing.
		for(int eachRow=0;eachRow<nRows;eachRow++)
			for(int eachColumn=0;eachColumn<nColumns;eachColumn++)
				transposedMatrix[eachColumn][eachRow] = matrix[eachRow][eachColumn];

		return transposedMatrix;
	}
}
