package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.dao.SpanData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TracesDataHelper extends BaseDataHelper {
    public static List<SpanData> traceList;
    public static SpanData rootSpan;
    public static Long dtIndex = -1L;
    public static JSONArray getAllTracesArray(RequestInfo requestInfo, String id, Boolean isdtcall, String logType) throws Exception {
        // The id must hold at least three "_"-separated parts, with a numeric third part.
        // Otherwise split or parseLong throws before any query runs.
        String trace_id = id.split("_")[1];
        Long time = Long.parseLong(id.split("_")[2]);
        Long now = System.currentTimeMillis();
        // Only "s247apmtracedata" uses the full-trace query. Every other log type falls back to
        // the sampling query.
        String queryName = logType.equals("s247apmtracedata") ? "logs.get.alltraces.allspan.data" : "logs.get.sampling.alltraces.allspan.data";
        Object[] queryParams = getQueryParam(requestInfo, new Object[]{trace_id, time}, logType);
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        JSONArray spanList = new JSONArray();
        int startRange = 1;
        int index = 1;
        // fetch spans in pages of 1000, up to 5000
        for (int endRange = 1000; endRange <= 5000; startRange = endRange, endRange = index * 1000) {
            // The search window runs from one hour before the trace time up to now, so spans
            // stamped more than an hour before the id's time are not returned.
            JSONArray spanArray = InsightUtilApi.queryDataFromAppLogs(logType, new Long[]{time - ApmTimeUnit.Hour.getValue(), now}, "DESC", startRange + "-" + endRange, query.trim());
            if (spanArray == null || spanArray.isEmpty()) {
                break;
            }
            spanList.addAll(spanArray);
            // A short page means the data ran out, which saves one more query that would come back
            // empty.
            if (spanArray.size() < 1000) {
                break;
            }
            index++;
        }
        OtelTraceData trData = new OtelTraceData(true);
        JSONArray arrangedArr = trData.getTraceDataJsonForAllTracesView(spanList);
        return arrangedArr;
    }

    /**
     * Returns null if the lookup fails. Callers skip remote-call grouping when the pattern is
     * empty.
     */
    private static String getExternalCallsRegex(Long applicationId) {
        try {
            String extComponentsQuery = SQLQueryAPI.getSQLString("get.extcomponents.byapp", new Object[]{StringUtils.getAsCSV(new Object[]{0, applicationId}, false)});
            return SQLQueryAPI.getAsCSV(extComponentsQuery, 1, '|', false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while retrieving external call regex pattern ", e);
            return null;
        }
    }

    public static void levellingTrace(JSONArray array) {
        int sqlIdx = 0;
        Boolean hasSQL = false;
        int excIdx = 0;
        Boolean hasexc = false;
        int dtIdx = 0;
        Boolean hasDtTrace = false;
        HashMap<String, Integer> spanIndex = new HashMap<>();

        // The first pass maps each sid to its position, so children can be found even when they
        // come before their parent. A child sid missing from the array fails on unboxing a null
        // index.
        for (int index = 0; index < array.size(); index++) {
            JSONObject currentMethodObj = (JSONObject) array.get(index);
            spanIndex.put((String) currentMethodObj.get("sid"), index);
        }
        int id = 1;
        for (int index = 0; index < array.size(); index++) {
            JSONObject currentMethodObj = (JSONObject) array.get(index);
            // Ids are 1-based positions in the array. Child "parent" fields refer to these ids,
            // not to sids.
            currentMethodObj.put("id", id);

            if (index == 0) {
                currentMethodObj.put("parent", 0);
            }
            if ((currentMethodObj.get("child_span_ids") != null) && (((ArrayList<String>) currentMethodObj.get("child_span_ids")).size() > 0)) {
                ArrayList<String> childs = (ArrayList<String>) currentMethodObj.get("child_span_ids");

                for (int childindex = 0; childindex < childs.size(); childindex++) {
                    String childcurrentMethodSpanId = childs.get(childindex);
                    JSONObject currentMethodObjChild = (JSONObject) array.get(spanIndex.get(childcurrentMethodSpanId));
                    // This overwrites any parent set earlier, so a child listed before its parent
                    // still ends up pointing at the parent's id.
                    currentMethodObjChild.put("parent", id);
                }
            }
            // Spans that no earlier span claimed as a child, other than the first, get their own
            // id as parent.
            if (currentMethodObj.get("parent") == null) {
                currentMethodObj.put("parent", id);
            }
            if (!StringUtils.isEmptyString(String.valueOf(currentMethodObj.get("db_stmt")))) {
                // sqlIdx and excIdx are running 1-based counts over SQL and exception spans. Each
                // is written only on spans that have that kind of data.
                sqlIdx++;
                hasSQL = true;
            } else {
                hasSQL = false;
            }
            hasDtTrace = false;
            if (currentMethodObj.get("exp") != null && (((JSONArray) currentMethodObj.get("exp")).size() > 0)) {
                excIdx++;
                hasexc = true;
            } else {
                hasexc = false;
            }
            currentMethodObj.put("isdtTrace", hasDtTrace);
            if (hasDtTrace) {
                currentMethodObj.put("dtIdx", dtIdx);
            }
            currentMethodObj.put("hasSQL", hasSQL);
            if (hasSQL) {
                currentMethodObj.put("sqlIdx", sqlIdx);
            }
            currentMethodObj.put("hasExcTrace", hasexc);
            if (hasexc) {
                currentMethodObj.put("excIdx", excIdx);
            }
            currentMethodObj.put("time", currentMethodObj.get("s_time"));
            currentMethodObj.put("metric", currentMethodObj.get("name"));
            currentMethodObj.put("component", currentMethodObj.get("type"));
            Integer total = (StringUtils.getAsInteger(currentMethodObj.get("dur")));
            currentMethodObj.put("total", total.toString());
            currentMethodObj.put("exclusive", currentMethodObj.get("excl") != null ? currentMethodObj.get("excl") : 0);
            // level must already be an Integer, or the cast throws ClassCastException.
            currentMethodObj.put("level", ((Integer) currentMethodObj.get("level")).intValue());
            id++;
        }
    }

    /**
     * Converts traceItem entries from index initial up to, but not including, endvalue. Output ids
     * are initial+1 onward.
     */
    public static JSONArray formTraceObject(int initial, int endvalue, List traceItem) {
        JSONArray traceMetrics = new JSONArray();
        int sqlIdx = 0;
        Boolean hasSQL = false;
        int excIdx = 0;
        Boolean hasexc = false;

        while (initial < endvalue) {
            JSONObject eachTrace = (JSONObject) traceItem.get(initial);
            if (!com.calvodex.apminsight.common.util.StringUtils.isEmptyString(String.valueOf(eachTrace.get("db_stmt")))) {
                sqlIdx++;
                hasSQL = true;
            } else {
                hasSQL = false;
            }

            if ((eachTrace.get("exp") != null && (((JSONArray) eachTrace.get("exp")).size() > 0))) {
                excIdx++;
                hasexc = true;
            } else {
                hasexc = false;
            }
            JSONObject jsonObject = formTraceObjectByLevel(initial + 1, eachTrace, sqlIdx, hasSQL, excIdx, hasexc);
            traceMetrics.add(jsonObject);
            ++initial;
        }
        return traceMetrics;
    }

    public static JSONObject formTraceObjectByLevel(int id, JSONObject eachTrace, int sqlIdx, Boolean hasSQL, int excIdx, Boolean hasexc) {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("time", eachTrace.get("s_time"));
        object.put("metric", eachTrace.get("name"));
        object.put("component", eachTrace.get("type"));
        Integer total = (StringUtils.getAsInteger(eachTrace.get("dur")));
        object.put("total", total.toString());
        object.put("exclusive", eachTrace.get("excl") != null ? eachTrace.get("excl") : 0);
        object.put("level", ((Integer) eachTrace.get("level")).intValue());
        // parent is filled from level here, not from any span relation.
        object.put("parent", ((Integer) eachTrace.get("level")).intValue());
        object.put("hasSQL", hasSQL);
        if (hasSQL)
            object.put("sqlIdx", sqlIdx);
        object.put("hasExcTrace", hasexc);
        if (hasexc)
            object.put("excIdx", excIdx);
        return object;
    }

    /**
     * Remote calls are recorded for any exclusive time, including zero. Slowest items and
     * component totals count only positive time.
     */
    public static void processBasedOnExclusive(JSONObject disticntRemoteCalls, String externalCallsRegex, JSONObject trace, HashMap<String, JSONObject> slowestItemMap, JSONObject jsonObject, Map componentsMap) {
        Object exclusive = trace.get("excl");
        String componentName = (String) trace.get("type");
        // String.valueOf never returns null, so in practice only a missing "excl" causes the early
        // return.
        String component =  !StringUtils.isEmptyString(String.valueOf(trace.get("db_stmt"))) ? String.valueOf(trace.get("db_stmt")) : String.valueOf(trace.get("name"));
        if (exclusive == null || component == null) {
            return;
        }

        if (slowestItemMap == null) {
            // A map created here lives only for this call, so the caller never sees what goes into
            // it.
            slowestItemMap = new HashMap<String, JSONObject>();
        }
        long exclusiveDuration = ((Number) exclusive).longValue();

        if (!StringUtils.isEmptyString(externalCallsRegex)) {
            addToRemoteCalls(disticntRemoteCalls, externalCallsRegex, componentName, component, exclusiveDuration);
        }

        if (exclusiveDuration > 0) {
            JSONObject slowestItemObj;
            if (slowestItemMap.containsKey(trace.get("name"))) {
                slowestItemObj = slowestItemMap.get(trace.get("name"));
                // count and duration must be stored as Long for these casts to work. Entries
                // created below always are.
                slowestItemObj.put("count", ((Long) slowestItemObj.get("count")) + 1);
                slowestItemObj.put("duration", ((Long) slowestItemObj.get("duration")) + exclusiveDuration);
            } else {
                slowestItemObj = new JSONObject();
                slowestItemObj.put("count", 1L);
                slowestItemObj.put("duration", exclusiveDuration);
            }

            slowestItemMap.put((String) trace.get("name"), slowestItemObj);

            // Component totals are keyed by span type and summed. For example, 30 plus 45 gives
            // 75.
            if (!com.calvodex.apminsight.common.util.StringUtils.isEmptyString(componentName)) {
                long sum = exclusiveDuration;
                if (componentsMap.containsKey(componentName)) {
                    sum += ((Number) componentsMap.get(componentName)).longValue();
                }
                componentsMap.put(componentName, sum);
            }
        }

    }

    /**
     * Entries are sorted by total exclusive duration, largest first, and at most slowestN are
     * output. Whatever time they do not cover goes into an "others" entry. For example, with
     * duration 500 and top items summing to 420, "others" gets 80.
     */
    public static void fillSlowestComponents(HashMap<String, JSONObject> slowestItemMap, int slowestN, double duration, JSONArray slowestItemsArray) {
        List<Map.Entry<String, JSONObject>> slowestItemsSortedEntries = new ArrayList<Map.Entry<String, JSONObject>>(slowestItemMap.entrySet());
        Comparator<Map.Entry<String, JSONObject>> compareByValue = new Comparator<Map.Entry<String, JSONObject>>() {
            @Override
            public int compare(Map.Entry<String, JSONObject> o1, Map.Entry<String, JSONObject> o2) {
                return ((Long) o2.getValue().get("duration")).compareTo((Long) o1.getValue().get("duration"));
            }
        };
        Collections.sort(slowestItemsSortedEntries, compareByValue);
        Iterator entries = slowestItemsSortedEntries.iterator();
        int idx = 0;
        long sum = 0;
        // idx++ is checked only after hasNext, so exactly min(slowestN, size) entries are taken.
        while (entries.hasNext() && idx++ < slowestN) {
            Map.Entry thisEntry = (Map.Entry) entries.next();
            JSONObject slowestItem = new JSONObject();
            JSONObject slowItemValueObj = (JSONObject) thisEntry.getValue();
            long exclusive = (Long) slowItemValueObj.get("duration");
            slowestItem.put("exclusive", exclusive);
            slowestItem.put("metric", thisEntry.getKey());
            slowestItem.put("count", slowItemValueObj.get("count"));
            sum += exclusive;
            slowestItemsArray.add(slowestItem);
        }

        if (sum < duration) {
            JSONObject slowestItem = new JSONObject();
            slowestItem.put("exclusive", duration - sum);
            slowestItem.put("metric", "others");
            slowestItemsArray.add(slowestItem);
        }

    }

    public static void fillComponentTimeBreakup(Map componentsMap, JSONArray componentsBreakupArray) {
        Iterator entries = componentsMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry thisEntry = (Map.Entry) entries.next();
            JSONObject componentItem = new JSONObject();
            componentItem.put("component", thisEntry.getKey());
            componentItem.put("exclusive", thisEntry.getValue());
            componentsBreakupArray.add(componentItem);
        }
    }

    /**
     * Each component maps call names to a list of [count, total exclusive]. Every list must hold
     * both items, or get(1) throws.
     */
    public static Object processRemoteCalls(Map<String, Object> disticntRemoteCallsJSON) {
        JSONObject remoteCalls = new JSONObject();
        if (disticntRemoteCallsJSON == null || disticntRemoteCallsJSON.size() < 1) {
            return remoteCalls;
        }
        for (Map.Entry<String, Object> eachRemoteCallComponent : disticntRemoteCallsJSON.entrySet()) {
            Map<String, List<Long>> eachRemoteCallComponentMap = (Map) eachRemoteCallComponent.getValue();
            JSONArray eachComponentRemoteCallsList = new JSONArray();
            for (Map.Entry<String, List<Long>> eachRemoteCall : eachRemoteCallComponentMap.entrySet()) {
                JSONObject eachRemoteCallJSON = new JSONObject();
                eachRemoteCallJSON.put("name", eachRemoteCall.getKey());
                eachRemoteCallJSON.put("value", eachRemoteCall.getValue().get(0));
                eachRemoteCallJSON.put("exclusive", eachRemoteCall.getValue().get(1));
                eachComponentRemoteCallsList.add(eachRemoteCallJSON);
            }
            remoteCalls.put(eachRemoteCallComponent.getKey(), eachComponentRemoteCallsList);
        }
        return remoteCalls;
    }

    private static void addToRemoteCalls(JSONObject disticntRemoteCalls, String externalCallsRegex, String componentName, String componentValue, Long exclusive) {
        // Pattern.matches needs the whole type string to match. The pattern is the '|'-joined
        // component list, so it acts as an alternation.
        if (Pattern.matches(externalCallsRegex, componentName)) {
            List<Long> remoteCallData = null;
            if (!disticntRemoteCalls.containsKey(componentName)) {
                disticntRemoteCalls.put(componentName, new JSONObject());
            }

            if (((JSONObject) disticntRemoteCalls.get(componentName)).get(componentValue) == null) {
                ((JSONObject) disticntRemoteCalls.get(componentName)).put(componentValue, new ArrayList<Long>());
            }

            remoteCallData = (List) ((JSONObject) disticntRemoteCalls.get(componentName)).get(componentValue);
            if (remoteCallData.size() > 0) {
                remoteCallData.set(0, remoteCallData.get(0) == null ? 1 : remoteCallData.get(0) + 1);
                remoteCallData.set(1, remoteCallData.get(1) == null ? exclusive : remoteCallData.get(1) + exclusive);
            } else {
                // The first sighting stores count 1 and the call's exclusive time. Later calls add
                // 1 and their time.
                remoteCallData.add(0, 1L);
                remoteCallData.add(1, exclusive);
            }
            ((JSONObject) disticntRemoteCalls.get(componentName)).put(componentValue, remoteCallData);
        }
    }

     public static JSONObject getAlltracesNestedJSONTraceFormat(RequestInfo rInfo, String traceId, Boolean isdtcall, String resourceId) {
        JSONObject json = new JSONObject();
        // An empty resourceId selects the full trace log; any other value selects sampled traces.
        String logType = StringUtils.isEmptyString(resourceId) ? "s247apmtracedata" : "s247apmsamplingtrace";
        Long dtIndex = -1L;
        List<Integer> depthColumnsNotForWaterFall = new ArrayList<>(Arrays.asList(0, -1));
        try {
            JSONArray arrangedArray = getAllTracesArray(rInfo, traceId, isdtcall, logType);
            // An empty result gives an empty object with no meta_data or nested_trace keys.
            if(arrangedArray.isEmpty()){
                return json;
            }
            levellingTrace(arrangedArray);
            List<SpanData> traceList = SpanData.fromJSON(arrangedArray);
            // The first arranged span is taken as the root of the nested tree.
            SpanData root = traceList.get(0);
            SpanData rootSpan = new SpanData(root.getParentId(), root.getExclusive(), root.getId(), root.getComponent(), root.getName(), root.getTotal(), root.getTime(), getAlltracesChildren(root.getId(), traceList), root.isHasSQL(), root.isHasSqlTrace(), root.getSqlIdx(), root.isHasExcTrace(), root.getExcIdx(),root.isHasExtInfo(), root.getExtInfoIdx(),root.isDtTrace(), root.getDtIdx(),root.getSpanId(),root.getpeerInsId(),root.getDtTime());
            constructAllTraceJSON(traceList,rootSpan.getChildren());
           json.put("meta_data", getTraceMetaData(traceList));
            json.put("nested_trace", JSONConverter.getDataAsJSONExcludingNull(rootSpan));
  
            dtIndex = -1L;
        } catch (Exception e) {
            // Any failure is logged, and whatever was put into json so far is returned.
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to fetch nested trace details.", e);
        }
        return json;
    }

    private static void constructAllTraceJSON(List<SpanData> tracesList, List<SpanData> children){
        if(children.size()==0){
            return;
        }
        for(SpanData span : children){
            if(span.isDtTrace()!=null && span.isDtTrace()){
                    // distributed trace spans get a single placeholder child
                    SpanData sd = new SpanData(-1L, null, dtIndex=dtIndex-1, "LOAD-SPAN", "Fetching Trace Data ....", null, null, new ArrayList<SpanData>(), null, null, null, null, null, null, null, null, null, null,span.getpeerInsId(),span.getDtTime());
                    span.setChildren(new ArrayList<SpanData>() {{ add(sd); }});            
                 }
            else{
                 List<SpanData> list = getAlltracesChildren(span.getId(), tracesList);
                 span.setChildren(list);
                }
            // Placeholder children have empty child lists, so recursion stops under distributed
            // spans.
            constructAllTraceJSON(tracesList, span.getChildren());
        }
    }

    /**
     * traceList must be non-empty, and every span needs a non-null component.
     */
    private static JSONObject getTraceMetaData(List<SpanData> traceList) {
        JSONObject metaData = new JSONObject();
        JSONArray tickValuesForXaxis = new JSONArray();
        JSONArray filterOptions = new JSONArray();
        SpanData firstNode = traceList.get(0);
        long minStartTime = firstNode.getTime();
        long maxEndTime = 0;
        int index = 0;
        boolean isUninstrumentCodePresent = false;
        for (SpanData span : traceList) {
            if (span.getTime() < minStartTime) {
                minStartTime = span.getTime();
            }
            if((span.getTime() + span.getTotal()) > maxEndTime) {
                maxEndTime = span.getTime() + span.getTotal();
            }
            if(!span.getComponent().isEmpty() && !filterOptions.contains(span.getComponent())) {
                filterOptions.add(span.getComponent());
            }
            // The first span is left out of the uninstrumented check, so an empty root component
            // does not set the flag.
            if(span.getComponent().isEmpty() && index != 0) {
                isUninstrumentCodePresent = true;
            }
            index++;
        }
        // This gives eight evenly spaced ticks with integer division. For example, min 1000 and
        // max 1800 give a step of 100 and ticks 1000 through 1700; the end time itself is not a
        // tick.
        long difference = (maxEndTime - minStartTime) / 8;
        for (int i = 0; i < 8; i++) {
            tickValuesForXaxis.add(minStartTime + (i * difference));
        }
        metaData.put("min_starttime", minStartTime);
        metaData.put("max_endtime", maxEndTime);
        metaData.put("span_count", traceList.size());
        metaData.put("tick_values_for_xaxis", tickValuesForXaxis);
        metaData.put("component_filter_options", filterOptions);
        metaData.put("uninstrumented_code", isUninstrumentCodePresent);
        return metaData;
    }

    /**
     * This scans the whole list for each parent, so building the full tree costs time proportional
     * to spans squared.
     */
    private static List<SpanData> getAlltracesChildren(long metricId, List<SpanData> tracesList) {
        return tracesList.stream().filter(spanData -> spanData.getParentId() == metricId).collect(Collectors.toList());
    }
}
