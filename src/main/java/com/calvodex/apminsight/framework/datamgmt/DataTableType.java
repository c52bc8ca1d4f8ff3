package com.calvodex.apminsight.framework.datamgmt;

/**
 * A type of metric table. Its table for a data type is named "&lt;type name&gt;_&lt;datatype name&gt;" in
 * lower case (the callers test the names in lower case); all applications share it and tell their
 * rows apart by the applicationid column.
 */
public interface DataTableType {

    String name();

    /** The column that holds the id of the monitored resource in this table type. */
    String getIdColumnName();

    /** The table that holds the rows of this type and data type, e.g. wt_apdex_data_raw. */
    default String getLookupInfo(DataType dataType, long applicationId) {
        if (dataType == null) {
            throw new IllegalArgumentException("No data type given for table type " + name());
        }
        // Locale.ROOT keeps the result independent of the default locale; under Turkish rules "I"
        // would lower-case to a dotless i and miss the table.
        return (name() + "_" + dataType.name()).toLowerCase(java.util.Locale.ROOT);
    }
}
