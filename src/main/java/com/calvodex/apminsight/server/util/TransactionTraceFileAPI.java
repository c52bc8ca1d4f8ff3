package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightConstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

/**
 * The stored content of traces and thread profiles: files under the store root (settings key
 * trace.store.dir) at &lt;blockid&gt;/&lt;filepath&gt;, as the trace's details name them ("blockid",
 * "filepath"); without a file path the trace's own name is used:
 * TRACE_DIR_FMT(collectiontime)/&lt;instanceid&gt;_&lt;transactionid&gt;_&lt;collectiontime&gt;.json.
 */
public class TransactionTraceFileAPI {

    private TransactionTraceFileAPI() {
    }

    /**
     * A missing or empty "blockid" falls back to block "0", so a trace without one is looked up in
     * block 0.
     */
    static String blockId(Map traceDetails) {
        Object block = traceDetails.get("blockid");
        return block == null || block.toString().isEmpty() ? "0" : block.toString();
    }

    /**
     * A "filepath" in the details always wins. Otherwise the path is built from the ids, e.g.
     * instance 5, transaction 12, collection time 1700000000000 gives TRACE_DIR_FMT(that
     * time)/5_12_1700000000000.json.
     */
    static String filePath(long instanceId, Map traceDetails) {
        Object path = traceDetails.get("filepath");
        if (path != null && !path.toString().isEmpty()) {
            return path.toString();
        }
        // Both values come from the details map, so the path depends on its "transactionid" and
        // "collectiontime" as stored.
        long transactionId = StringUtils.getAsLong(traceDetails.get("transactionid"));
        long collectionTime = StringUtils.getAsLong(traceDetails.get("collectiontime"));
        return APMInsightConstants.TRACE_DIR_FMT.format(new Date(collectionTime)) + File.separator + instanceId + "_" + transactionId + "_" + collectionTime + ".json";
    }

    /** The stored content of the trace: a JSON array (a stored object is handed back as the array's only element). */
    public static JSONArray getStoredTraceInfo(long instanceId, Map traceDetails) throws Exception {
        String content = InsightUtilApi.readStoredDateFromFile(filePath(instanceId, traceDetails), blockId(traceDetails), false);
        Object parsed = new JSONParser().parse(content);
        if (parsed instanceof JSONArray) {
            return (JSONArray) parsed;
        }
        // A stored object is wrapped so that callers always get an array.
        JSONArray wrapped = new JSONArray();
        wrapped.add(parsed);
        return wrapped;
    }

    /** Removes the stored content of the trace; true when it is gone (also when there was none), false when it could not be removed. */
    public static boolean deleteStoredTraceInfo(long instanceId, Map traceDetails) {
        try {
            Path file = InsightUtilApi.storedFile(blockId(traceDetails), filePath(instanceId, traceDetails));
            // An absent file is not an error, which is why the method still returns true.
            Files.deleteIfExists(file);
            return true;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to delete the stored trace of instance " + instanceId, e);
            return false;
        }
    }
}
