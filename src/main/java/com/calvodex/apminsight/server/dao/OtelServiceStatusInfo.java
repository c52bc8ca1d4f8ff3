package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.server.attributes.AvailabilityState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * One OpenTelemetry service in the services list: its monitor (-1 when none is made yet), its
 * position in the list, tags and the metrics of the period. A service without metrics in the period
 * is shown as not available.
 */
public class OtelServiceStatusInfo {

    private final Long monitorId;
    private final String serviceName;
    private final int index;
    private final List<String> tags;
    private final Map<String, Object> metrics;

    public OtelServiceStatusInfo(Long monitorId, String serviceName, int index, List<String> tags) {
        this(monitorId, serviceName, index, tags, null);
    }

    public OtelServiceStatusInfo(Long monitorId, String serviceName, int index, List<String> tags, Map<String, Object> metrics) {
        // A null monitor id becomes -1, so "id" is never null and the service shows as not
        // monitored.
        this.monitorId = monitorId != null ? monitorId : -1L;
        this.serviceName = serviceName;
        this.index = index;
        // Null tags or metrics become empty collections. Collections that are passed in are kept
        // as given, not copied.
        this.tags = tags != null ? tags : new ArrayList<>();
        this.metrics = metrics != null ? metrics : new HashMap<>();
    }

    public JSONObject getDataAsJSON() {
        JSONObject json = new JSONObject();
        json.put("id", monitorId);
        json.put("name", serviceName);
        json.put("index", index);
        JSONArray tagArray = new JSONArray();
        tagArray.addAll(tags);
        json.put("tags", tagArray);
        // Availability depends only on whether any metric is present, not on its value. A service
        // whose only metric is 0 still counts as available.
        boolean hasData = !metrics.isEmpty();
        json.put("status", (hasData ? AvailabilityState.AVAILABLE : AvailabilityState.NOTAVAILABLE).getNumericalForm());
        json.put("has_data", hasData);
        // Only positive ids count as monitored, so both -1 and 0 do not.
        json.put("is_monitored", monitorId > 0);
        // The metrics are copied into a new JSONObject, so later changes to the map do not show in
        // this JSON.
        json.put("metrics", new JSONObject(metrics));
        return json;
    }
}
