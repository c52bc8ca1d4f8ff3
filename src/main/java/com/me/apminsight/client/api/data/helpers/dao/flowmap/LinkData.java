package com.me.apminsight.client.api.data.helpers.dao.flowmap;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * An edge of a flow map from one node to another (both named as NodeData names), with the figures
 * of the calls along it. ApplicationPathFlowMap adds call percentages to the data after the edges are
 * made, so the data is a map of its own.
 */
public class LinkData {

    private final String source;
    private final String target;

    /**
     * NON_NULL leaves "data" out of Jackson output for an edge made with the two-argument
     * constructor.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final Map<String, Object> data;

    public LinkData(String source, String target) {
        this.source = source;
        this.target = target;
        this.data = null;
    }

    public LinkData(String source, String target, Map<String, Object> data) {
        this.source = source;
        this.target = target;
        // A null map becomes an empty one, so an edge made this way always has data that can be
        // added to.
        this.data = data != null ? data : new HashMap<>();
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    /** The figures of the edge; null for an edge made without any. */
    public Map<String, Object> getData() {
        return data;
    }

    /** The edge as JSON text (json-simple writes objects it does not know by their toString). */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        json.put("source", source);
        json.put("target", target);
        // As with Jackson, there is no "data" key when the edge has none.
        if (data != null) {
            json.put("data", data);
        }
        return json.toJSONString();
    }
}
