/*
 * Inserts an application and an instance straight into APM_APPLICATION and APM_INSTANCE with ids
 * from APM_ID_SEQ, instead of going through MO creation. It then posts one minute of two
 * transactions through the operation handler. The data is read back through four paths: the
 * response time graph of GraphsAPI, a direct SQL query on the instance's raw apdex table, and the
 * list, table and info calls of TxnAPI. The expected numbers are traced from the two posted
 * transactions.
 */
package com.calvodex.apminsight.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.me.apminsight.client.api.GraphsAPI;
import com.me.apminsight.client.api.TxnAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One metric upload of an agent stored by the collector's handler and read back by the graph API of the screens
 * (metric tables) and by the transaction list, which with app logs on reads the metric log s247metricsapmdata.
 */
class MetricIngestReadBackTest {

    private static long appId;
    private static long instanceId;

    @BeforeAll
    static void application() throws Exception {
        System.setProperty("db.schema", "apminsight_test");
        try (Connection conn = SQLQueryAPI.getConnection()) {
            // Both ids come from the same sequence, so they differ from each other.
            appId = nextId(conn);
            instanceId = nextId(conn);
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO APM_APPLICATION (APPLICATIONID, APPLICATIONNAME, AGENTTYPE) VALUES (?, ?, 'JAVA')")) {
                ps.setLong(1, appId);
                ps.setString(2, "ingest-" + appId);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO APM_INSTANCE (INSTANCEID, APPLICATIONID, INSTANCENAME, AGENTTYPE) VALUES (?, ?, 'node-1', 'JAVA')")) {
                ps.setLong(1, instanceId);
                ps.setLong(2, appId);
                ps.executeUpdate();
            }
        }
    }

    private static long nextId(Connection conn) throws Exception {
        // The sequence query returns one row, and rs.next() moves onto it before the value is
        // read.
        try (PreparedStatement ps = conn.prepareStatement("SELECT NEXT VALUE FOR APM_ID_SEQ"); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void metricPostIsDrawnInTheTransactionsResponseTimeGraph() throws Exception {
        // Ten whole minutes back, so the minute lies inside the 35-minute window built below.
        long minute = (System.currentTimeMillis() / 60000L - 10) * 60000L;
        // /checkout has 4 requests, 1 error, 400 ms, min 50 and max 200; /cart has 2 requests, 20
        // ms, min 5 and max 15, and no apdex counts.
        JSONArray data = (JSONArray) new JSONParser().parse("[{\"type\":\"txn\",\"name\":\"/checkout\",\"requestcount\":4,\"errorcount\":1,"
                + "\"responsetime\":400,\"minresponsetime\":50,\"maxresponsetime\":200,\"satisfied\":3,\"tolerating\":1,\"frustrated\":0},"
                + "{\"type\":\"txn\",\"name\":\"/cart\",\"requestcount\":2,\"responsetime\":20,\"minresponsetime\":5,\"maxresponsetime\":15}]");
        new APMInsightOperationHandler().handleMetricData(data, new OperationContext(minute, minute + 60000L, instanceId));

        long txnId;
        // Reads the transaction id that the handler created for /checkout.
        try (Connection conn = SQLQueryAPI.getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT TRANSACTIONID FROM APM_TRANSACTION WHERE APPLICATIONID = ? AND TRANSACTIONNAME = '/checkout'")) {
            ps.setLong(1, appId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                txnId = rs.getLong(1);
            }
        }
        String window = "/ST=" + (minute - 30 * 60000L) + "/ET=" + (minute + 5 * 60000L);
        JSONObject chart = GraphsAPI.getResponseTimeGraphData("/apminsight/app/" + appId + "/txn/" + txnId + window, false, null);

        // The chart is keyed "0", and under it "responsetimegraph" holds the series; the whole
        // chart is the assertion message.
        JSONObject series = (JSONObject) ((JSONObject) chart.get("0")).get("responsetimegraph");
        assertNotNull(series, chart.toJSONString());
        List<?> rows = (List<?>) series.get("chart_data");
        // One stored minute gives one row, whose element 1 is the value.
        assertEquals(1, rows.size(), chart.toJSONString());
        assertEquals(100.0, ((Number) ((List<?>) rows.get(0)).get(1)).doubleValue()); // 400 ms over 4 requests

        // the instance's minute row sums both transactions
        try (Connection conn = SQLQueryAPI.getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT requestcount, errorcount, responsetime, minresponsetime, maxresponsetime FROM "
                        + APMDataTableType.INS_APDEX_DATA.getLookupInfo(DataType.RAW, appId) + " WHERE instanceid = ?")) {
            ps.setLong(1, instanceId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                // 4 + 2 = 6 requests, 1 error, 400 + 20 = 420 ms, min of 50 and 5 is 5, max of 200
                // and 15 is 200.
                assertEquals("6 1 420 5 200", rs.getLong(1) + " " + rs.getLong(2) + " " + rs.getLong(3) + " " + rs.getLong(4) + " " + rs.getLong(5));
            }
        }

        // app logs are on by default: the list takes the TRANSACTIONS rows of the metric log (its shape differs from the table path's)
        List<?> txns = (List<?>) TxnAPI.getTxnsDataList("/apminsight/app/" + appId + "/txn" + window + "/AT=responsetime/LS=10", null, null, null);
        // /checkout is expected first, with a 100 ms average against 10 ms for /cart.
        JSONObject slowest = (JSONObject) txns.get(0);
        JSONObject rt = (JSONObject) slowest.get("response_time_data");
        assertNotNull(rt, txns.toString());
        assertEquals("/checkout 5 100.0", ((JSONObject) slowest.get("info")).get("transaction_name") + " " + rt.get("request_count") + " "
                + rt.get("response_time")); // 4 requests + 1 error, 400 ms over 4
        // the table view's total counts the application's transactions; an all-traces origin name finds the transaction
        JSONObject table = (JSONObject) TxnAPI.getTxnsDataList("/apminsight/app/" + appId + "/txn/VT=table/AT=responsetime" + window, null, null, null);
        // Both stored transactions are counted, and the total is a Long.
        assertEquals(2L, table.get("total_count"), table.toJSONString());
        // The origin name "transaction/http//checkout" resolves to the id read from
        // APM_TRANSACTION.
        assertEquals(txnId, TxnAPI.getTxnInfo("/apminsight/app/" + appId + "/txn", true, "transaction/http//checkout", false).get("transaction_id"));
    }
}
