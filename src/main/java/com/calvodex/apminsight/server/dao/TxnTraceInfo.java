package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * One transaction trace as the trace screens show it, read from a trace row in one of the forms the
 * readers get:
 * <ul>
 * <li>a map of a TRACE_INFO_META row (column names) or of an s247apmtraces log row (log key names);</li>
 * <li>a trace list row of the get.traces.by* templates (0 traceinfoid, 1 ct, 2 transactionid,
 * 3 instanceid, 4 rt, 5 tracetype, 6 cpu, 7 sqltime, 8 exccount, 9 extcount, 10 sqlcount, 11 httpcode,
 * 12 bytesin, 13 bytesout, 14 memalloc, 15 threadname, 16 threadid, 17 distributedtracecount, 18 params,
 * 19 traceid, 20 url, 21 transactionname, ...);</li>
 * <li>a "trace info row" of the log store (17 values: 0 instanceid, 1 collectiontime, 2 transactionid,
 * 3 responsetime, 4 cputime, 5 sqltime, 6 exceptioncount, 7 externalcomponentcount, 8 iserrortrace,
 * 9 httpstatuscode, 10 bytesin, 11 bytesout, 12 memoryallocated, 13 distributedtracecount, 14 traceid,
 * 15 transactionname, 16 parameters).</li>
 * </ul>
 */
public class TxnTraceInfo {

    /** Length of the log store's trace info row. */
    public static final int LOG_TRACE_ROW_LENGTH = 17;

    /**
     * Holds only non-null values, since put drops nulls. A key present here always has a value,
     * and absent keys are left out of the JSON.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public TxnTraceInfo(Map traceDetails) {
        // Each value comes from the first key of its list whose value is not null. For example, a
        // row with both "responsetime" and "rt" gives responsetime. An empty text is not null, so
        // it still wins.
        put("trace_info_id", first(traceDetails, "traceinfoid", "trace_info_id"));
        put("trace_id", first(traceDetails, "traceid", "trace_id"));
        put("instance_id", first(traceDetails, "instanceid", "instance_id"));
        put("application_id", first(traceDetails, "applicationid", "application_id"));
        put("transaction_id", first(traceDetails, "transactionid", "transaction_id"));
        put("transaction_name", first(traceDetails, "transactionname", "exacttransactionname", "transaction_name"));
        put("collection_time", first(traceDetails, "collectiontime", "ct", "datacollectiontime", "collection_time"));
        put("response_time", first(traceDetails, "responsetime", "rt", "response_time"));
        put("cpu_time", first(traceDetails, "cputime", "cpu", "cpu_time"));
        put("sql_time", first(traceDetails, "sqltime", "sql_time"));
        put("sql_count", first(traceDetails, "sqlcount", "sql_count"));
        put("exception_count", first(traceDetails, "exccount", "exceptioncount", "exception_count"));
        put("external_component_count", first(traceDetails, "extcompcount", "extcount", "externalcomponentcount", "external_component_count"));
        put("http_code", first(traceDetails, "httpcode", "httpstatuscode", "http_code"));
        put("bytes_in", first(traceDetails, "bytesin", "bytes_in"));
        put("bytes_out", first(traceDetails, "bytesout", "bytes_out"));
        put("memory_allocated", first(traceDetails, "memalloc", "memoryallocated", "memory_allocated"));
        put("thread_name", first(traceDetails, "threadname", "thread_name"));
        put("thread_id", first(traceDetails, "threadid", "thread_id"));
        put("distributed_trace_count", first(traceDetails, "distributedtracecount", "distributed_trace_count"));
        put("url", first(traceDetails, "url"));
        put("trace_type", first(traceDetails, "tracetype", "trace_type"));
        put("is_error", first(traceDetails, "iserrortrace", "is_error"));
        put("params", first(traceDetails, "params", "parameters"));
        put("db_query_count", first(traceDetails, "db_query_count"));
    }

    public TxnTraceInfo(Object[] traceRow) {
        // Only the length tells the layouts apart: exactly 17 values is always read as the log
        // store row, any other length as a trace list row.
        if (traceRow.length == LOG_TRACE_ROW_LENGTH) {
            put("instance_id", traceRow[0]);
            put("collection_time", traceRow[1]);
            put("transaction_id", traceRow[2]);
            put("response_time", traceRow[3]);
            put("cpu_time", traceRow[4]);
            put("sql_time", traceRow[5]);
            put("exception_count", traceRow[6]);
            put("external_component_count", traceRow[7]);
            put("is_error", traceRow[8]);
            put("http_code", traceRow[9]);
            put("bytes_in", traceRow[10]);
            put("bytes_out", traceRow[11]);
            put("memory_allocated", traceRow[12]);
            put("distributed_trace_count", traceRow[13]);
            put("trace_id", traceRow[14]);
            put("transaction_name", traceRow[15]);
            put("params", traceRow[16]);
        } else {
            // Index 22 (key_transaction_id) follows the 22 documented list columns. Values past
            // index 22 are ignored.
            String[] keys = {"trace_info_id", "collection_time", "transaction_id", "instance_id", "response_time", "trace_type", "cpu_time", "sql_time",
                "exception_count", "external_component_count", "sql_count", "http_code", "bytes_in", "bytes_out", "memory_allocated", "thread_name",
                "thread_id", "distributed_trace_count", "params", "trace_id", "url", "transaction_name", "key_transaction_id"};
            // A shorter row fills only the leading keys. The later ones stay absent rather than
            // null.
            for (int i = 0; i < keys.length && i < traceRow.length; i++) {
                put(keys[i], traceRow[i]);
            }
        }
    }

    /**
     * null when none of the keys has a non-null value. The map itself must not be null.
     */
    private static Object first(Map map, String... keys) {
        for (String key : keys) {
            Object value = map.get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private void put(String key, Object value) {
        if (value == null) {
            return;
        }
        // Only text parameters are parsed; a map or list already read is kept as it is. An empty
        // text stays "", and text that parses to nothing stays as the original text.
        if ("params".equals(key) && value instanceof String) {
            // parameters are kept as JSON text; an unreadable text stays as it is
            Object parsed = StringUtils.isEmptyString((String) value) ? null : JSONValue.parse((String) value);
            value = parsed != null ? parsed : value;
        }
        values.put(key, value);
    }

    /**
     * The trace as JSON. Without {@code detailed} only the identification and the times are given
     * (ids, name, collection/response/cpu time); with it every value the row had.
     */
    public JSONObject getDataAsJSON(boolean detailed) {
        JSONObject json = new JSONObject();
        if (detailed) {
            json.putAll(values);
        } else {
            // The summary keys. One the row did not have is left out, not given as null.
            for (String key : new String[]{"trace_info_id", "trace_id", "instance_id", "transaction_id", "transaction_name", "collection_time",
                "response_time", "cpu_time"}) {
                if (values.containsKey(key)) {
                    json.put(key, values.get(key));
                }
            }
        }
        return json;
    }
}
