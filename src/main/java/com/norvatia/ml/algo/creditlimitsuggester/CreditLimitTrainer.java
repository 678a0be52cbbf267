/*
 * Trains the credit limit model from an uploaded zip of CSV files. The archive is unzipped, and
 * InvoiceDetails.csv and CommissionHistory.csv are kept if their headers hold the required
 * columns. DataProcessor preprocesses them with the maximum limit, and one of its outputs is
 * clustered by k-means++. postProcess merges the clusters back into rows, which are written
 * comma-joined as creditlimit.csv in the model folder.
 */
package com.norvatia.ml.algo.creditlimitsuggester;

import com.norvatia.ml.algo.clustering.kmeansplusplus.KMeansPPAlgorithm;
import com.norvatia.ml.algo.clustering.kmeansplusplus.KMeansPPParameters;
import com.norvatia.ml.algo.clustering.kmeansplusplus.QueryResult;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.api.data.SimpleTextData;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CreditLimitTrainer extends Trainer {
	static final Logger LOG = Logger.getLogger(CreditLimitTrainer.class.getName());

	protected JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters)
			throws MLException {

		try 
		{
			SimpleTextData data = (SimpleTextData) trainerParameters.getData();
	
			// The cast requires CreditLimitParameters. Any other type raises ClassCastException,
			// which the generic catch below turns into an internal server error.
			CreditLimitParameters nnParams = (CreditLimitParameters) algorithmParameters;
	
			int higestLimit = nnParams.getMaxLimit();
			
			DataProcessor process = new DataProcessor();
	
			List<List<String[]>> processedData = processData(data, process, higestLimit);
	
			// Index 1 holds the data used for clustering, index 0 the given input
			QueryResult scaleBased = train(processedData.get(1));
	
			List<String[]> outPutArray = process.postProcess(processedData.get(0),
					scaleBased);

			String modelID = trainerParameters.getModelKey().getModelId();
			
			List<String> modelOutputData = new ArrayList<>();
			
			for (String[] array : outPutArray) 
			{
				// Each output row becomes one comma-joined line, the format that the query side
				// reads back with readCsv.
				String conCatedString = String.join(",", array);
				modelOutputData.add(conCatedString);
			}

			FileUtils.writeListAsFile(modelOutputData,
					MLFiles.getModelModelFolderPath(modelID) + "/creditlimit.csv");

			JSONObject result = new JSONObject();
			result.put("Status", "Training Completed"); 
			return result;
		} 
		catch (MLException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, e.getMessage(), e);
		}
	}
	
	private Map<String, List<String[]>> getFilepathInOrder(List<String> folderPaths,DataProcessor readCsv) throws MLException {

		Map<String, List<String[]>> inputArrayLists = new HashMap<>();
		Map<String, String[]> preRequestOfInputFiles = getColumNamesForFiles();
		for (String folderPath : folderPaths) 
		{
			Path path = Paths.get(folderPath);
			String fileName = path.getFileName().toString();
			// Files are matched by file name alone, regardless of folder. Names not in the
			// required map are skipped, and a second file with the same name replaces the first in
			// the map.
			Boolean isMatch = preRequestOfInputFiles.containsKey(fileName);
			if (isMatch) 
			{
				List<String[]> dataOfFile = readCsv.readCsv(folderPath);
				String[] preRequestColumnNames = preRequestOfInputFiles.get(fileName);
				String[] headersOfInput = dataOfFile.get(0);
				// Headers are trimmed in place and stored back into row 0, so later lookups by
				// column name match even when the file has stray spaces around names.
				headersOfInput = trimSpacesInColumns(headersOfInput);
				dataOfFile.set(0, headersOfInput);
				List<String> columnsInInputFile = Arrays.asList(headersOfInput);
				Boolean isAllColumnPresent = checkPresenceOfColumns(preRequestColumnNames, columnsInInputFile);
				if (isAllColumnPresent) 
				{
					inputArrayLists.put(fileName, dataOfFile);
				}
			}
		}
		return inputArrayLists;
	}

	private String[] trimSpacesInColumns(String[] inputNames) {
		for (int index = 0; index < inputNames.length; index++) 
		{
			inputNames[index] = inputNames[index].trim();
		}
		return inputNames;
	}

	/**
	 * Throws BAD_REQUEST at the first required column that is missing, so this method only ever
	 * returns true. Matching is exact and case-sensitive, on already trimmed names.
	 */
	private Boolean checkPresenceOfColumns(String[] preRequestColumnNames, List<String> columnsInInputFile) throws MLException {
		Boolean isAllColumnPresent = true;
		for (String column : preRequestColumnNames) 
		{
			isAllColumnPresent = columnsInInputFile.contains(column);
			if (!isAllColumnPresent) 
			{
				throw new MLException(StatusCode.BAD_REQUEST, "Column names is mismatched or column is missing in the inputfile", null);
			}
		}
		return isAllColumnPresent;
	}

	private List<String> unZipData(SimpleTextData data) throws MLException {
		List<String> filesPath = new ArrayList<>();
		// Extraction targets the archive's own parent folder; a bare file name with no parent
		// yields null here.
		String folderPath = getParentpath(data.getInputFilePath());
		FileUtils.createDir(folderPath);
		FileUtils.unzipFolder(data.getInputFilePath(), folderPath);
		try 
		{
			filesPath = FileUtils.getFileList(folderPath);
			return filesPath;
		}
		catch (IOException e) 
		{
			throw new MLException(StatusCode.BAD_REQUEST,"Error while unziping the file", e);
		}
	}

	private String getParentpath(String filePath) {
		Path path = Paths.get(filePath);
		Path folderPath = path.getParent();
		return (folderPath != null) ? folderPath.toString() : null;
	}
	
	private List<List<String[]>> processData(SimpleTextData data, DataProcessor readCsv , int limit) throws MLException {
		Map<String, List<String[]>> inputFilePath = getFilepathInOrder(unZipData(data), readCsv);
		// If a required file was absent or rejected, get returns null, and that null is passed on
		// to initializeParameters.
		List<String[]> invoiceFile = inputFilePath.get("InvoiceDetails.csv");
		List<String[]> commissionHistoryFile = inputFilePath.get("CommissionHistory.csv");
		readCsv.initializeParameters(invoiceFile, commissionHistoryFile, limit);
		List<List<String[]>> processedDataList = readCsv.preProcess();
		if(processedDataList.isEmpty()) {
			throw new MLException(StatusCode.BAD_REQUEST , "Input list is empty", null);
		}
		return processedDataList;
	}
	
	private QueryResult train(List<String[]> preProcessedDataWithoutHeader) throws MLException {
		List<String> modelInputData = new ArrayList<>();
		// Rows are joined into comma-separated lines because FormatFlexibleData is built from a
		// list of text lines.
		for(String[] array:preProcessedDataWithoutHeader) {
			String conCatedString = String.join(",", array);
			modelInputData.add(conCatedString);
		}
		// Normalization is off, k is searched up to 100 with setChIndexBasedOptimalK enabled, and
		// performance metrics are computed.
		final KMeansPPParameters parameters = new KMeansPPParameters()
				.setChIndexBasedOptimalK(true)
				.setCalculatePerformanceMetrics(true)
				.setNormalize(false)
				.setkMax(100);
		FormatFlexibleData data = new FormatFlexibleData(modelInputData);
		return KMeansPPAlgorithm.getScaleBasedCluster(data, parameters);
	}
	
	/**
	 * Lists the required header names for each input file. Extra columns are allowed, but each
	 * listed name must appear exactly.
	 */
	private Map<String, String[]> getColumNamesForFiles() {
		Map<String, String[]> columnNames = new HashMap<>();
		columnNames.put("InvoiceDetails.csv",
				new String[] { "Invoice Number", "Paid Amount", "Invoice Amount", "User Id", "Due Date" });
		
		columnNames.put("CommissionHistory.csv",
				new String[] { "User Id", "Available Credit", "Total Credit" });
		
		return columnNames;
	}
}
