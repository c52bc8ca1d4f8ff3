package com.calvodex.apminsight.framework.mo;

import com.calvodex.apminsight.framework.datamgmt.DataTableType;

/**
 * The metric table types of the APM data: apdex and time data of web and background transactions
 * (single and grouped), instances, DB operations, components, errors, app parameters, traces and
 * the JVM metrics.
 */
public enum APMDataTableType implements DataTableType {
    WT_APDEX_DATA("transactionid"),
    WT_GROUP_APDEX_DATA("transactionid"),
    BGT_TIME_DATA("transactionid"),
    BGT_GROUP_TIME_DATA("transactionid"),
    INS_APDEX_DATA("instanceid"),
    INS_DB_TIME_DATA("instanceid"),
    /**
     * Rows of this table are keyed by a parameter key, not by an entity id.
     */
    INS_PARAM_DATA("parameterkey"),
    DBO_TIME_DATA("operationid"),
    COMPONENTDETAILS_DATA("componentid"),
    COMPONENTDETAILS_GROUP_DATA("componentid"),
    ERRORS_RAW("exceptionid"),
    ERRORS_GROUP_RAW("exceptionid"),
    TRACE_INFO("transactionid"),
    JVM_METRIC_DATA("instanceid"),
    JVM_MEMORY_METRIC_DATA("instanceid"),
    JVM_GC_DATA("instanceid"),
    JVM_DLT_DATA("instanceid");

    /**
     * The column that holds the entity a row belongs to. The transaction tables share
     * "transactionid", and the instance and JVM tables share "instanceid".
     */
    private final String idColumnName;

    APMDataTableType(String idColumnName) {
        this.idColumnName = idColumnName;
    }

    @Override
    public String getIdColumnName() {
        return idColumnName;
    }
}
