/*
 * Post-processes one trace's method_info in place. applyConfigInfo sorts span_info by start time,
 * tallies warning, fatal and per-error-class counts into "logmetrics", sets each span's duration
 * "md", captures or clears its SQL, normalizes its host and files a timing record under the span's
 * parent id. processExclusiveTimeAndChildinfo then uses those records to give spans child indexes
 * and "exclusiveTime". An exception is logged and ends processing, and spans handled before it
 * keep their changes.
 */
package com.me.apminsight.client.api.data.processor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MethodInfoProcessor {
    JSONObject method_info = new JSONObject();

    public MethodInfoProcessor(JSONObject method_info) {
        this.method_info = method_info;
    }

    public JSONObject getMethodInfo() {
        return method_info;
    }

    /**
     * config must hold a Boolean "sql.capture.enabled". For a span with query text and capture on,
     * it also needs "transaction.trace.sql.parametrize". span_info must be present, and each span
     * needs Long "st" and "et".
     */
    public void applyConfigInfo(HashMap config, JSONObject application_info) {
        try {
            // Building this instance fills the static regex maps read by processDatabaseDetails
            // and by ComponentsProcessor's IP check later in the loop.
            DatabaseOperationDetailsProcessor mop = new DatabaseOperationDetailsProcessor();
            JSONArray span_info = (JSONArray) method_info.get("span_info");
            List<JSONObject> span_infoList = new ArrayList<>();
            for (final Object obj : span_info) {
                span_infoList.add((JSONObject) obj);
            }
            // Spans are ordered by "st", with ties broken by "mo" when both spans have it;
            // Collections.sort is stable, so other ties keep input order. Example: st 100/mo 2,
            // then st 100/mo 5, then st 120.
            Collections.sort(span_infoList,new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    Comparable valA = (Comparable) a.get("st");
                    Comparable valB = (Comparable) b.get("st");
                    int primaryCompare = valA.compareTo(valB);
                    if (primaryCompare != 0) {
                        return primaryCompare;
                    } else {
                        valA = (Comparable) a.get("mo");
                        valB = (Comparable) b.get("mo");
                        if (valA != null && valB != null) {
                            return valA.compareTo(valB);
                        } else return primaryCompare;
                    }
                }
            });
            // Writing back into the same JSONArray keeps method_info's span_info sorted, so the
            // "index" values recorded below are sorted positions.
            span_info.clear();
            span_info.addAll(span_infoList);
            JSONObject spanDetails = new JSONObject();
            JSONObject logsData = new JSONObject();
            logsData.put("warning", 0L);
            logsData.put("fatal", 0L);
            method_info.put("logmetrics",logsData);
            JSONObject logmetrics = (JSONObject) method_info.get("logmetrics");
            method_info.put("rootspanindex",0);
            for (int index = 0; index < span_info.size(); index++) {
                JSONObject childSpan = new JSONObject();
                JSONObject currentMethodObj = (JSONObject) span_info.get(index);
                // "ie" is checked first, so a span with both flags counts its ei entries only as
                // warnings; the per-class counts below take every ei entry whatever the flags.
                if(currentMethodObj.get("ie") != null && (long) currentMethodObj.get("ie") == 1 && currentMethodObj.get("ei") !=null){
                    logmetrics.put("warning",((long) logmetrics.get("warning")) + ((JSONArray) currentMethodObj.get("ei")).size());
                }
                else if(currentMethodObj.get("if") != null && (long) currentMethodObj.get("if") == 1 && currentMethodObj.get("ei") !=null){
                    logmetrics.put("fatal",((long) logmetrics.get("fatal")) + ((JSONArray) currentMethodObj.get("ei")).size());
                }
                if(currentMethodObj.get("ei") != null) {
                    for (Object errInfo : ((JSONArray) currentMethodObj.get("ei"))) {
                        JSONObject errorInfo = (JSONObject) errInfo;
                        // Each err_clz key starts at 1 and is stored as an Integer.
                        if (logmetrics.containsKey(errorInfo.get("err_clz"))) {
                            logmetrics.put(errorInfo.get("err_clz"), ((int) (logmetrics.get(errorInfo.get("err_clz")))) + 1);
                        }
                        else {
                            logmetrics.put(errorInfo.get("err_clz"), 1);
                        }
                    }
                }
                // Example: st 100 and et 250 give md 150; this has to come before the record below
                // reads "md".
                currentMethodObj.put("md", (long) currentMethodObj.get("et") - (long) currentMethodObj.get("st"));
                if (currentMethodObj.get("si") != null) {
                    childSpan.put("spanId", String.valueOf(currentMethodObj.get("si")));
                    childSpan.put("duration", StringUtils.getAsLong(currentMethodObj.get("md"), 0L));
                    childSpan.put("index", index);
                    childSpan.put("isAsync", StringUtils.getAsBoolean(currentMethodObj.get("ar")));
                    // A span with "psi" joins the list keyed by that value, which is created on
                    // first use; a span without one is stored under "0". "psi" must be a String.
                    String root = "0";
                    if (currentMethodObj.get("psi") != null) {
                        root = (String) currentMethodObj.get("psi");
                    }
                    if (spanDetails.containsKey(currentMethodObj.get("psi"))) {
                        JSONArray arrayOfSpansToSameParent = (JSONArray) spanDetails.get(currentMethodObj.get("psi"));
                        arrayOfSpansToSameParent.add(childSpan);
                        spanDetails.put(currentMethodObj.get("psi"), arrayOfSpansToSameParent);
                    } else {
                        JSONArray arrayOfSpansToSameParent = new JSONArray();
                        arrayOfSpansToSameParent.add(childSpan);
                        spanDetails.put(root, arrayOfSpansToSameParent);
                    }
                }
                // Operations are taken from the raw query before parametrizing, so names come from
                // the original text. Otherwise "qs" is set to "", so query text is dropped when
                // capture is off.
                if ((boolean) config.get("sql.capture.enabled") && currentMethodObj.get("qs") != null && ((String) currentMethodObj.get("qs")).length() > 0) {
                    mop.processDatabaseDetails(currentMethodObj, method_info);
                    if ((boolean) config.get("transaction.trace.sql.parametrize")) {
                        Iterator hmIterator = mop.sqlParametrizeRegexes.entrySet().iterator();
                        while (hmIterator.hasNext()) {
                            Map.Entry mapElement = (Map.Entry) hmIterator.next();
                            // Each pattern's matches become "?": "id=42 and name='bob'" ends as
                            // "id=? and name=?" in either map order.
                            Pattern p = Pattern.compile((String) mapElement.getValue());
                            Matcher m = p.matcher((String) currentMethodObj.get("qs"));
                            currentMethodObj.put("qs", m.replaceAll("?"));
                        }
                    }
                } else {
                    currentMethodObj.put("qs", "");
                }
                // Host normalization runs only when "hn" is present and not empty.
                if (currentMethodObj.get("hn") != null & !"".equals(currentMethodObj.get("hn"))) {
                    ComponentsProcessor.getHostInfo(currentMethodObj, application_info);
                }
                ((JSONArray) method_info.get("span_info")).set(index, currentMethodObj);
            }
            processExclusiveTimeAndChildinfo(spanDetails);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in processing span data ", e);
        }
    }

    /**
     * Must run after applyConfigInfo's loop, because it reads "md" and the parent map built there.
     * A span's children are the records filed under a "psi" equal to its own "si".
     */
    private void processExclusiveTimeAndChildinfo(JSONObject spanDetails) {
        JSONArray spans = (JSONArray) method_info.get("span_info");
        for (int index = 0; index < spans.size(); index++) {
            JSONObject span = (JSONObject) spans.get(index);
            JSONArray childs = (JSONArray) spanDetails.get((String) span.get("si"));
            long cummulatedTime = 0;
            if (childs != null) {
                // Only children with isAsync false are subtracted; async children are listed but
                // not subtracted. Example: md 150 with a 40 sync child and a 30 async child gives
                // exclusiveTime 110.
                for (Object childspans : childs) {
                    JSONObject childMethod = (JSONObject) childspans;
                    if (childMethod.get("isAsync") != null) {
                        if (StringUtils.getAsBoolean(childMethod.get("isAsync")) == false) {
                            cummulatedTime = cummulatedTime + StringUtils.getAsLong(childMethod.get("duration"), 0L);
                        }
                    }
                    // childIndex holds positions in the sorted span_info, in the order the
                    // children were filed, which is start order.
                    if (!span.containsKey("childIndex")) {
                        ArrayList<Integer> childIndex = new ArrayList<>();
                        childIndex.add((int) childMethod.get("index"));
                        span.put("childIndex", childIndex);
                    } else {
                        ArrayList<Integer> childIndex = (ArrayList) span.get("childIndex");
                        childIndex.add(StringUtils.getAsInteger(childMethod.get("index")));
                        span.put("childIndex", childIndex);
                    }
                }

                span.put("exclusiveTime", (long) span.get("md") - cummulatedTime);
            } else {
                // A span with no filed children gets exclusiveTime equal to its md.
                span.put("exclusiveTime", (long) span.get("md"));
            }
            ((JSONArray) method_info.get("span_info")).set(index, span);
        }
    }
}
