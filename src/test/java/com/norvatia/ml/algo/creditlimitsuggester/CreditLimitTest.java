/*
 * Builds a zipped pair of CSV files, invoices and per-user credit, in a JUnit temporary folder,
 * trains a credit-limit model from it under a ModelKey and queries suggested limits back through
 * the same key with Storage.REDIS. One test checks the answer for each kind of user, the message
 * for an unknown user and the refusal of a comma inside a query id. The other checks the
 * maxCreditLimit cap and a credit file that lacks the Total Credit column.
 */
package com.norvatia.ml.algo.creditlimitsuggester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.SimpleTextData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreditLimitTest {

    /**
     * JUnit gives each test a fresh directory, so each test's CSV and zip files start from
     * nothing.
     */
    @TempDir
    Path folder;

    /** 150 users: a third pay in full, a third owe less than their credit, a third owe more; one invoice number holds a comma. */
    String uploadedZip() throws MLException {
        return uploadedZip("User Id,Available Credit,Total Credit");
    }

    /**
     * The header argument lets a test drop a column from the credit file while every row still
     * carries three values.
     */
    String uploadedZip(String commissionHeader) throws MLException {
        List<String> invoices = new ArrayList<>(List.of("Invoice Number,Paid Amount,Invoice Amount,User Id,Due Date"));
        List<String> commissions = new ArrayList<>(List.of(commissionHeader));
        for (int user = 1; user <= 150; user++) {
            // Worked rows: user 1 owes 1010, pays 710 and has total credit 2000; user 2 owes 1020,
            // pays 200 and has total credit 400; user 3 pays all 1030 and has total credit 2000.
            double amount = 1000 + 10 * user;
            double paid = user % 3 == 0 ? amount : user % 3 == 1 ? amount - 300 : 200;
            // The first invoice number is quoted so the comma inside it stays part of one CSV
            // field instead of shifting the columns after it.
            invoices.add((user == 1 ? "\"INV 1, north\"" : "INV" + user) + "," + paid + "," + amount + ",U" + user + ",2024-01-15");
            commissions.add("U" + user + ",500," + (user % 3 == 2 ? 400 : 2000));
        }
        FileUtils.writeListAsFile(invoices, folder.resolve("csv/InvoiceDetails.csv").toString());
        FileUtils.writeListAsFile(commissions, folder.resolve("csv/CommissionHistory.csv").toString());
        // The archive goes to a sibling upload folder, outside the csv folder being zipped, and
        // that folder is created before zipFolder writes into it.
        String zip = folder.resolve("upload/input.zip").toString();
        FileUtils.createDir(folder.resolve("upload").toString());
        FileUtils.zipFolder(folder.resolve("csv").toString(), zip);
        return zip;
    }

    @Test
    void suggestsLimitsForEveryTrainedUser() throws MLException {
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("creditlimit"), "user1", "credit");
        CreditLimitParameters parameters = new CreditLimitParameters(new JSONObject().put("maxCreditLimit", 50000));
        // Training and querying must share this key and storage, because the queries below read
        // what this call stored.
        new CreditLimitTrainer().train(new TrainerParameters(key, new SimpleTextData(uploadedZip())), parameters, Storage.REDIS);

        // U999 has no training row, yet the result still keeps one entry per requested id, in
        // request order.
        JSONArray limits = new CreditLimitQuery().query(new QueryParameters(key, new SimpleTextData(List.of("U1", "U2", "U3", "U150", "U999"))),
                parameters, Storage.REDIS).toJSON();
        assertEquals(5, limits.length());
        // Only the first four entries are checked as digit strings, because the fifth holds a
        // message instead of a number.
        for (int user = 0; user < 4; user++) {
            JSONObject limit = limits.getJSONObject(user);
            assertTrue(limit.getString("suggestedCreditLimit").matches("\\d+"), limit.toString());
        }
        // Index 1 is U2, which leaves 820 of 1020 unpaid against a total credit of 400, so its
        // suggestion is expected to be 0.
        assertEquals("0", limits.getJSONObject(1).getString("suggestedCreditLimit"), "U2 owes more than its credit");
        assertEquals("Model not trained for this user", limits.getJSONObject(4).getString("suggestedCreditLimit"));

        // A single id containing a comma is refused with BAD_REQUEST rather than read as two
        // users.
        MLException comma = assertThrows(MLException.class, () -> new CreditLimitQuery().query(
                new QueryParameters(key, new SimpleTextData(List.of("U1,U2"))), parameters, Storage.REDIS));
        assertEquals(StatusCode.BAD_REQUEST, comma.getStatusCode());
    }

    @Test
    void capsLimitsAtTheHighestAndRefusesAMissingColumn() throws MLException {
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("creditlimit"), "user1", "credit-capped");
        // A cap of 2100 sits just above the 2000 total credit of users 3 and 150, and each
        // returned limit must stay at or below it.
        CreditLimitParameters parameters = new CreditLimitParameters(new JSONObject().put("maxCreditLimit", 2100));
        new CreditLimitTrainer().train(new TrainerParameters(key, new SimpleTextData(uploadedZip())), parameters, Storage.REDIS);
        JSONArray limits = new CreditLimitQuery().query(new QueryParameters(key, new SimpleTextData(List.of("U3", "U150"))), parameters, Storage.REDIS).toJSON();
        for (int user = 0; user < 2; user++) {
            assertTrue(Long.parseLong(limits.getJSONObject(user).getString("suggestedCreditLimit")) <= 2100, limits.toString());
        }

        // Retraining the same key from a credit file whose header lacks Total Credit, while its
        // rows still hold three values, must fail with BAD_REQUEST.
        MLException missing = assertThrows(MLException.class, () -> new CreditLimitTrainer().train(new TrainerParameters(key,
                new SimpleTextData(uploadedZip("User Id,Available Credit"))), parameters, Storage.REDIS));
        assertEquals(StatusCode.BAD_REQUEST, missing.getStatusCode());
    }
}
