package com.calvodex.apminsight.server.dao;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.json.simple.JSONObject;

/**
 * A key transaction: a transaction of an application watched as a monitor of its own (a row of
 * APM_KEY_TRANSACTION; its id is a monitor id). Kept in the look-up maps as JSON text.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeyTransactionInfo implements JSONConverter {

    private long keyTransactionId;
    private long applicationId;
    private long transactionId;
    private String keyTransactionName;

    /**
     * Jackson needs this no-argument constructor to read the object back from its JSON text.
     */
    private KeyTransactionInfo() {
    }

    public KeyTransactionInfo(long keyTransactionId, long applicationId, long transactionId, String keyTransactionName) {
        this.keyTransactionId = keyTransactionId;
        this.applicationId = applicationId;
        this.transactionId = transactionId;
        this.keyTransactionName = keyTransactionName;
    }

    /** The transaction it is made of. */
    public long getTransactionId() {
        return transactionId;
    }

    @Override
    public JSONObject getDataAsJSON(boolean detailed) {
        JSONObject json = new JSONObject();
        json.put("key_transaction_id", keyTransactionId);
        json.put("key_transaction_name", keyTransactionName);
        json.put("transaction_id", transactionId);
        json.put("application_id", applicationId);
        // detailed is ignored, so both forms, and toJSONString, give the same keys.
        return json;
    }
}
