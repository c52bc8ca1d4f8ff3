/*
 * Holds one database operation of an application, whose fields Jackson reads and writes directly,
 * so it can be stored as JSON text and read back. The private no-argument constructor lets Jackson
 * create an object before it fills in the fields. getDataAsJSON writes the operation, table and
 * application, and adds a combined display name and the component id only in the detailed form.
 */
package com.calvodex.apminsight.server.dao;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.json.simple.JSONObject;

/**
 * A database operation of an application (a row of APM_DBOPERATION): the kind of statement
 * (SELECT, INSERT ...) on a table. Kept in the look-up maps as JSON text.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DBOperationInfo implements JSONConverter {

    private long operationId;
    private long applicationId;
    private String operationName;
    private String tableName;
    /**
     * Stays -1 when stored text read back by Jackson has no component id.
     */
    private long componentId = -1;

    private DBOperationInfo() {
    }

    public DBOperationInfo(long operationId, long applicationId, String operationName, String tableName, long componentId) {
        this.operationId = operationId;
        this.applicationId = applicationId;
        this.operationName = operationName;
        this.tableName = tableName;
        this.componentId = componentId;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * The short form, without display name or component id.
     */
    public JSONObject getDataAsJSON() {
        return getDataAsJSON(false);
    }

    @Override
    public JSONObject getDataAsJSON(boolean detailed) {
        JSONObject json = new JSONObject();
        json.put("operation_id", operationId);
        json.put("operation_name", operationName);
        json.put("table_name", tableName);
        json.put("application_id", applicationId);
        if (detailed) {
            // Joins operation and table with a slash, e.g. SELECT and orders give "SELECT/orders";
            // a null part shows as "null".
            json.put("display_name", operationName + "/" + tableName);
            json.put("component_id", componentId);
        }
        return json;
    }
}
