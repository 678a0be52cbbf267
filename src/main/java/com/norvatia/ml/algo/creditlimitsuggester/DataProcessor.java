/*
 * Turns raw invoice and commission rows into per-user credit features for clustering, then turns
 * the clustering result back into a suggested credit limit, a reason text and a signed change for
 * each user. Tables are lists of String arrays whose first row is the header, and most columns are
 * found by header name through getIndexofTheElementsInArrayOfString. initializeParameters must run
 * first, because preProcess reads the two stored tables and postProcess reads the stored limit
 * cap. preProcess returns the full feature table with its header, plus a header-less three-column
 * numeric table. postProcess takes the first of these and the clustering QueryResult. Several
 * helpers rewrite rows of the list they receive in place through set, so shared lists and subList
 * views change under their callers.
 */
package com.norvatia.ml.algo.creditlimitsuggester;

import com.norvatia.ml.algo.clustering.kmeansplusplus.Cluster;
import com.norvatia.ml.algo.clustering.kmeansplusplus.QueryResult;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DataProcessor {
    static final Logger LOG = Logger.getLogger(DataProcessor.class.getName());
    /**
     * Raw invoice table with the header first; it needs the columns User Id, Invoice Number,
     * Invoice Amount, Paid Amount and Due Date in yyyy-MM-dd form.
     */
    private List<String[]> invoiceFile;
    /**
     * Commission table with the header first; it is joined to the per-user invoice averages on its
     * User Id column and must supply Total Credit.
     */
    private List<String[]> commissionHistoryFile;
    /**
     * Upper cap for suggested limits; zero means the default of 100000 in both findLimit and
     * setLimit.
     */
    private int higestLimit;

    /**
     * Stores references to the given tables, not copies; call this before preProcess or
     * postProcess.
     */
    public void initializeParameters(List<String[]> invoiceFile, List<String[]> commissionHistoryFile, int higestLimit) {
        this.invoiceFile = invoiceFile;
        this.commissionHistoryFile = commissionHistoryFile;
        this.higestLimit = higestLimit;
    }

    /**
     * Builds one joined row per user: invoices are summed per user and invoice number, then
     * averaged per user, then joined to the commission row with the same User Id. The joined
     * header is the grouped-user header followed by the whole commission header, so User Id
     * appears twice.
     */
    private List<String[]> dataPreprocess() throws MLException {

        List<String[]> commisionCsv = commissionHistoryFile;
        List<String[]> invoiceDetails = invoiceFile;

        List<String[]> groupedInvoiceDetails = groupInvoice(invoiceDetails);
        List<String[]> groupedUsersDetails = groupUsers(groupedInvoiceDetails);

        String[] keyColumnToMergeWithCommisionData = generateKeyColumn("User Id");
        String[] indicesOfCommonColumnForUserData = getIndexofTheElementsInArrayOfString(groupedUsersDetails, keyColumnToMergeWithCommisionData);
        String[] indicesOfCommonColumnForCommisionData = getIndexofTheElementsInArrayOfString(commisionCsv, keyColumnToMergeWithCommisionData);

        // Both header rows hold User Id at their key positions, so the two headers join to each
        // other first and the result keeps a header row.
        return mergeDataList(groupedUsersDetails, commisionCsv, convertToIntArray(indicesOfCommonColumnForUserData), convertToIntArray(indicesOfCommonColumnForCommisionData));
    }

    /**
     * Index 0 of the result is the feature table with its header, with the first User Id column
     * removed and pending_amount and credit_balance added. Index 1 is the model input, holding
     * only Paid Amount, pending_amount and credit_balance in that order, without a header.
     */
    public List<List<String[]>> preProcess() throws MLException {
        List<String[]> userWithAvailableLimit = dataPreprocess();
        List<String[]> newFeaturesData = extractNewFeatures(userWithAvailableLimit);

        // The index lookup returns only the first matching column, so only the grouped-user User
        // Id is dropped and the commission copy stays.
        int[] indicesOfColumnsToDrop = convertToIntArray(getIndexofTheElementsInArrayOfString(newFeaturesData, new String[]{"User Id"}));
        List<String[]> preProcessedData = dropColumns(newFeaturesData, indicesOfColumnsToDrop);
        List<List<String[]>> finalData = new ArrayList<>();
        finalData.add(preProcessedData);

        // useColumns overwrites rows in place, so working on copies keeps the table already stored
        // at index 0 intact.
        List<String[]> processedData = copyArray(preProcessedData);

        // This order fixes centroid positions 0, 1 and 2, which findLimit reads as paid, pending
        // and balance.
        int[] indicesOfColumnsToUseformodel = convertToIntArray(getIndexofTheElementsInArrayOfString(processedData, new String[]{"Paid Amount", "pending_amount", "credit_balance"}));
        List<String[]> preProcessedDataForModel = useColumns(processedData, indicesOfColumnsToUseformodel);

        // Skipping the header leaves only numbers for the model; the view shares its rows with
        // processedData.
        finalData.add(preProcessedDataForModel.subList(1, preProcessedDataForModel.size()));


        return finalData;
    }

    /**
     * Reads CSV data from a file.
     *
     * @param filePath The path to the CSV file.
     * @return A list of string arrays representing the records read from the CSV file.
     * @throws com.norvatia.ml.wrapper.exception.MLException If an error occurs while reading the CSV file.
     */
    public List<String[]> readCsv(String filePath) throws MLException {
        List<String[]> recordsOfCsv = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            String line;


            while ((line = br.readLine()) != null) {
                // The pattern splits on a comma only when an even number of quotes follows it, so
                // commas inside quoted fields stay in the field. Each physical line is one record,
                // and String.split drops trailing empty fields, so such rows can be shorter than
                // the header.
                String[] values = stripExtraQuotesInColumns(line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"));
                recordsOfCsv.add(values);

            }
        } catch (IOException e) {
            // A missing or unreadable file surfaces as BAD_REQUEST carrying the I/O message.
            throw new MLException(StatusCode.BAD_REQUEST, e.getMessage(), e);
        }
        return recordsOfCsv;

    }

    /**
     * Removes extra quotes from each column in the provided columns.
     *
     * @param columns The columns from which extra quotes will be removed.
     * @return An array of strings with extra quotes removed from each column.
     */
    public String[] stripExtraQuotesInColumns(String... columns) {
        // Removes at most one quote at the start and one at the end; quotes inside a field, such
        // as doubled ones, are left as they are.
        return Arrays.stream(columns)
                .map(column -> column.replaceAll("^\"|\"$", ""))
                .toArray(String[]::new);
    }


    /**
     * Appends pending_amount = Invoice Amount - Paid Amount and credit_balance = Total Credit -
     * pending_amount to each row. For example, invoice 200, paid 150 and total credit 1000 give
     * 50.0 and 950.0. Any lookup or parse failure becomes MLException.
     */
    private List<String[]> extractNewFeatures(List<String[]> dataToExtractFeature) throws MLException {
        try {
            String[] indexOfKeyColumn = getIndexofTheElementsInArrayOfString(dataToExtractFeature, generateKeyColumn("Invoice Amount", "Paid Amount", "Total Credit"));
            int[] indicesOfKeyColumn = convertToIntArray(indexOfKeyColumn);

            // This is a view, so each set writes the new row into the caller's list.
            List<String[]> dataToExtractFeatureSubList = dataToExtractFeature.subList(1, dataToExtractFeature.size());
            String[] oldColumns = dataToExtractFeature.get(0);
            String[] newKeyColumns = new String[oldColumns.length + 2];
            System.arraycopy(oldColumns, 0, newKeyColumns, 0, oldColumns.length);
            newKeyColumns[oldColumns.length] = "pending_amount";
            newKeyColumns[oldColumns.length + 1] = "credit_balance";

            int invoiceAmountColumn = indicesOfKeyColumn[0];
            int paidAmountColumn = indicesOfKeyColumn[1];
            int oldTotalCreditColumn = indicesOfKeyColumn[2];
            int count = 0;
            for (String[] row : dataToExtractFeatureSubList) {
                Double pending = Double.parseDouble(row[invoiceAmountColumn]) - Double.parseDouble(row[paidAmountColumn]);
                String[] newRow = new String[row.length + 2];
                System.arraycopy(row, 0, newRow, 0, row.length);
                newRow[row.length] = String.valueOf(pending);
                // Reads pending back from the new row, so the balance uses exactly the value that
                // was stored.
                Double creditBalance = Double.parseDouble(row[oldTotalCreditColumn]) - Double.parseDouble(newRow[row.length]);
                newRow[row.length + 1] = creditBalance.toString();
                dataToExtractFeatureSubList.set(count, newRow);
                count++;
            }

            // Inserting at view position 0 puts the new header right after the old one in the
            // backing list. The returned view starts with the new header and hides the old one.
            dataToExtractFeatureSubList.add(0, newKeyColumns);
            return dataToExtractFeatureSubList;
        } catch (Exception e) {
            throw new MLException("Error while extracting the new features ", e);
        }

    }

    /**
     * Keeps only invoices whose due date is before now and sums Invoice Amount and Paid Amount per
     * user and invoice number. For example, two rows for user U1 and invoice 7, with amounts 100
     * and 50 and payments 60 and 50, give one row U1, 7, 150.0, 110.0. Output rows follow the
     * map's order, not the input order.
     */
    private List<String[]> groupInvoice(List<String[]> invoiceDetails) throws MLException {
        String[] keyColumn = generateKeyColumn("User Id", "Invoice Number", "Invoice Amount", "Paid Amount", "Due Date");
        String[] indicesOfKeys = getIndexofTheElementsInArrayOfString(invoiceDetails, keyColumn);
        List<String[]> invoiceDeatilsWithoutColumn = invoiceDetails.subList(1, invoiceDetails.size());
        // A parsed date falls at midnight, so an invoice due today is already before the current
        // time and is kept.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date();

        Map<String, AbstractMap.SimpleEntry<Double, Double>> data = invoiceDeatilsWithoutColumn.stream()
                .filter(s -> {
                    try {
                        Date dueDate = sdf.parse(s[Integer.parseInt(indicesOfKeys[4])]);
                        return dueDate.before(currentDate);
                    } catch (Exception e) {
                        // A bad date or a missing Due Date column ends the stream with an
                        // unchecked RuntimeException, not MLException.
                        throw new RuntimeException(e);
                    }
                })
                .collect(Collectors.groupingBy(s -> s[Integer.parseInt(indicesOfKeys[0])] + "." + s[Integer.parseInt(indicesOfKeys[1])], Collectors.collectingAndThen(Collectors.toList(), invoice_details -> {
                    double INVOICE_Amount = invoice_details.stream().mapToDouble(s -> Double.parseDouble(s[Integer.parseInt(indicesOfKeys[2])])).sum();
                    double PAID_Amount = invoice_details.stream().mapToDouble(s -> Double.parseDouble(s[Integer.parseInt(indicesOfKeys[3])])).sum();
                    return new AbstractMap.SimpleEntry<>(INVOICE_Amount, PAID_Amount);
                })));
        List<String[]> groupedInvoice = convertToListOfStringArrays(data);
        String[] columnNames = generateKeyColumn("User Id", "Invoice Number", "Invoice Amount", "Paid Amount");
        groupedInvoice.add(0, columnNames);

        return groupedInvoice;
    }

    /**
     * Returns the varargs array unchanged.
     */
    private String[] generateKeyColumn(String... columnNames) {
        return columnNames;
    }


    /**
     * Retrieves the indices of the elements in an array of strings from a given list of data based on their occurrence in a specified set of columns.
     *
     * @param data             The list of string arrays representing the data.
     * @param columnsNeedIndex The array of column names to search for indices.
     * @return An array containing the indices of the columns found in the specified set of columns within the data.
     */
    protected String[] getIndexofTheElementsInArrayOfString(List<String[]> data, String[] columnsNeedIndex) throws MLException {
        try {
            String[] Indexofcolunms = new String[columnsNeedIndex.length];

            // Row 0 must be the header; an empty table fails here and becomes MLException.
            String[] columnNames = data.get(0);
            int lenOfColumnNames = columnNames.length;

            // Results are filled in request order, but the position advances only on a hit. A
            // missing name therefore shifts later hits forward and leaves null at the end, which
            // convertToIntArray then rejects. Only the first header cell equal to each name is
            // used.
            int count = 0;
            for (String columnToCheck : columnsNeedIndex) {
                for (int column = 0; column < lenOfColumnNames; column++) {
                    if (columnToCheck.equals(columnNames[column])) {
                        Indexofcolunms[count] = Integer.toString(column);
                        count++;
                        break;
                    }
                }
            }
            return Indexofcolunms;
        } catch (Exception e) {
            throw new MLException("Error while get index of the elements in the Array", e);
        }

    }

    /**
     * Each key is split back on dots into id columns, which are followed by the two amounts as
     * decimal strings.
     */
    private List<String[]> convertToListOfStringArrays(Map<String, AbstractMap.SimpleEntry<Double, Double>> data) {
        List<String[]> stringArrayList = new ArrayList<>();
        for (Map.Entry<String, AbstractMap.SimpleEntry<Double, Double>> entry : data.entrySet()) {
            String[] keys = entry.getKey().split("\\.");
            String[] stringArray = new String[keys.length + 2];
            System.arraycopy(keys, 0, stringArray, 0, keys.length);
            stringArray[keys.length] = String.valueOf(entry.getValue().getKey());
            stringArray[keys.length + 1] = String.valueOf(entry.getValue().getValue());
            stringArrayList.add(stringArray);
        }
        return stringArrayList;
    }

    /**
     * Averages the per-invoice totals per user. For example, invoice totals 100 and 300 with
     * payments 50 and 150 give 200.0 and 100.0. The header reuses the three lookup names, which
     * match the one-id-column rows.
     */
    private List<String[]> groupUsers(List<String[]> groupedInvoice) throws MLException {
        String[] keyColumnsToMerge = generateKeyColumn("User Id", "Invoice Amount", "Paid Amount");
        String[] indicesOfKeysForGrouping = getIndexofTheElementsInArrayOfString(groupedInvoice, keyColumnsToMerge);
        List<String[]> userWithInvoiceWithoutColumn = groupedInvoice.subList(1, groupedInvoice.size());

        Map<String, AbstractMap.SimpleEntry<Double, Double>> dataOfUser = userWithInvoiceWithoutColumn
                .stream().collect(Collectors.groupingBy(s -> s[Integer.parseInt(indicesOfKeysForGrouping[0])], Collectors.collectingAndThen(Collectors.toList(), invoiceDetailsOfUser -> {
                    // Every group holds at least one row, so the 0.0 fallback is not reached.
                    double INVOICE_Amount = invoiceDetailsOfUser.stream().mapToDouble(s -> Double.parseDouble(s[Integer.parseInt(indicesOfKeysForGrouping[1])])).average().orElse(0.0);
                    double PAID_Amount = invoiceDetailsOfUser.stream().mapToDouble(s -> Double.parseDouble(s[Integer.parseInt(indicesOfKeysForGrouping[2])])).average().orElse(0.0);
                    return new AbstractMap.SimpleEntry<>(INVOICE_Amount, PAID_Amount);
                })));

        List<String[]> groupedUserDetails = convertToListOfStringArrays(dataOfUser);
        groupedUserDetails.add(0, keyColumnsToMerge);
        return groupedUserDetails;
    }

    /**
     * A null entry, as left by an unmatched column name, or non-numeric text fails
     * Integer.parseInt and becomes MLException.
     */
    protected int[] convertToIntArray(String[] stringArray) throws MLException {
        try {
            int lenOfInputArray = stringArray.length;
            int[] intArray = new int[lenOfInputArray];

            for (int number = 0; number < lenOfInputArray; number++) {
                intArray[number] = Integer.parseInt(stringArray[number]);
            }

            return intArray;
        } catch (Exception e) {
            throw new MLException("Error while converting to string of arrays to integer Arrays", e);
        }
    }


    /**
     * Inner join by nested loops: each data1 row pairs with the first data2 row whose key columns
     * are equal, and data1 rows without a match are left out. Work grows with the product of the
     * two row counts, and the two index arrays must have the same length.
     */
    private List<String[]> mergeDataList(List<String[]> data1, List<String[]> data2, int[] data1Indices, int[] data2Indices) throws MLException {
        try {
            List<String[]> mergedData = new ArrayList<>();
            for (String[] eachRowOfData1 : data1) {
                for (String[] eachRowOfData2 : data2) {
                    boolean match = true;
                    int lenOfData1Indices = data1Indices.length;
                    for (int columnindices = 0; columnindices < lenOfData1Indices; columnindices++) {
                        if (!eachRowOfData1[data1Indices[columnindices]].equals(eachRowOfData2[data2Indices[columnindices]])) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        String[] mergedEntry = mergeArrays(eachRowOfData1, eachRowOfData2);
                        mergedData.add(mergedEntry);
                        // Later matches in data2, such as a duplicate User Id, are ignored.
                        break;
                    }
                }
            }
            return mergedData;
        } catch (Exception e) {
            throw new MLException("Error while merging the Datalist", e);
        }

    }

    private String[] mergeArrays(String[] arr1, String[] arr2) {

        String[] mergedArray = new String[arr1.length + arr2.length];
        System.arraycopy(arr1, 0, mergedArray, 0, arr1.length);
        System.arraycopy(arr2, 0, mergedArray, arr1.length, arr2.length);
        return mergedArray;
    }



    /**
     * Drops specified columns from the given dataset.
     *
     * @param data             The input dataset as a list of string arrays.
     * @param indicesOfColumns An array containing the indices of the columns to be dropped.
     * @return The modified dataset with specified columns dropped.
     * @throws com.norvatia.ml.wrapper.exception.MLException If an error occurs during column dropping.
     */
    private List<String[]> dropColumns(List<String[]> data, int[] indicesOfColumns) throws MLException {
        // Rewrites every row in place, the header included. Indices must be distinct and within
        // the row: the new row is sized by their count, so a duplicate or out-of-range index
        // overflows it and surfaces as MLException.
        try {
            int count = 0;
            for (String[] row : data) {
                String[] newArray = new String[row.length - indicesOfColumns.length];
                int newArrayIndex = 0;


                for (int element = 0; element < row.length; element++) {
                    int checkCondition = 0;
                    for (int index = 0; index < indicesOfColumns.length; index++) {
                        if (element == indicesOfColumns[index]) {
                            checkCondition++;
                        }
                    }
                    if (checkCondition == 0) {
                        newArray[newArrayIndex] = row[element];
                        newArrayIndex++;
                    }
                }
                data.set(count, newArray);
                count++;
            }
            return data;
        } catch (Exception e) {
            throw new MLException("Error while drop the columns from the dataset", e);
        }
    }

    /**
     * Keeps only the specified columns in the given dataset, discarding all other columns.
     *
     * @param data                     The input dataset as a list of string arrays.
     * @param indicesOfColumnsToUse An array containing the indices of the columns to be retained.
     * @return The modified dataset containing only the specified columns.
     * @throws com.norvatia.ml.wrapper.exception.MLException If an error occurs during the operation.
     */
    private List<String[]> useColumns(List<String[]> data, int[] indicesOfColumnsToUse) throws MLException {
        // Replaces each row in place, the header included, with the listed columns in the listed
        // order; an out-of-range index becomes MLException carrying the original message.
        try {
            int count = 0;
            int lenOfNewRowOfData = indicesOfColumnsToUse.length;
            for (String[] rowOfData : data) {
                String[] updatedArray = new String[lenOfNewRowOfData];
                for (int index = 0; index < lenOfNewRowOfData; index++) {
                    updatedArray[index] = rowOfData[indicesOfColumnsToUse[index]];
                }
                data.set(count, updatedArray);
                count++;
            }
            return data;
        } catch (Exception e) {
            throw new MLException(e.getMessage(), e);
        }
    }

    /**
     * Copies each row array, so later in-place column changes on the copy leave the source rows
     * alone; the strings themselves are shared.
     */
    private List<String[]> copyArray(List<String[]> preprocessedData) {
        List<String[]> preProcessedDataCopy = new ArrayList<>();
        for (String[] arr : preprocessedData) {
            String[] copiedArray = Arrays.copyOf(arr, arr.length);
            preProcessedDataCopy.add(copiedArray);
        }
        return preProcessedDataCopy;
    }

    /**
     * Expects the header table from index 0 of preProcess and a clustering result whose labels are
     * in the same row order. It appends the cluster label, suggested limit and reason, turns rows
     * into maps to add creditChange, then turns them back into arrays. The given list is modified
     * in place.
     */
    public List<String[]> postProcess(List<String[]> preProcessedDataWithHeader, QueryResult scaleBased) throws MLException {
        List<String[]> userWithLimit = dataPostProcess(preProcessedDataWithHeader, scaleBased);
        List<Map<String, Object>> userWithLimitMap = convertListToMap(userWithLimit);
        userWithLimitMap = processCreditData(userWithLimitMap);
        return convertMapToList(userWithLimitMap);
    }

    /**
     * Maps header names to row values by position. A duplicate header name keeps the later value,
     * and a row shorter than the header throws ArrayIndexOutOfBoundsException.
     */
    public List<Map<String, Object>> convertListToMap(List<String[]> data) {
        List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
        String[] header = data.get(0);

        for (int i = 1; i < data.size(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            String[] row = data.get(i);

            for (int j = 0; j < header.length; j++) {
                map.put(header[j], row[j]);
            }

            mapList.add(map);
        }

        return mapList;
    }

    /**
     * The header comes from the first map's key order and each row from its own key order, so
     * columns line up only while every map iterates its keys in that same order. HashMap order is
     * not the original column order. A null value throws NullPointerException, and an empty input
     * gives an empty list with no header.
     */
    public List<String[]> convertMapToList(List<Map<String, Object>> mapList) {


        List<String[]> dataList = new ArrayList<>();

        if (!mapList.isEmpty()) {
            Map<String, Object> firstRow = mapList.get(0);
            String[] header = firstRow.keySet().toArray(new String[0]);
            dataList.add(header);

            for (Map<String, Object> row : mapList) {
                String[] rowArray = new String[row.size()];
                int index = 0;

                for (String key : row.keySet()) {
                    rowArray[index++] = row.get(key).toString();
                }
                dataList.add(rowArray);
            }
        }

        return dataList;
    }


    private List<String[]> dataPostProcess(List<String[]> preprocessedData, QueryResult scaleBased) throws MLException {
        // The label at clusterLabels[i] goes to data row i, so the labels must be in row order,
        // with at least one per row.
        int[] clusterLabels = scaleBased.getClusterIndexWrtData();

        List<String[]> preProcessedDataWithoutHeader = preprocessedData.subList(1, preprocessedData.size());

        int labelIndex = 0;

        for (String[] row : preProcessedDataWithoutHeader) {
            // Create a new row with one additional column
            String[] updatedData = new String[row.length + 1];
            System.arraycopy(row, 0, updatedData, 0, row.length);
            updatedData[row.length] = Integer.toString(clusterLabels[labelIndex]);
            preProcessedDataWithoutHeader.set(labelIndex, updatedData);
            labelIndex++;
        }
        // The header gains Cluster_label last; setLimit relies on the label being the final
        // column.
        preprocessedData.set(0, addNewColumnLabel(preprocessedData, "Cluster_label"));
        return setLimit(getCentriodLimit(scaleBased), preprocessedData);
    }

    protected String[] addNewColumnLabel(List<String[]> data, String labelName) {
        String[] dataHeader = data.get(0);
        String[] updatedDataHeader = new String[dataHeader.length + 1];
        System.arraycopy(dataHeader, 0, updatedDataHeader, 0, dataHeader.length);
        updatedDataHeader[dataHeader.length] = labelName;
        return updatedDataHeader;
    }

    /**
     * Each cluster becomes its centroid values as strings plus its position in the cluster list as
     * the label, which must match the labels in getClusterIndexWrtData.
     */
    private List<String[]> getCentriodLimit(QueryResult scaleBased) {
        ArrayList<Cluster> clusters = scaleBased.getCluster();
        List<String[]> centriodDetails = new ArrayList<>();
        int labelofcentriod = 0;
        for (Cluster eachCluster : clusters) {
            double[] centriod = eachCluster.getCentroid();
            int lenOfCentriod = centriod.length;
            String[] centriodOfaCluster = new String[lenOfCentriod + 1];
            for (int label = 0; label < lenOfCentriod; label++) {
                centriodOfaCluster[label] = String.valueOf(centriod[label]);
            }
            centriodOfaCluster[lenOfCentriod] = String.valueOf(labelofcentriod);
            labelofcentriod++;
            centriodDetails.add(centriodOfaCluster);
        }
        return findLimit(centriodDetails);
    }
    /**
     * Appends three values to each centroid row: a limit, a reason text and a tag. The tag is
     * negativeCreditBalanceWithPending, positiveCreditBalanceWithPending or, when pending is at
     * most zero, the rounded increase as a number, which setLimit reads. If no branch matches, as
     * with NaN values, the three slots stay null.
     */
    private List<String[]> findLimit(List<String[]> centriodDetails) {

        int higestLimit = this.higestLimit;
        if (higestLimit == 0) {
            higestLimit = 100000;
        }

        int Count = 0;
        for (String[] centriod : centriodDetails) {
            int lenOfCentriod = centriod.length;
            String[] updatedlist = new String[lenOfCentriod + 3];
            System.arraycopy(centriod, 0, updatedlist, 0, lenOfCentriod);

            //assume the index of credit balance is 2
            //pending amount is 1
            //paid amount is 0
            Double creditBalance = Double.parseDouble(centriod[2]);
            Double pendingAmount = Double.parseDouble(centriod[1]);
            Double paidAmount = Double.parseDouble(centriod[0]);
            if (creditBalance < 0 && pendingAmount > 0) {
                updatedlist[lenOfCentriod] = "0";
                updatedlist[lenOfCentriod + 1] = "The Purchaser's previous credit limit is almost low and they did not make high" +
                        "value transactions.";
                updatedlist[lenOfCentriod + 2] = "negativeCreditBalanceWithPending";

            } else if (pendingAmount <= 0) {
                // The increase is paid squared over the cap. For example, paid 20000 with cap
                // 100000 gives 0.2 × 20000 = 4000, and a balance of 98000 would then be held to
                // 100000.
                double percentage = paidAmount / higestLimit;
                double amountToIncrease = percentage * paidAmount;
                // A capped result prints as an integer and an uncapped one as a double.
                updatedlist[lenOfCentriod] = creditBalance + amountToIncrease > higestLimit ? String.valueOf(higestLimit) : String.valueOf(creditBalance + amountToIncrease);
                updatedlist[lenOfCentriod + 1] = " The Purchaser constantly keeps the average pending amount close to zero while the average paid amount is " +
                        "roughly equal to the " + Math.round(paidAmount) + ". Additionally they maintain the credit balance at the " +
                        " " + Math.round(creditBalance) + ". As a result the model proposes to increasing the credit limit by " + Math.round(amountToIncrease) + ".";
                updatedlist[lenOfCentriod + 2] = String.valueOf(Math.round(amountToIncrease));

            } else if (pendingAmount > 0 && creditBalance >= 0) {
                updatedlist[lenOfCentriod] = String.valueOf(creditBalance);
                updatedlist[lenOfCentriod + 1] = " The Purchaser has an average pending amount of " +
                        Math.round(pendingAmount) + " and a paid amount of " + Math.round(paidAmount) + ". They are maintaining the credit balance at " + Math.round(creditBalance) + "." +
                        " Therefore the model suggests existing credit balance as the new credit limit.";
                updatedlist[lenOfCentriod + 2] = "positiveCreditBalanceWithPending";
            }

            // Rows are replaced in the given list in place.
            centriodDetails.set(Count, updatedlist);
            Count++;
        }


        return centriodDetails;
    }

    /**
     * Finds each user's cluster row by comparing the user's last column with the centroid label,
     * which sits four from the end of the limit row. A positive tag gives the user's own
     * credit_balance rounded, and a negative tag gives 0. A numeric tag gives Total Credit plus
     * that increase, held to the cap, so total 5000 plus 4000 gives 9000. Users with no matching
     * cluster keep two null slots.
     */
    private List<String[]> setLimit(List<String[]> limitDataPerCluster, List<String[]> userData) throws MLException {
        int[] indicesOfLabels = convertToIntArray(getIndexofTheElementsInArrayOfString(userData, new String[]{"Total Credit", "credit_balance"}));
        int indexOfOldCredit = indicesOfLabels[0];
        int indexOfCreditBalance = indicesOfLabels[1];
        List<String[]> userDataSubList = userData.subList(1, userData.size());
        int count = 0;
        for (String[] dataOfUser : userDataSubList) {
            int lenOfDataOfUser = dataOfUser.length;
            //allocate two more memory for new data
            String[] updatedData = new String[lenOfDataOfUser + 2];
            System.arraycopy(dataOfUser, 0, updatedData, 0, lenOfDataOfUser);
            // Cluster_label is the last column because dataPostProcess appended it.
            String labelofclusterInUserData = dataOfUser[lenOfDataOfUser - 1];
            for (String[] eachLimit : limitDataPerCluster) {
                int lenOfLimitData = eachLimit.length;
                String labelofclusterInClusterData = eachLimit[lenOfLimitData - 4];
                if (labelofclusterInUserData.equals(labelofclusterInClusterData)) {

                    updatedData[lenOfDataOfUser] = eachLimit[lenOfLimitData - 1].equals("positiveCreditBalanceWithPending") ? String.valueOf(Math.round(Double.parseDouble(dataOfUser[indexOfCreditBalance]))) :
                            (eachLimit[lenOfLimitData - 1].equals("negativeCreditBalanceWithPending") ? "0" : String.valueOf(Math.round(Math.min(Double.parseDouble(dataOfUser[indexOfOldCredit]) + Double.parseDouble(eachLimit[lenOfLimitData - 1]), this.higestLimit == 0 ? 100000 : this.higestLimit))));
                    updatedData[lenOfDataOfUser + 1] = eachLimit[lenOfLimitData - 2];
                    break;

                }
            }
            userDataSubList.set(count, updatedData);
            count++;
        }
        // The two header names are appended in the same order as the values, one per call.
        String[] labels = addNewColumnLabel(userData, "suggestedCreditLimit");
        userData.set(0, labels);
        labels = addNewColumnLabel(userData, "reasonForOfferedLimit");
        userData.set(0, labels);
        return userData;
    }
    /**
     * Adds creditChange, the suggested limit minus Total Credit rounded, to each row that has both
     * keys; values that are neither String nor Double count as 0.0. For example, 9000 and 5000
     * give +4000, and equal values give +0. Rows are changed in place, so convertMapToList later
     * picks up creditChange as a column.
     */
    public List<Map<String, Object>> processCreditData(List<Map<String, Object>> data) {
    for (Map<String, Object> row : data) {
        if (row.containsKey("suggestedCreditLimit") && row.containsKey("Total Credit")) {
            double suggestedCreditLimit = 0.0;
            double totalCredit = 0.0;

            Object suggestedCreditLimitObj = row.get("suggestedCreditLimit");
            Object totalCreditObj = row.get("Total Credit");

            if (suggestedCreditLimitObj instanceof String) {
                suggestedCreditLimit = Double.parseDouble((String) suggestedCreditLimitObj);
            } else if (suggestedCreditLimitObj instanceof Double) {
                suggestedCreditLimit = (Double) suggestedCreditLimitObj;
            }

            if (totalCreditObj instanceof String) {
                totalCredit = Double.parseDouble((String) totalCreditObj);
            } else if (totalCreditObj instanceof Double) {
                totalCredit = (Double) totalCreditObj;
            }

            double creditChange = suggestedCreditLimit - totalCredit;
            int roundedChange = (int) Math.round(creditChange);
            // a negative number already carries its own minus sign
            String formattedChange = (roundedChange > 0 ? "+" : (roundedChange < 0 ? "" : "+")) + roundedChange;

            row.put("creditChange", formattedChange);
        }
    }

    return data;
}


}
