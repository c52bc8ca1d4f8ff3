package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.server.dao.CommonDataTableType;

/**
 * What a metric query reads: the application, the table type and the data type (RAW unless set).
 * Callers clone it before changing it for a query of their own.
 */
public class PartitionContext implements Cloneable {

    /**
     * Final: a context for another application needs a new object.
     */
    private final long applicationId;
    private DataTableType dataTableType;
    private DataType dataType = DataType.RAW;

    public PartitionContext(long applicationId) {
        this.applicationId = applicationId;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public DataTableType getDataTableType() {
        return dataTableType;
    }

    public void setDataTableType(DataTableType dataTableType) {
        this.dataTableType = dataTableType;
    }

    /** The table type when it is one of the common (all-language) types, else null. */
    public CommonDataTableType getCommonDataTableType() {
        // Null also when no table type is set yet.
        return dataTableType instanceof CommonDataTableType ? (CommonDataTableType) dataTableType : null;
    }

    public void setCommonDataTableType(CommonDataTableType commonDataTableType) {
        // This shares the field with setDataTableType, so each setter replaces what the other set.
        this.dataTableType = commonDataTableType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached while the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "PartitionContext[applicationId=" + applicationId + ", dataTableType=" + dataTableType + ", dataType=" + dataType + "]";
    }
}
