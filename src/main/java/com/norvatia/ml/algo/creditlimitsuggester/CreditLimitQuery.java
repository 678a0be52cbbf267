/*
 * Answers a credit limit query by looking up each requested user id in the CSV written by
 * training, and returns one JSON object per id. queryModel builds a table from the query list, and
 * query reads the model CSV and finds its needed columns through DataProcessor.
 * fetchLimitFromModel then appends limit, reason and change to each row, and listToJSONArray zips
 * each row into an object under output names. Row 0 of every table passed between these methods is
 * a header, and rows keep the request order.
 */
package com.norvatia.ml.algo.creditlimitsuggester;

import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.SimpleTextData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditLimitQuery extends Query {
	protected QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters,
			Storage storage) throws MLException {

		List<String[]> queryData = makeQueryData(queryParameters);

		// The model file is found by the fixed name creditlimit.csv under the model subdirectory
		// of the query's model folder; the trainer writes under the same name.
		String modelPath = MLFiles.getModelFolderPath(queryParameters.getModelKey().getModelId()) + File.separator
				+ FileUtils.Filename.MODEL_DIR.getName() + "/creditlimit.csv";

		List<String[]> outputFile = this.query(modelPath, queryData);

		JSONArray limitOfUsers = listToJSONArray(outputFile);

		return new CreditQueryResult(limitOfUsers);
	}

	private List<String[]> makeQueryData(QueryParameters queryParameters) throws MLException {
		SimpleTextData queryData = (SimpleTextData) queryParameters.getData();
		List<String> data = queryData.getQueryList();
		List<String[]> dataToQuery = new ArrayList<>();
		String[] headers = {"User Id"};
		for (String details : data) 
		{
			// Splitting on commas with surrounding whitespace makes "42 , 7" two fields, which
			// rejects the whole query; "42," stays one field, because split drops trailing empty
			// strings.
			String[] splitArray = details.split("\\s*,\\s*");
			// Each query entry must contain only a user id
			if (splitArray.length == 1) 
			{
				dataToQuery.add(splitArray);
				continue;
			}
			throw new MLException(StatusCode.BAD_REQUEST, "Extra keys in querylist" , null);
		}
		// The header is inserted at index 0 after the loop, so query reads it as row 0 when it
		// finds the User Id column in the model file.
		dataToQuery.add(0, headers);
		return dataToQuery;
	}

	private JSONArray listToJSONArray(List<String[]> list) {
		String[] headers = {"UserId", "suggestedCreditLimit", "reasonForOfferedLimit" , "creditChange"};
		
		// Row 0 is overwritten with the output names, so values are keyed by position (id, limit,
		// reason, change), and each data row needs at least four entries.
		list.set(0, headers);
		JSONArray jsonArray = new JSONArray();
		headers = list.get(0);
		for (int number = 1; number < list.size(); number++) 
		{
			String[] values = list.get(number);
			JSONObject jsonObject = new JSONObject();
			for (int len = 0; len < headers.length; len++) 
			{
				jsonObject.put(headers[len], values[len]);
			}
			jsonArray.put(jsonObject);
		}
		return jsonArray;
	}

	public List<String[]> query(String outputFilePath, List<String[]> queryData) throws MLException {
		DataProcessor preProcess = new DataProcessor();
		List<String[]> modelArray = preProcess.readCsv(outputFilePath);
		
		// Columns are located by name in the model header, so the column order of the CSV may
		// vary; the indices come back in the order the names were requested.
		int[] indices = preProcess.convertToIntArray(preProcess.getIndexofTheElementsInArrayOfString(modelArray,
				new String[] { "suggestedCreditLimit", "reasonForOfferedLimit" , "creditChange"}));
		
		int indexOfCreditLimit = indices[0];
		int indexOfReason = indices[1];
		int indexOfCreditChange = indices[2];

		int[] indicesOfHeaders = preProcess.convertToIntArray(
				preProcess.getIndexofTheElementsInArrayOfString(modelArray, queryData.get(0)));

		String[] updatedColumns = preProcess.addNewColumnLabel(queryData, "creditChange");

		List<String[]> outputOfQuery = new ArrayList<>();
		List<String[]> modelData = modelArray.subList(1, modelArray.size());

		int userId = indicesOfHeaders[0];

		outputOfQuery.add(0, updatedColumns);

		outputOfQuery = fetchLimitFromModel(outputOfQuery, modelData, indexOfCreditLimit, userId, indexOfReason,
				indexOfCreditChange, queryData);
		
		return outputOfQuery;
	}

	private List<String[]> fetchLimitFromModel(List<String[]> outputOfQuery, List<String[]> modelData,
			int indexOfCreditLimit, int userId, int indexOfReason, int indexOfCreditChange, List<String[]> queryData)
			throws MLException {

		// Each query id scans the model rows in order, and the first row that matches wins. An id
		// with no match gets fixed placeholder text instead of an error, and results are placed at
		// positions 1, 2, … after the header.
		List<String[]> queryDataWithoutHeader = queryData.subList(1, queryData.size());
		int count = 1;
		for (String[] query : queryDataWithoutHeader) {
			String userIdInQuery = query[0];
			String[] updatedlist = new String[query.length + 3];
			System.arraycopy(query, 0, updatedlist, 0, query.length);
			boolean isUserPresent = false;
			for (String[] trainedUserData : modelData) {
				isUserPresent = userIdInQuery.equals(trainedUserData[userId]);
				if (isUserPresent) {
					updatedlist[query.length] = trainedUserData[indexOfCreditLimit];
					updatedlist[query.length + 1] = trainedUserData[indexOfReason];
					updatedlist[query.length + 2] = trainedUserData[indexOfCreditChange];
					break;
				}
			}
			if (!isUserPresent) {
				updatedlist[query.length] = "Model not trained for this user";
				updatedlist[query.length + 1] = "user not availabe";
				updatedlist[query.length + 2] = "N/A";
			}
			outputOfQuery.add(count, updatedlist);
			count++;
		}
		return outputOfQuery;
	}
}
