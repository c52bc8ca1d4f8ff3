/*
 * Builds one application with one instance. It then feeds one minute of metric data and one error
 * trace, dated ten minutes in the past, through the collector's operation handler. The tests read
 * this data back through DBOperationsAPI, ExceptionAPI and AppParamAPI, and in one case through
 * the API servlet with stub request and response, checking counts, averages and traces. All tests
 * share the static appId and window set up in @BeforeAll.
 */
package com.me.apminsight.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.apminsight.client.servlets.APMInsightAPIServlet;
import com.calvodex.apminsight.client.servlets.ServletStubs;
import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightOperationHandler;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DBOperationsAPI, ExceptionAPI and AppParamAPI over one metric upload and one error trace stored by the collector's code (app logs on). */
class DBExceptionParamAPITest {

    private static long appId;
    private static String window;

    @BeforeAll
    static void application() throws Exception {
        System.setProperty("db.schema", "apminsight_test");
        Map info = (Map) new JSONParser().parse("{\"application.name\":\"dbexc-" + System.nanoTime() + "\",\"application.type\":\"JAVA\","
                + "\"hostname\":\"web-01\",\"port\":8080,\"agent.version\":\"6.4\"}");
        appId = ApmInsightMOCreater.checkAndCreateApplication(info);
        long insId = ApmInsightMOCreater.checkAndCreateInstance(appId, info, -1L, false, false);
        // The current time is floored to the minute and moved back ten minutes: at 12:34:56 this
        // gives 12:24:00. The window runs from 30 minutes before that to 5 minutes after, so it
        // holds the uploaded minute and the trace at minute + 5 s.
        long minute = (System.currentTimeMillis() / 60000L - 10) * 60000L;
        window = "/ST=" + (minute - 30 * 60000L) + "/ET=" + (minute + 5 * 60000L);
        OperationContext ctx = new OperationContext(minute, minute + 60000L, insId);
        APMInsightOperationHandler handler = new APMInsightOperationHandler();
        // The select row gives 6 requests, 1 error and 120 ms in total. The insert row, with no
        // transaction, makes a second operation. The exception counts 2 on /orders, and the
        // parameter has count 5, value 25, min 1 and max 9.
        handler.handleMetricData(new JSONParser().parse("[{\"type\":\"txn\",\"name\":\"/orders\",\"requestcount\":10,\"errorcount\":2,\"responsetime\":1000},"
                + "{\"type\":\"db\",\"operation\":\"select\",\"table\":\"orders\",\"component\":\"MYSQL\",\"host\":\"db\",\"port\":3306,\"txn\":\"/orders\","
                + "\"requestcount\":6,\"errorcount\":1,\"responsetime\":120,\"minresponsetime\":5,\"maxresponsetime\":50},"
                + "{\"type\":\"db\",\"operation\":\"insert\",\"table\":\"payments\",\"component\":\"MYSQL\",\"host\":\"db\",\"port\":3306,\"requestcount\":2,\"responsetime\":80},"
                + "{\"type\":\"exception\",\"name\":\"java.lang.NullPointerException\",\"txn\":\"/orders\",\"errorcount\":2},"
                + "{\"type\":\"param\",\"name\":\"cart.size\",\"paramtype\":1,\"paramcount\":5,\"paramvalue\":25,\"minparamvalue\":1,\"maxparamvalue\":9}]"), ctx);
        // The stack trace is a JSON string inside the JSON text inside a Java string, hence the
        // two levels of escaping.
        handler.handleTraceData(new JSONParser().parse("[{\"transactionname\":\"/orders\",\"collectiontime\":" + (minute + 5000) + ",\"responsetime\":250,"
                + "\"iserrortrace\":true,\"exceptioncount\":1,\"exceptions\":{\"java.lang.NullPointerException\":[{\"message\":\"cart is null\"}]},"
                + "\"stacktrace\":\"{\\\"java.lang.NullPointerException\\\":[[\\\"com.shop.Cart\\\",\\\"total\\\",\\\"Cart.java\\\",42]]}\"}]"), ctx);
    }

    /**
     * appId is appended to the SQL text, so each query passed here ends with "APPLICATIONID = ".
     * The first value is taken as a Number and widened to long.
     */
    private static long id(String sql) throws Exception {
        return ((Number) SQLQueryAPI.getFirstValue(sql + appId, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter())).longValue();
    }

    /** Calls the API servlet as the program joins it; returns the JSON body. */
    private static String call(String pathInfo) throws Exception {
        ServletStubs.Response response = new ServletStubs.Response();
        // The request is built from the path info alone and sent through the servlet's service
        // method. The JSON body is read from the stub response.
        new APMInsightAPIServlet().service(new ServletStubs.Request().pathInfo(pathInfo).build(), response.stub);
        return response.text();
    }

