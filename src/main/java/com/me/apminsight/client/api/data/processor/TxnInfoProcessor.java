/*
 * TxnInfoProcessor wraps one JSON transaction record and rewrites it in place through a series of
 * steps: it builds the URL, masks numeric name segments, prefixes the name by type, computes the
 * duration, filters header and parameter maps into Key/Value arrays, zeroes metrics that config
 * disables, flags errors and key headers, and evaluates request attributes. Every step reads and
 * writes the shared transaction_info object, so call order matters. The header methods replace
 * maps with arrays. checkEssentialHeaders needs those arrays, while processRequestAttribute casts
 * the same entries to Map and so must run first.
 */
package com.me.apminsight.client.api.data.processor;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.APMRequestAttributeResult;
import com.calvodex.apminsight.server.dataprocessor.RequestAttributeEvaluator;
import com.calvodex.apminsight.server.schema.RawTableSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TxnInfoProcessor {

    /**
     * The record every method reads and mutates; the constructor replaces this initial empty
     * object with the caller's object, not a copy.
     */
    JSONObject transaction_info = new JSONObject();
    /**
     * Compared against the record's long "transaction_type"; a missing type fails on unboxing in
     * every method that reads it.
     */
    static long transactionTypeBackground = 0;
    static long transactionTypeWeb = 1;
    static String webTransactionPrefix = "transaction/http/";
    static String backgroundtransactionPrefix = "transaction/bckgrnd/";
    /**
     * Starts empty and is replaced only when processRequestAttribute evaluates a non-empty
     * attribute list.
     */
    List<APMRequestAttributeResult> requestAttributes = new ArrayList<>();

    public TxnInfoProcessor(JSONObject transaction_info) {
        this.transaction_info = transaction_info;
    }

    public JSONObject getTxnInfo() {
        return transaction_info;
    }

    /**
     * Reads t_name as it stands, so calling this before formatTransactionName keeps the type
     * prefix out of url. Example: web type, http_host "shop:8080", t_name "cart" gives
     * "shop:8080/cart"; without a host or for background type it gives "/cart".
     */
    public void setExactURL() {
        String transaction = (String) transaction_info.get("t_name");
        if ((long) transaction_info.get("transaction_type") == transactionTypeWeb && transaction_info.get("http_host") != null) {
            if (transaction.startsWith("/")) {
                transaction_info.put("url", transaction_info.get("http_host") + transaction);
            } else {
                transaction_info.put("url", transaction_info.get("http_host") + "/" + transaction);
            }

        } else {

            if (transaction.startsWith("/")) {
                transaction_info.put("url", transaction);

            } else {
                transaction_info.put("url", "/" + transaction);
            }
        }

    }

    public void obfuscateURL(JSONObject config) {
        //rewrites the transaction name so that segments containing a number become *, consecutive ones collapsed

        String transaction = (String) transaction_info.get("t_name");
        String urlObfuscationPattern = ".*\\d.*";
        // split drops trailing empty strings but keeps a leading one, so "/api/v2/42/7/items"
        // yields "", "api", "v2", "42", "7", "items".
        String[] txnNameSegments = transaction.split("/");
        List<String> unobfuscateList = new ArrayList<>();
        // Exempt segments are matched exactly against the comma-separated setting, without
        // trimming spaces.
        String txnKeywordSkipGrouping = (String) config.get("transaction.keyword.skip.grouping");
        if (!StringUtils.isEmptyString(txnKeywordSkipGrouping)) {
            unobfuscateList = Arrays.asList(((String) config.get("transaction.keyword.skip.grouping")).split(","));
        }

        String formattedTxn = "";
        // Tracks whether the last emitted segment was "*", so a run of numeric segments collapses
        // into one "*".
        Boolean prevSegementObfuscated = new Boolean(false);
        Pattern pattern = Pattern.compile(urlObfuscationPattern);

        for (String segment : txnNameSegments) {
            Matcher matcher = pattern.matcher(segment);
            if (matcher.matches() && !unobfuscateList.contains(segment)) {
                if (prevSegementObfuscated.equals(false)) {
                    formattedTxn += "*" + "/";
                    prevSegementObfuscated = new Boolean(true);
                }
            } else {
                formattedTxn += segment + "/";
                prevSegementObfuscated = new Boolean(false);
            }
        }
        // Removes the slash appended after the final segment; an empty t_name becomes "" here.
        formattedTxn = formattedTxn.substring(0, formattedTxn.length() - 1);
        transaction_info.put("t_name", formattedTxn);

    }

    /**
     * Only ever sets errorTransaction to true; a non-error result leaves any earlier value
     * untouched.
     */
    public boolean checkIfTransactionIsError(JSONObject span_info) {
        // Codes of 400 and above count here. A nonzero "ie" on the span also marks the
        // transaction as an error.
        if (transaction_info.get("httpcode") != null && (long) transaction_info.get("httpcode") >= 400) {
            transaction_info.put("errorTransaction", true);
            return true;
        } else if (span_info.get("ie") != null && (long) span_info.get("ie") != 0) {
            transaction_info.put("errorTransaction", true);
            return true;
        } else {
            return false;
        }

    }

    /**
     * The prefixes already end in "/", so both branches produce a double slash: "cart" and "/cart"
     * both become "transaction/http//cart". Types other than 0 and 1 leave the name unchanged.
     */
    public void formatTransactionName() {
        String txnName = (String) transaction_info.get("t_name");
        if ((long) transaction_info.get("transaction_type") == transactionTypeWeb) {
            if (txnName.startsWith("/")) {
                transaction_info.put("t_name", webTransactionPrefix + txnName);
            } else {
                transaction_info.put("t_name", webTransactionPrefix + "/" + txnName);
            }
        } else if ((long) transaction_info.get("transaction_type") == transactionTypeBackground) {
            if (txnName.startsWith("/")) {
                transaction_info.put("t_name", backgroundtransactionPrefix + txnName);
            } else {
                transaction_info.put("t_name", backgroundtransactionPrefix + "/" + txnName);
            }
        }

    }

    public void setTransactionDuration() {
        // Both times must be present as longs; for example s_time 1200 and e_time 1500 give 300.
        transaction_info.put("transactionDuration", (long) transaction_info.get("e_time") - (long) transaction_info.get("s_time"));
    }

    public void processRequestHeaders(JSONObject config) {
        String[] defaultHttpheaderPreserve = {"headerSITE24X7SYNTHETICKEY"};
        String[] defaultHttpheaderIgnore = {"headerXSITE24X7RUMAPPKEY", "headerXSITE24X7RUMTRACEID", "headerXSITE24X7ID",};
        Map<String, Object> httpheaders = (HashMap) transaction_info.get("http_headers");
        // Read before the record flag is checked, so this setting must exist as a string even when
        // recording is off.
        String[] WebtransactionTraceRequestHeadersIgnoreList = ((String) config.get("webtransaction.trace.request.headers.ignore")).split(",");
        Map<String, Object> headerPreserve = new HashMap<>();

        // With recording on, the fixed ignore names and the configured ones (trimmed) are removed
        // from the record's own map, and what remains is kept.
        if ((Boolean) config.get("webtransaction.trace.request.headers.record") && httpheaders != null) {
            for (String headerIgnore : defaultHttpheaderIgnore) {
                httpheaders.remove(headerIgnore.trim());
            }
            for (String headerIgnore : WebtransactionTraceRequestHeadersIgnoreList) {

                httpheaders.remove(headerIgnore.trim());
            }
            headerPreserve = httpheaders;

        } else {

            // With recording off or no headers, only the single preserved header survives, if
            // present.
            for (String headerIgnore : defaultHttpheaderPreserve) {
                if (httpheaders != null) {
                    if (httpheaders.containsKey(headerIgnore)) {
                        headerPreserve.put(headerIgnore, (String) httpheaders.get(headerIgnore));
                    }
                }
            }
        }
        JSONArray http_headers_list = getCustomAndInputParams(headerPreserve);
        // Replaces the map with a Key/Value array, which is the shape checkEssentialHeaders
        // expects.
        transaction_info.put("http_headers", http_headers_list);
    }

    public void processResponseHeaders(JSONObject config) {
        processHeaders(config, "http_resp_headers", "webtransaction.trace.response.headers.ignore", "webtransaction.trace.response.headers.record");
    }

    public void processExtRequestHeaders(JSONObject config) {
        processHeaders(config, "ext_http_headers", "webtransaction.trace.ext.request.headers.ignore", "webtransaction.trace.ext.request.headers.record");
    }

    public void processExtResponseHeaders(JSONObject config) {
        processHeaders(config, "ext_http_resp_headers", "webtransaction.trace.ext.response.headers.ignore", "webtransaction.trace.ext.response.headers.record");
    }

    /**
     * Generic form of processRequestHeaders for the key named by headerType. The ignore-list and
     * record-flag arguments are config keys, not values, and both settings must be present.
     */
    public void processHeaders(JSONObject config, String headerType, String headersIgnoreList, String headersRecordFlag) {
        String[] defaultHttpheaderPreserve = {"headerSITE24X7SYNTHETICKEY"};
        String[] defaultHttpheaderIgnore = {"headerXSITE24X7RUMAPPKEY", "headerXSITE24X7RUMTRACEID", "headerXSITE24X7ID",};

        Map<String, Object> httpHeaders = (transaction_info.get(headerType) != null) ? (HashMap) transaction_info.get(headerType) : null;
        String[] headersIgnoreListArray = ((String) config.get(headersIgnoreList)).split(",");
        Map<String, Object> headerPreserve = new HashMap<>();

        if ((Boolean) config.get(headersRecordFlag) && httpHeaders != null) {
            for (String headerIgnore : defaultHttpheaderIgnore) {
                httpHeaders.remove(headerIgnore.trim());
            }

            for (String headerIgnore : headersIgnoreListArray) {
                httpHeaders.remove(headerIgnore.trim());
            }
            headerPreserve = httpHeaders;

        } else {

            for (String defaultPreservedHeader : defaultHttpheaderPreserve) {
                if (httpHeaders != null && httpHeaders.containsKey(defaultPreservedHeader)) {
                    headerPreserve.put(defaultPreservedHeader, (String) httpHeaders.get(defaultPreservedHeader));
                }
            }
        }
        JSONArray httpHeadersList = getCustomAndInputParams(headerPreserve);
        transaction_info.put(headerType, httpHeadersList);
    }

    /**
     * Iterates in the map's own order. Values that are neither String nor JSONArray become "". A
     * one-element array ["a"] becomes a; a longer one like ["a","b"] keeps its inner quotes and
     * comma, giving a","b.
     */
    public static JSONArray getCustomAndInputParams(Map<String, Object> headerPreserve) {

        JSONArray http_headers_list = new JSONArray();
        String httpparams = "";
        for (Map.Entry<String, Object> entry : headerPreserve.entrySet()) {
            JSONObject eachEntry = new JSONObject();
            String value = "";
            if (entry.getValue() instanceof String) {

                value = (String) entry.getValue();
            } else if (entry.getValue() instanceof JSONArray) {
                value = entry.getValue().toString();

            }
            value = value.replace("[\"", "").replace("\"]", "");
            eachEntry.put("Key", entry.getKey());
            eachEntry.put("Value", value);
            http_headers_list.add(eachEntry);
        }

        return http_headers_list;
    }

    /**
     * Converts the record's own parameters to the Key/Value array form; a missing key leaves the
     * record unchanged.
     */
    public void processCustomParams(JSONObject config) {
        JSONObject custom_params = (JSONObject) transaction_info.get("custom_params");
        if (!transaction_info.containsKey("custom_params")) {
            return;
        }
        JSONArray custom_params_list = getCustomAndInputParams(custom_params);
        transaction_info.put("custom_params", custom_params_list);
    }

    /**
     * Uses the key "http_input_parms", which differs from the "http_input_params" key handled by
     * processInputParams.
     */
    public void processRequestParams(JSONObject config) {
        JSONObject http_params = (JSONObject) transaction_info.get("http_input_parms");
        if (!transaction_info.containsKey("http_input_parms")) {
            return;
        }
        JSONArray http_params_list = getCustomAndInputParams(http_params);
        transaction_info.put("http_input_parms", http_params_list);

    }

    public void processInputParams(JSONObject config) {
        // Like the header methods, this ignore setting must exist even when recording is off;
        // names here are removed exactly, without trimming.
        String[] WebtransactionTraceInputParamsIgnoreList = ((String) config.get("webtransaction.trace.input.params.ignore")).split(",");
        if ((Boolean) config.get("webtransaction.trace.input.params.record")) {
            JSONObject http_input_params = (JSONObject) transaction_info.get("http_input_params");
            if (http_input_params == null) {
                return;
            }

            for (String InputParamsIgnore : WebtransactionTraceInputParamsIgnoreList) {
                http_input_params.remove(InputParamsIgnore);
            }
            transaction_info.put("http_input_params", http_input_params);
        } else {
            // With recording off, parameters are replaced by an empty object rather than removed.
            transaction_info.put("http_input_params", new JSONObject());
        }

    }

    public void processCPUTime(JSONObject config) {
        // The flag for a type is read only when the record has that type; other types keep their
        // cpuTime.
        if ((long) transaction_info.get("transaction_type") == transactionTypeWeb && !(Boolean) config.get("webtransaction.record.cputime.enabled")) {
            transaction_info.put("cpuTime", 0);
        } else if ((long) transaction_info.get("transaction_type") == transactionTypeBackground && !(Boolean) config.get("bgtransaction.record.cputime.enabled")) {
            transaction_info.put("cpuTime", 0);
        }
    }

    public void processMemoryAllocation(JSONObject config) {
        // Same per-type rule as processCPUTime, applied to MemoryUsage.
        if ((long) transaction_info.get("transaction_type") == transactionTypeWeb && !(Boolean) config.get("webtransaction.record.memory.allocation.enabled")) {
            transaction_info.put("MemoryUsage", 0);
        } else if ((long) transaction_info.get("transaction_type") == transactionTypeBackground && !(Boolean) config.get("bgtransaction.record.memory.allocation.enabled")) {
            transaction_info.put("MemoryUsage", 0);
        }
    }

    public void processNetworkBytes(JSONObject config) {
        // A single setting covers both directions; when it is true, BytesIn and BytesOut stay as
        // recorded.
        if (!(Boolean) config.get("capture.http.network.bytes")) {
            transaction_info.put("BytesIn", 0);
            transaction_info.put("BytesOut", 0);
        }
    }

    /**
     * Requires http_headers to already be the Key/Value array. containsValue checks both the Key
     * and Value fields with an exact, case-sensitive match. Flags are only ever set to true.
     */
    public void checkEssentialHeaders() {
        JSONArray http_headers = (JSONArray) transaction_info.get("http_headers");
        for (Object header : http_headers) {
            JSONObject eachHeader = (JSONObject) header;
            if (eachHeader.containsValue("Traceparent")) {
                transaction_info.put("TraceparentExists", true);
            }
            if (eachHeader.containsValue("Site24x7SyntheticKey")) {
                transaction_info.put("SyntheticKeyExists", true);
            }
        }
    }

    public void processRequestAttribute(List<APMRequestAttribute> attributes, RequestAttributeEvaluator requestAttributeEvaluator) {
        // Prefers http_input_parms and falls back to bckgrnd_input_params; the next line keeps
        // that same choice.
        Map customParams = (transaction_info.get("http_input_parms") != null) ? (Map) transaction_info.get("http_input_parms") : (transaction_info.get("bckgrnd_input_params") != null) ? (Map) transaction_info.get("bckgrnd_input_params") : null;
        customParams = (transaction_info.get("http_input_parms") != null) ? (Map) transaction_info.get("http_input_parms") : customParams;
        String actualTxnName = (String) transaction_info.get("t_name");
        // Insertion order of this map is the order the evaluator sees the arguments.
        Map httpArgs = new LinkedHashMap();
        // Removes the method from the record, so it is gone afterwards even when no attributes are
        // evaluated.
        httpArgs.put("HTTP Method", transaction_info.remove("http_method_name"));
        if (customParams != null && !customParams.isEmpty()) {
            httpArgs.put("Custom Parameters", customParams);
        }
        if (transaction_info.get("http_query_str") != null) {
            httpArgs.put("Query String", transaction_info.get("http_query_str"));
        }
        if (transaction_info.get("http_headers") != null) {
            httpArgs.put("http_headers", (Map) transaction_info.get("http_headers"));
        }

        if (transaction_info.get("http_resp_headers") != null) {
            httpArgs.put("http_resp_headers", (Map) transaction_info.get("http_resp_headers"));
        }
        if (transaction_info.get("ext_http_headers") != null) {
            httpArgs.put("ext_http_headers", (Map) transaction_info.get("ext_http_headers"));
        }
        if (transaction_info.get("ext_http_resp_headers") != null) {
            httpArgs.put("ext_http_resp_headers", (Map) transaction_info.get("ext_http_resp_headers"));
        }
        if (transaction_info.get("custom_params") != null) {
            httpArgs.put("appcode_params", (Map) transaction_info.get("custom_params"));
        }

        // The url argument is the current t_name, so it carries any prefix or masking applied
        // earlier.
        httpArgs.put("url", actualTxnName);
        // The column enum's name supplies the key, keeping it aligned with the schema.
        httpArgs.put(RawTableSchema.Column.httpcode.name(), transaction_info.get("httpcode"));
        // With no attributes, the evaluator is not called and the stored result list is left as it
        // was.
        if (attributes != null && !attributes.isEmpty()) {
                List<APMRequestAttributeResult> requestAttributes = requestAttributeEvaluator.evaluate(httpArgs, attributes);
                setRequestAttributes(requestAttributes);
        }

    }

    public List<APMRequestAttributeResult> getRequestAttributes() {
        return requestAttributes;
    }

    public void setRequestAttributes(List<APMRequestAttributeResult> requestAttributes) {
        this.requestAttributes = requestAttributes;
    }
}
