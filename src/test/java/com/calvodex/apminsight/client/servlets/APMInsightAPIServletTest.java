/*
 * Tests how APMInsightAPIServlet binds the view URI and query parameters to a chosen API method,
 * which HTTP status and error code doGet writes for refused and unknown calls, and how toJSON
 * writes rows and maps. Requests and responses come from ServletStubs.
 */
package com.calvodex.apminsight.client.servlets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import com.me.apminsight.client.api.ApmApiException;

class APMInsightAPIServletTest {

    private static HttpServletRequest request(String pathInfo, Map<String, String> params) {
        return new ServletStubs.Request().pathInfo(pathInfo).params(params).build();
    }

    /** Calls the servlet; returns {status, body}. */
    private static Object[] call(String pathInfo, Map<String, String> params) throws Exception {
        ServletStubs.Response response = new ServletStubs.Response();
        // The response stub records the status and body that doGet writes, and both are read back
        // only after the call returns.
        new APMInsightAPIServlet().doGet(request(pathInfo, params), response.stub);
        return new Object[]{response.status, response.text()};
    }

    /** The view URI goes to requestURI, the query parameters to the others by name and type. */
    @Test
    void bindsViewUriAndQueryParametersByName() throws Exception {
        Class<?> api = Class.forName("com.me.apminsight.client.api.ExceptionAPI");
        Map<String, String> params = new HashMap<>();
        params.put("search", "Null");
        params.put("traceCount", "5");
        params.put("alltraces", "true");
        Method m = APMInsightAPIServlet.findMethod(api, "getExceptionsDataList", request("/x", params));
        Object[] args = APMInsightAPIServlet.bindArguments(m, "/apminsight/app/3/exc", request("/x", params));
        // There are nine arguments. The view URI comes first, "search" stays a String,
        // "traceCount" becomes the Integer 5 and "alltraces" becomes Boolean.TRUE. Every parameter
        // absent from the query is null.
        assertEquals(9, args.length);
        assertArrayEquals(new Object[]{"/apminsight/app/3/exc", "Null", 5, null, null, Boolean.TRUE, null, null, null}, args);

        // The lambda reads params after this change, so binding meets the non-numeric "five" and
        // must throw ApmApiException rather than bind it.
        params.put("traceCount", "five");
        assertThrows(ApmApiException.class, () -> APMInsightAPIServlet.bindArguments(m, "/apminsight/app/3", request("/x", params)));
    }

    /** An API method that answers with an error response gives its HTTP status and JSON error. */
    @Test
    void callsTheMethodAndAnswersErrorsWithStatus() throws Exception {
        // The path info is the API class, then the method, then the view URI. This call must
        // answer 400 with error code 1002, and an unknown API class must answer 404 with 1003.
        Object[] refused = call("/TracesAPI/getSlowTxnTraces/apminsight/app/1/TW=99", Map.of("search", "x"));
        assertEquals(400, refused[0]);
        assertTrue(((String) refused[1]).contains("\"error_code\":1002"), (String) refused[1]);

        Object[] unknown = call("/NoSuchAPI/get/apminsight/app/1", Map.of());
        assertEquals(404, unknown[0]);
        assertTrue(((String) unknown[1]).contains("\"error_code\":1003"));
    }

    /** API methods return List<Object[]> rows: they are written as nested JSON arrays. */
    @Test
    void writesRowsAndMapsAsJson() {
        Map<String, Object> map = new HashMap<>();
        map.put("rows", Arrays.asList(new Object[]{1L, "a\"b", null}, new Object[]{2.5, true}));
        // The embedded quote is escaped, null is written as null, and each Object[] row becomes an
        // inner array.
        assertEquals("{\"rows\":[[1,\"a\\\"b\",null],[2.5,true]]}", APMInsightAPIServlet.toJSON(map));
    }
}