    @Test
    void dbOperationRawDataReportAndTableCount() throws Exception {
        // The operation was uploaded as "select" and is looked up here as 'SELECT'.
        long opId = id("SELECT DBOPERATIONID FROM APM_DBOPERATION WHERE OPERATIONNAME = 'SELECT' AND APPLICATIONID = ");
        JSONObject report = (JSONObject) DBOperationsAPI.getDboRawDataCSV("/apminsight/app/" + appId + "/dbo/" + opId + window, null);
        List<?> details = (List<?>) report.get("details");
        assertEquals(1, details.size(), report.toJSONString());
        // Expects 6 requests and 1 error, and an average of 120 / 6 = 20.0.
        assertEquals("6 1 20.0", ((Map<?, ?>) details.get(0)).get("count") + " " + ((Map<?, ?>) details.get(0)).get("error_count") + " "
                + ((Map<?, ?>) details.get(0)).get("avgrt"));
        // the table view's total is the number of the application's operations
        JSONObject table = (JSONObject) DBOperationsAPI.getDBOperationsDataList("/apminsight/app/" + appId + "/dbo/VT=table/AT=Throughput" + window, null);
        // The application has two operations, select and insert, so both the total and the table
        // rows are 2.
        assertEquals("2 2", table.get("total_count") + " " + ((List<?>) table.get("tabledata")).size(), table.toJSONString());
    }

    @Test
    void exceptionListCountsTheUploadAndCarriesTheErrorTrace() throws Exception {
        long excId = id("SELECT EXCEPTIONID FROM APM_EXCEPTION WHERE APPLICATIONID = ");
        List<?> list = (List<?>) ExceptionAPI.getExceptionsDataList("/apminsight/app/" + appId + "/exc" + window, "Null", 2);
        assertEquals(1, list.size(), list.toString());
        Map<?, ?> exc = (Map<?, ?>) list.get(0);
        // The count of 2 comes from the upload, and the single trace is the error trace.
        assertEquals("2 1", exc.get("count") + " " + ((List<?>) exc.get("traces")).size(), list.toString());
        // the transactions that threw it, each with its traces of that exception
        List<?> txns = (List<?>) ExceptionAPI.getTransactionByExceptionCount("/apminsight/app/" + appId + "/exc/" + excId + window, 2, null);
        // The first transaction's value is the exception's count of 2, and it carries the one
        // error trace.
        assertEquals("2 1", ((Map<?, ?>) txns.get(0)).get("value") + " " + ((List<?>) ((Map<?, ?>) txns.get(0)).get("traces")).size(), txns.toString());
        // the exception log names the transaction in the all-traces form its readers split ("transaction/http//orders")
        List<?> byName = (List<?>) ExceptionAPI.getTransactionByExceptionCount("/apminsight/app/" + appId + "/exc" + window, 2, null, true, "java.lang.NullPointerException");
        assertEquals("/orders", ((Map<?, ?>) ((Map<?, ?>) byName.get(0)).get("info")).get("transaction_name"), byName.toString());
        // the recent stack trace names its transaction as a JSON object
        JSONObject recent = (JSONObject) new JSONParser().parse(call("/ExceptionAPI/getRecentExceptionTrace/apminsight/app/" + appId + "/exc/" + excId + window));
        assertEquals("/orders 1", ((Map<?, ?>) recent.get("transaction_info")).get("transaction_name") + " " + recent.get("count"), recent.toJSONString());
    }

    /** The errors list holds the HTTP errors only, not the uploaded exception. */
    @Test
    void errorListLeavesOutTheExceptions() throws Exception {
        List<?> errors = (List<?>) ExceptionAPI.getErrorsList("/apminsight/app/" + appId + "/err" + window);
        // The upload's errorcount of 2 on /orders does not make any entry here.
        assertEquals(0, errors.size(), errors.toString());
    }

    @Test
    void appParamListGivesTheUploadedFigures() throws Exception {
        List<?> params = (List<?>) AppParamAPI.getAppParamDataList("/apminsight/app/" + appId + "/param" + window, "cart");
        // The parameter's figures come back as uploaded, with value, min and max as doubles: 25.0,
        // 1.0 and 9.0.
        assertEquals("cart.size 5 25.0 1.0 9.0", ((Map<?, ?>) params.get(0)).get("name") + " " + ((Map<?, ?>) params.get(0)).get("count") + " "
                + ((Map<?, ?>) params.get(0)).get("value") + " " + ((Map<?, ?>) params.get(0)).get("min") + " " + ((Map<?, ?>) params.get(0)).get("max"));
    }
}
