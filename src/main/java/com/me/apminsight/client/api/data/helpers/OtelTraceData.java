/*
 * Turns a flat list of span records (JSON objects) for one trace into display-ready JSON.
 * getTraceDataJson normalizes each span in input order, tracks the earliest start and latest end,
 * picks the first span marked root, builds a summary and appends a hidden placeholder root that
 * parentless spans point to through "npsid". getTraceDataJsonForAllTracesView normalizes spans,
 * groups them by parent id, then walks depth first from the earliest root, setting "level" and
 * "child_span_ids" and appending in tree order. Both mutate the caller's records and add to
 * instance fields, so a second call on one instance appends to the earlier results.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class OtelTraceData {
    /**
     * Placeholder span id, used both as the dummy root's "sid" and as the "npsid" of any span
     * whose parent is not in the batch.
     */
    private static final String DUMMY_PSID = "s247psid";
    private Map<String, Object> summary = new HashMap<>();
    private JSONObject rootSpan = null;
    private JSONArray arrangedSpans = new JSONArray();
    /**
     * -1 means not yet set, so the first record always overwrites it.
     */
    private long traceStartTime = -1;
    private long traceEndTime = -1;
    /**
     * Largest raw "dur" seen, compared before any scaling; setSummary picks the display unit from
     * it.
     */
    private Double maxDuration = 0.0;
    /**
     * When false, span durations are multiplied by 1000 and the summary divides the time span by
     * 1000 instead of by 1e9.
     */
    private boolean isOtTrace = true;

    /**
     * Parent span id to its child records, filled only by processAllTraceSpans and sorted by start
     * time before the tree walk.
     */
    Map<String, ArrayList<JSONObject>> parentVsChild = new HashMap<>();

    public OtelTraceData(boolean isOtTrace) {
        this.isOtTrace = isOtTrace;
    }

    private void processTraceSpans(ArrayList<JSONObject> result) {
        // Ids are collected in a first pass so that a parent appearing later in the list is still
        // recognized as present.
        Set<String> existingSpanIds = new HashSet<>();
        for (JSONObject record : result) {
            if (record.get("sid") != null) {
                existingSpanIds.add(record.get("sid").toString());
            }
        }
        result.forEach(record -> {
            long st = StringUtils.getAsLong(record.get("s_time"));
            long et = StringUtils.getAsLong(record.get("e_time"));
            Double duration = StringUtils.getAsDouble(record.get("dur"));
            if(duration > maxDuration) {
                maxDuration = duration;
            }
            if(isOtTrace) {
                record.put("duration", duration);
            } else {
                // A raw "dur" of 2.5 becomes 2500.0 here, while maxDuration keeps the unscaled
                // 2.5.
                record.put("duration", duration*1000);
            }
            // The key/value array is removed and replaced by a flat map; an absent array yields an
            // empty map.
            Map<String, Object> aws = processKeyValue((JSONArray) record.remove("cloud_info"));
            record.put("aws", aws);
            Map<String, Object> http = processKeyValue((JSONArray) record.remove("http"));
            record.put("http", http);
            // "npsid" is the real parent id only when that parent is in this batch; a psid of "a"
            // with no span "a" gives the placeholder, so every span links to some node.
            if(record.get("psid") != null) {
                String psid = record.get("psid").toString();
                if(!existingSpanIds.contains(psid)) {
                    record.put("npsid", DUMMY_PSID);
                } else {
                    record.put("npsid", psid);

                }
            } else {
                record.put("npsid", DUMMY_PSID);
            }
            // Non-OT spans without origin_hash that are not root get an explicit null parent.
            if(record.get("origin_hash") == null && !record.containsKey("root") && !isOtTrace) {
                record.put("parent", null);
            }
            // Running minimum of starts and maximum of ends; s_time values 100 then 90 leave
            // traceStartTime at 90.
            if ((traceStartTime > -1 && traceStartTime > st) || (traceStartTime == -1)) {
                traceStartTime = st;
            }
            if ((traceEndTime > -1 && et > traceEndTime) || (traceEndTime == -1)) {
                traceEndTime = et;
            }

            // X-ray spans get "tittle" from "styp" only when it contains "::", otherwise no
            // "tittle" is set; every other span is titled by its name.
            Object lstObj = record.get("lst");
            String lstVal = lstObj != null ? lstObj.toString() : "";
            if(lstVal.equals("x-ray")) {
                Object service_type = record.get("styp");
                if(service_type != null && service_type.toString().contains("::")) {
                    record.put("tittle", record.get("styp"));
                }
            } else {
                record.put("tittle", record.get("name"));
            }
            // The first span carrying a "root" key wins, regardless of start time.
            if (record.containsKey("root") && rootSpan == null) {
                 rootSpan= record;
            }
            record.put("type",record.get("type"));
            record.put("hidden",false);
            record.put("toggled",false);
            // Internal fields with "_zl" prefixes are dropped so they are not returned with the
            // span.
            record.remove("_zl_source");
            record.remove("_zl_received_time");
            record.remove("_zl_timestamp");
            record.remove("_zlf__zl_received_time");
            record.remove("_zlf__zl_timestamp");
            record.remove("_zlf__zl_source");
            record.remove("_zlf_e_time");
            record.remove("_zlf_s_time");
            record.remove("_zl_unique_id");
            record.remove("_zlf_dur");
            record.remove("_zl_logIdentifier");
            arrangedSpans.add(record);
        });
        // The count is the input size, so the dummy root added next is not included.
        setSummary(result.size());
        setDummyRoot();
    }

    /**
     * The dummy is a shallow HashMap clone, so nested maps such as "http" and "aws" are shared
     * with the real root. The real root is then repointed to the placeholder so it sits under the
     * dummy alongside parentless spans.
     */
    private void setDummyRoot() {
        if(rootSpan != null) {
            JSONObject dummyRoot = (JSONObject) rootSpan.clone();
            dummyRoot.put("sid", DUMMY_PSID);
            dummyRoot.put("name", "Dummy Root Span");
            dummyRoot.put("hidden", true);
            dummyRoot.put("psid", "");
            dummyRoot.put("err", false);
            dummyRoot.remove("c_param");
            dummyRoot.remove("npsid");
            arrangedSpans.add(dummyRoot);
            rootSpan.put("npsid", DUMMY_PSID);
        }
    }

    /**
     * Without a root span the summary stays empty. The root's "http" is always a map here because
     * processTraceSpans replaced it.
     */
    private void setSummary(int spanCount) {
        if(rootSpan != null) {
            summary.put("start_time", traceStartTime);
            summary.put("end_time", traceEndTime);
            summary.put("trace_id", rootSpan.get("tr_id"));
            summary.put("log_sub_type", rootSpan.get("lst"));
            Map<String, Object> http = (Map) rootSpan.get("http");
            summary.put("url", http.get("url"));
            summary.put("span_count", spanCount);
            // OT example: start 1000000000 and end 3500000000 give 2.5; non-OT divides by 1000, so
            // a difference of 2500 gives 2.5.
            double diff = traceEndTime - traceStartTime;
            if(isOtTrace) {
                String unit = "";
                summary.put("duration", StringUtils.getAsDouble(diff/1000000000));
                summary.put("status", rootSpan.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.STATUS.getValue()));
                summary.put("method", rootSpan.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_METHOD.getValue()));
                // A maxDuration of 0.4 gives microseconds, 250 gives "ms", 1500 gives "sec";
                // exactly 1000 matches no branch and leaves the unit empty.
                if(maxDuration < 1) {
                    unit = Character.toString('\u00b5') +"s";
                } else if (maxDuration<1000) {
                    unit = "ms";
                } else if(maxDuration > 1000) {
                    unit = "sec";
                }
                summary.put("unit", unit);
            } else {
                summary.put("duration", StringUtils.getAsDouble(diff/1000));
                summary.put("method", http.get("method"));
                summary.put("status", http.get("status"));
            }
        }
    }

    /**
     * Needs a non-null rootSpan. When the root has a psid, a copy that keeps it is walked while
     * the psid is removed from the live root.
     */
    private void sortAndAddLevelToSpanList() {
        Comparator<Object> compareByValue = new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                Long value1 = StringUtils.getAsLong(((JSONObject) o1).get("s_time"));
                Long value2 = StringUtils.getAsLong(((JSONObject) o2).get("s_time"));
                return value1.compareTo(value2);
            }
        };
        for(Map.Entry<String, ArrayList<JSONObject>> childs : parentVsChild.entrySet()) {
            Collections.sort(childs.getValue(), compareByValue);
        }
        int level = 0;
        String parentSpanid = rootSpan.get("sid").toString();
        rootSpan.put("level", level++);

        if (rootSpan.get("psid") != null) {
            JSONObject rootSpanDetails = new JSONObject();
            rootSpanDetails.putAll(rootSpan);
            rootSpan.remove("psid");

            addspanLevel(level, parentSpanid, rootSpanDetails);
        } else {
            addspanLevel(level, parentSpanid, rootSpan);
        }
    }

    /**
     * Turns an array of {key, value} objects into a map; a later duplicate key overwrites an
     * earlier one, and null input gives an empty map.
     */
    private Map<String, Object> processKeyValue(JSONArray data) {
        Map<String,Object> mapData = new HashMap<String,Object>();
        if(data != null) {
            for(Object i : data) {
                Map<Object, Object> item = (Map) i;
                mapData.put(item.get("key").toString(), item.get("value"));
            }
        }
        return mapData;
    }

    /**
     * Pre-order walk: the span is appended, each child is labeled with the current level, their
     * ids are recorded, and then each child's subtree is walked in start-time order. With root
     * children A (s_time 5) and B (s_time 2), output is root, B and its subtree, then A.
     */
    private void addspanLevel(int level, String parentSpanid, JSONObject addSpan) {
        List<String> nextSpan = new ArrayList<>();
        ArrayList<JSONObject> childList = parentVsChild.get(parentSpanid);
        arrangedSpans.add(addSpan);
        if (childList != null && !childList.isEmpty()) {
            for (JSONObject child : childList) {
                nextSpan.add(child.get("sid").toString());
                child.put("level", level);
            }
            level++;
            addSpan.put("child_span_ids", nextSpan);
            addSpan.put("toggled", false);
            for (int index = 0; index < nextSpan.size(); index++) {
                addspanLevel(level, nextSpan.get(index), childList.get(index));
            }
        }
    }

    /**
     * Returns the root span, the summary and all spans in input order with the dummy root last.
     */
    public JSONObject getTraceDataJson(ArrayList<JSONObject> result) throws IOException {
        JSONObject finalData = new JSONObject();
        processTraceSpans(result);
        finalData.put("root_span", rootSpan);
        finalData.put("summary_data", summary);
        finalData.put("trace_data", arrangedSpans);
        return finalData;
    }

    /**
     * Only the tree-ordered span list is returned; no summary is built on this path.
     */
    public JSONArray getTraceDataJsonForAllTracesView(ArrayList<JSONObject> result) throws IOException{
        JSONObject finalData = new JSONObject();
        processAllTraceSpans(result);
        return arrangedSpans;
    }

    /**
     * "dur" is overwritten in place here rather than copied to "duration", and a missing "dur"
     * counts as 0.0.
     */
    private void processAllTraceSpans(ArrayList<JSONObject> result) {
        result.forEach(record -> {
            long st = StringUtils.getAsLong(record.get("s_time"));
            long et = StringUtils.getAsLong(record.get("e_time"));
            Double duration = record.get("dur")!=null ? StringUtils.getAsDouble(record.get("dur")):0.0;
            if(duration > maxDuration) {
                maxDuration = duration;
            }
            if(isOtTrace) {
                record.put("dur", duration);
            } else {
                record.put("dur", duration*1000);
            }

            if ((traceStartTime > -1 && traceStartTime > st) || (traceStartTime == -1)) {
                traceStartTime = st;
            }
            if ((traceEndTime > -1 && et > traceEndTime) || (traceEndTime == -1)) {
                traceEndTime = et;
            }
            if(record.get("lst")!=null && record.get("lst").toString().equals("x-ray")) {
                Object service_type = record.get("styp");
                if(service_type != null && service_type.toString().contains("::")) {
                    record.put("tittle", record.get("styp"));
                }
            } else {
                record.put("tittle", record.get("name"));
            }
            // Any root marker is normalized to the string "true".
            if(record.containsKey("root")){
                record.put("root","true");
            }
            // The root with the earliest s_time wins; the Long casts require s_time stored as a
            // Long on root spans.
            if (record.containsKey("root") && rootSpan == null) {
                rootSpan= record;
            } else if(record.containsKey("root") && rootSpan!=null && (Long)rootSpan.get("s_time")>(Long)record.get("s_time")){
                rootSpan = record;
            }

            // Spans are grouped under their psid; a span with no "psid" key is not added to any
            // group, so only the root chain reaches it.
            if(parentVsChild.get(record.get("psid")) != null){
                ArrayList<JSONObject> childList = parentVsChild.get(record.get("psid"));
                childList.add(record);
            } else {
                ArrayList<JSONObject> childList = new ArrayList<>();
                childList.add(record);
                if(record.containsKey("psid")){
                    parentVsChild.put(record.get("psid").toString(),childList);
                }
            }

            record.put("type",record.get("type"));
            record.put("hidden",false);
            record.remove("_zl_source");
            record.remove("_zl_received_time");
            record.remove("_zl_timestamp");
            record.remove("_zlf__zl_received_time");
            record.remove("_zlf__zl_timestamp");
            record.remove("_zlf__zl_source");
        });
        sortAndAddLevelToAllSpanList();
    }

    /**
     * Child lists are sorted by start time first so the walk emits siblings in chronological
     * order.
     */
    private void sortAndAddLevelToAllSpanList() {
        Comparator<Object> compareByValue = new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                Long value1 = StringUtils.getAsLong(((JSONObject) o1).get("s_time"));
                Long value2 = StringUtils.getAsLong(((JSONObject) o2).get("s_time"));
                return value1.compareTo(value2);
            }
        };

        for(Map.Entry<String, ArrayList<JSONObject>> childs : parentVsChild.entrySet()) {
            Collections.sort(childs.getValue(), compareByValue);
        }
        int level = 0;
        String parentSpanid = rootSpan.get("sid").toString();
        rootSpan.put("level", level++);
        addAllspanLevel(level, parentSpanid, rootSpan);
    }

    /**
     * Handles the root's level; deeper levels recurse through addallspanLevel, which applies the
     * same steps.
     */
    private void addAllspanLevel(int level, String parentSpanid, JSONObject addSpan) {
        List<String> nextSpan = new ArrayList<>();
        ArrayList<JSONObject> childList = parentVsChild.get(parentSpanid);
        arrangedSpans.add(addSpan);
        if (childList != null && !childList.isEmpty()) {
            for (JSONObject child : childList) {
                nextSpan.add(child.get("sid").toString());
                child.put("level", level);
            }
            level++;
            addSpan.put("child_span_ids", nextSpan);
            addSpan.put("toggled", false);

            for (int index = 0; index < nextSpan.size(); index++) {
                addallspanLevel(level, nextSpan.get(index), childList.get(index));
            }
        }
    }

    /**
     * Same as addAllspanLevel for every level below the root, incrementing the level once per
     * depth.
     */
    private void addallspanLevel(int level, String parentSpanid, JSONObject addSpan) {
        List<String> nextSpan = new ArrayList<>();
        ArrayList<JSONObject> childList = parentVsChild.get(parentSpanid);
        arrangedSpans.add(addSpan);

        if (childList != null && !childList.isEmpty()) {

            for (JSONObject child : childList) {
                nextSpan.add(child.get("sid").toString());
                child.put("level", level);
            }
            level++;
            addSpan.put("child_span_ids", nextSpan);
            addSpan.put("toggled", false);

            for (int index = 0; index < nextSpan.size(); index++) {
                addallspanLevel(level, nextSpan.get(index), childList.get(index));
            }
        }
    }
}
