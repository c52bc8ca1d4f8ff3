/*
 * Checks which request attributes TxnInfoProcessor captures from a transaction's JSON, as judged
 * by a RequestAttributeEvaluator. The first test reads the results through their string forms, in
 * the order the attributes were given. The second test passes the processed transaction, with its
 * spans, to TraceSpanProcessor and checks that the stored root span keeps the captured value and
 * the error flag.
 */
package com.me.apminsight.client.api.data.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.apminsight.framework.request.attribute.RequestAttributesConstants.FieldType;
import com.calvodex.apminsight.framework.request.attribute.RequestAttributesConstants.RequestAttributeType;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.APMRequestAttributeResult;
import com.calvodex.apminsight.server.dataprocessor.RequestAttributeEvaluator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

/** Request attributes captured from a transaction by TxnInfoProcessor with the evaluator. */
class RequestAttributeCaptureTest {

    /**
     * Builds an enabled attribute named "attr" plus its id, with its criteria parsed from a JSON
     * array string.
     */
    private static APMRequestAttribute attribute(long id, RequestAttributeType source, String key, FieldType type, String criteria) throws Exception {
        return new APMRequestAttribute(id, "attr" + id, source, key, type, null, (JSONArray) new JSONParser().parse(criteria), true);
    }

    @Test
    void capturesHeaderQueryAndCodeWhenTheirCriteriaHold() throws Exception {
        // The transaction carries a query string, two headers and code 503, enough for each
        // attribute below to hit or miss.
        JSONObject txn = (JSONObject) new JSONParser().parse("{\"t_name\":\"/orders/list\",\"http_method_name\":\"POST\",\"httpcode\":503,"
                + "\"http_query_str\":\"page=3&tenant=acme%20co\",\"http_headers\":{\"X-Tenant\":\"acme\",\"User-Agent\":\"curl\"}}");
        List<APMRequestAttribute> attributes = Arrays.asList(
                // header name case ignored; criterion on another source (method) holds
                attribute(1, RequestAttributeType.REQUEST_HEADER, "x-tenant", FieldType.STRING,
                        "[{\"source\":\"HTTP_METHOD\",\"operator\":\"equals\",\"value\":\"POST\"}]"),
                // numeric from the query string
                attribute(2, RequestAttributeType.QUERY_STRING, "page", FieldType.NUMERIC, "[]"),
                // criterion fails: not captured
                attribute(3, RequestAttributeType.QUERY_STRING, "tenant", FieldType.STRING,
                        "[{\"operator\":\"starts_with\",\"value\":\"beta\"}]"),
                // captured and marks the request as an error
                attribute(4, RequestAttributeType.HTTP_CODE, null, FieldType.NUMERIC,
                        "[{\"operator\":\"greater_than\",\"value\":499},{\"mark_as_error\":true}]"),
                // non-numeric value of a numeric attribute: not captured
                attribute(5, RequestAttributeType.REQUEST_HEADER, "user-agent", FieldType.NUMERIC, "[]"));

        // The processor holds the transaction, and processRequestAttribute stores its results for
        // getRequestAttributes to return.
        TxnInfoProcessor processor = new TxnInfoProcessor(txn);
        processor.processRequestAttribute(attributes, new RequestAttributeEvaluator());

        StringBuilder captured = new StringBuilder();
        // Each result's string form gives a str_ or num_ prefix, the attribute id and the value,
        // plus " (error)" when the result marks an error.
        for (APMRequestAttributeResult r : processor.getRequestAttributes()) {
            captured.append(r).append(';');
        }
        // Attribute 3 is dropped because its value does not start with "beta", and attribute 5 is
        // dropped because "curl" is not numeric.
        assertEquals("str_1=acme;num_2=3;num_4=503 (error);", captured.toString());
    }

    /** A captured attribute that does not mark an error leaves the agent's error flag on the root span. */
    @Test
    void rootSpanKeepsTheAgentsErrorFlag() throws Exception {
        JSONParser parser = new JSONParser();
        TxnInfoProcessor txn = new TxnInfoProcessor((JSONObject) parser.parse("{\"t_name\":\"/orders\",\"httpcode\":200,\"s_time\":1,\"e_time\":9,\"trace_id\":\"t\"}"));
        // Code 200 with empty criteria is captured, but marks no error.
        txn.processRequestAttribute(Arrays.asList(attribute(1, RequestAttributeType.HTTP_CODE, null, FieldType.NUMERIC, "[]")), new RequestAttributeEvaluator());
        JSONObject methods = (JSONObject) parser.parse("{\"span_info\":[{\"si\":\"s1\",\"st\":1,\"et\":9,\"pr\":1,\"ie\":1,\"cn\":\"JAVA\"}]}");
        MethodInfoProcessor spans = new MethodInfoProcessor(methods);
        // The one-entry config is given as a mutable HashMap copy.
        spans.applyConfigInfo(new HashMap<>(Map.of("sql.capture.enabled", false)), new JSONObject());
        // Combines the spans and the transaction into the stored trace; its span_data list starts
        // with the root span.
        JSONObject stored = new TraceSpanProcessor().processInstanceTrace(new JSONObject(), spans, txn, null);
        JSONObject root = (JSONObject) ((List<?>) stored.get("span_data")).get(0);
        // The root span holds the captured code 200 under num_1 and keeps err true even though the
        // attribute marked no error.
        assertEquals("200 true", root.get("num_1") + " " + root.get("err"));
    }
}
