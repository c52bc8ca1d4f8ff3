package com.calvodex.apminsight.server.schema;

/**
 * Columns of the raw metric tables whose names the callers use as values (a column name in place
 * of an id list matches every row: "transactionid IN (transactionid)").
 */
public class RawTableSchema {

    /**
     * The constants are lower-case so that name() gives the column name exactly as the SQL uses
     * it.
     */
    public enum Column {
        transactionid, exceptionid, operationid, parameterkey, httpcode
    }
}
