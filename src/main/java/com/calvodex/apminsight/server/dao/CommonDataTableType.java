package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.framework.datamgmt.DataTableType;

/**
 * Table types shared by the agents of every language: the JVM-style runtime metrics, kept per
 * instance. Their tables are the ones of the APMDataTableType constants of the same name.
 */
public enum CommonDataTableType implements DataTableType {
    JVM_METRIC_DATA,
    JVM_MEMORY_METRIC_DATA,
    JVM_GC_DATA,
    JVM_DLT_DATA;

    @Override
    public String getIdColumnName() {
        // These tables are kept per instance, so every constant keys its rows by the instance id
        // column.
        return "instanceid";
    }
}
