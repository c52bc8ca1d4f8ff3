package com.calvodex.apminsight.server.dao;

/**
 * The value of one request attribute evaluated on a transaction: the trace field it is stored under,
 * the value, and whether the evaluation marks the request as an error.
 */
public class APMRequestAttributeResult {

    private final String esField;
    private final Object value;
    private final boolean error;

    public APMRequestAttributeResult(String esField, Object value, boolean error) {
        this.esField = esField;
        this.value = value;
        this.error = error;
    }

    public String getEsField() {
        return esField;
    }

    public Object getValue() {
        return value;
    }

    public boolean isError() {
        return error;
    }

    @Override
    public String toString() {
        // Meant for logs. A null value prints as "null".
        return esField + "=" + value + (error ? " (error)" : "");
    }
}
