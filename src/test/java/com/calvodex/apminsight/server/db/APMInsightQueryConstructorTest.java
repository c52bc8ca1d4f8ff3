/*
 * Tests query building and partition handling against the raw-data database adapter. Before each
 * test, both raw tables are emptied of the two test applications' rows and refilled with three
 * rows at T0. APP gets one web row and one background row, and OTHER_APP gets one web row, each
 * with instance id app + 100. The tests check that hasTxnData finds rows only inside the given
 * window and scope, that a query over several tables returns rows from each, that an unknown query
 * and table pairing is refused, and that swapping a partition removes one application's rows.
 */
package com.calvodex.apminsight.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.QueryEnvironment.DBAdapter;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.me.apminsight.client.api.data.helpers.TxnDataHelper;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class APMInsightQueryConstructorTest {

    /**
     * The application ids are fixed, not unique, so each test deletes and reinserts its rows to
     * start from the same three.
     */
    private static final long APP = 9001, OTHER_APP = 9002, T0 = 1_000_000L;
    private static DBAdapter adapter;

    @BeforeAll
    static void useTestSchema() {
        System.setProperty("db.schema", "apminsight_test");
        // Every statement in this class, including deletes, inserts and counts, goes through this
        // adapter.
        adapter = SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter();
    }

    @BeforeEach
    void rows() throws Exception {
        for (String table : new String[]{"wt_apdex_data_raw", "bgt_time_data_raw"}) {
            SQLQueryAPI.executeUpdate("DELETE FROM " + table + " WHERE applicationid IN (" + APP + "," + OTHER_APP + ")", adapter);
        }
        insert("wt_apdex_data_raw", APP, 11, 400);
        insert("bgt_time_data_raw", APP, 12, 900);
        insert("wt_apdex_data_raw", OTHER_APP, 21, 100);
    }

    /**
     * All values are numbers, so the statement is built as concatenated text. The request count is
     * always 2, and APP's instance id works out to 9101.
     */
    private static void insert(String table, long app, long txn, long rt) throws Exception {
        SQLQueryAPI.executeUpdate("INSERT INTO " + table + " (applicationid, instanceid, transactionid, collectiontime, requestcount, responsetime)"
                + " VALUES (" + app + ", " + (app + 100) + ", " + txn + ", " + T0 + ", 2, " + rt + ")", adapter);
    }

    /** TxnDataHelper.hasTxnData: (null, table, window, 1, true) constructor, table in the first null param, LIMIT 1. */
    @Test
    void hasTxnDataAsksForOneRowOfTheWindow() {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.setScope(ResourceType.INSTANCE);
        requestInfo.setScopeId(APP + 100);
        requestInfo.setPartitionContext(new PartitionContext(APP));
        // The rows sit at T0, inside T0 to T0 + 60000. The later window starts at T0 + 60001 and
        // holds none of them.
        requestInfo.setTimePair(new Long[]{T0, T0 + 60_000});
        assertTrue(TxnDataHelper.hasTxnData(requestInfo, APP, false));
        // Both flag values find a row for APP, which has rows in both tables.
        assertTrue(TxnDataHelper.hasTxnData(requestInfo, APP, true));
        requestInfo.setTimePair(new Long[]{T0 + 60_001, T0 + 120_000});
        assertFalse(TxnDataHelper.hasTxnData(requestInfo, APP, false));
        // application scope passes "#VALUE_AS_VARIABLENAME#" (all instances): only OTHER_APP's rows count (APP has the bg row)
        requestInfo.setScope(ResourceType.APPLICATION);
        requestInfo.setScopeId(OTHER_APP);
        requestInfo.setPartitionContext(new PartitionContext(OTHER_APP));
        requestInfo.setTimePair(new Long[]{T0, T0 + 60_000});
        assertTrue(TxnDataHelper.hasTxnData(requestInfo, OTHER_APP, false));
        assertFalse(TxnDataHelper.hasTxnData(requestInfo, OTHER_APP, true));

        // The built query is not run; only the params array is checked afterwards.
        Object[] params = {null, APP + 100, T0, T0};
        new APMInsightQueryConstructor(null, "wt_apdex_data_raw", null, 1, true).constructQuery("get.txn.metrics.count", null, params);
        assertNull(params[0], "caller's params must stay unchanged");
    }

    /** TraceActionHelper.getDistinctSlowTransactions' form: several tables joined. */
    @Test
    void severalTablesAreJoined() throws Exception {
        PartitionContext context = new PartitionContext(APP);
        Long[] window = {T0, T0 + 60_000};
        // Each table is the first one DefaultPartitionHandler lists for its table type, RAW data,
        // APP and the window.
        String[] tables = {
                DefaultPartitionHandler.getTables(APMDataTableType.WT_APDEX_DATA, DataType.RAW, APP, window[0], window[1])[0],
                DefaultPartitionHandler.getTables(APMDataTableType.BGT_TIME_DATA, DataType.RAW, APP, window[0], window[1])[0]};
        Object[] params = {null, APP, "transactionid", window[0], window[1]};
        APMInsightQueryConstructor qc = new APMInsightQueryConstructor(context, window);

        // One row comes from each table: transactions 11 and 12 of APP, with 11 first. OTHER_APP's
        // transaction 21 is left out.
        List<Object[]> joined = SQLQueryAPI.getAsListOfArray(qc.constructQuery("get.distinct.slowtransactionids", tables, params, 0, null), adapter);
        assertEquals(2, joined.size());
        assertEquals(11L, joined.get(0)[0]);
    }

    @Test
    void aMissingTableIsAnError() {
        PartitionContext context = new PartitionContext(APP);
        context.setDataTableType(APMDataTableType.WT_APDEX_DATA);
        APMInsightQueryConstructor qc = new APMInsightQueryConstructor(context, new Long[]{T0, T0});
        // The hourly data type is set after the constructor. The error message has to name the
        // query key.
        context.setDataType(DataType.HOURLY);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> qc.constructQuery("get.txn.metrics.count", context, new Object[]{null, 1, 2, 3}));
        assertTrue(e.getMessage().contains("get.txn.metrics.count"));
    }

    @Test
    void swapPartitionClearsOnlyThatApplicationsRows() throws Exception {
        // This extra row gives APP two web rows before the swap. Afterwards APP has none,
        // OTHER_APP keeps its one row, and no raw table is listed for APP.
        insert("wt_apdex_data_raw", APP, 13, 50);
        DefaultPartitionHandler.swapPartition(APMDataTableType.WT_APDEX_DATA, APP);
        assertEquals(0L, SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM wt_apdex_data_raw WHERE applicationid = " + APP, adapter));
        assertEquals(1L, SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM wt_apdex_data_raw WHERE applicationid = " + OTHER_APP, adapter));
        assertEquals(0, DefaultPartitionHandler.getTables(APMDataTableType.WT_APDEX_DATA, DataType.RAW, APP).length);
    }
}
