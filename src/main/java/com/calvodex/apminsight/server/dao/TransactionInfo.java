package com.calvodex.apminsight.server.dao;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.json.simple.JSONObject;

/**
 * A transaction of an application (a row of APM_TRANSACTION): a web (HTTP) or background (BGT)
 * transaction, or a group of them (HTTP_GROUP / BGT_GROUP). A key transaction made of it is known by
 * {@link #getKeyTransactionId()} (-1 when there is none). Kept in the look-up maps as JSON text.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TransactionInfo implements JSONConverter {

    private long transactionId;
    private long applicationId;
    private String transactionName;
    private String type;
    private boolean key;
    /**
     * Both -1 defaults stay when the JSON text read back lacks the field. Jackson sets only the
     * fields it finds after the no-argument constructor runs.
     */
    private double apdexThreshold = -1;
    private long keyTransactionId = -1;

    /**
     * Jackson uses this when reading the JSON text back from the look-up maps. Fields are filled
     * directly, since setters and getters are not detected.
     */
    private TransactionInfo() {
    }

    public TransactionInfo(long transactionId, long applicationId, String transactionName, String type, boolean key, double apdexThreshold, long keyTransactionId) {
        this.transactionId = transactionId;
        this.applicationId = applicationId;
        this.transactionName = transactionName;
        this.type = type;
        this.key = key;
        this.apdexThreshold = apdexThreshold;
        this.keyTransactionId = keyTransactionId;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public String getTransactionName() {
        return transactionName;
    }

    /** TransactionType name: HTTP, BGT, HTTP_GROUP or BGT_GROUP. */
    public String getType() {
        return type;
    }

    public long getKeyTransactionId() {
        return keyTransactionId;
    }

    public JSONObject getDataAsJSON() {
        return getDataAsJSON(false);
    }

    @Override
    public JSONObject getDataAsJSON(boolean detailed) {
        JSONObject json = new JSONObject();
        json.put("transaction_id", transactionId);
        json.put("transaction_name", transactionName);
        json.put("transaction_type", type);
        json.put("application_id", applicationId);
        // -1 when no key transaction was made of this transaction.
        json.put("key_transaction_id", keyTransactionId);
        if (detailed) {
            json.put("is_key", key);
            // Only the group types end in "_GROUP" (HTTP_GROUP, BGT_GROUP). A null type counts as
            // not a group.
            json.put("is_group", type != null && type.endsWith("_GROUP"));
            json.put("apdex_threshold", apdexThreshold);
        }
        return json;
    }

    @Override
    public String toString() {
        return "TransactionInfo[" + transactionId + ", " + type + ", " + transactionName + "]";
    }
}
