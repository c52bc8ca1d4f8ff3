/*
 * Holds one span of a trace as read from a JSON array: its timing figures, its parent and own ids,
 * and optional flags and indexes for SQL, exception, extra-info and distributed trace details.
 * fromJSON returns a flat list in which each span gets its own empty children list, and parentId
 * is kept so that a tree can be built afterwards by filling those lists. Every field except
 * children is final. Optional keys missing from the JSON become null, not false or zero, so
 * callers must handle null from the Boolean and Long getters.
 */
package com.me.apminsight.client.api.data.helpers.dao;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SpanData {

    private final String component;
    private final String name;
    private final String spanId;
    private final Long total;
    private final Long time;
    private final Long parentId;
    private final Long exclusive;
    private final Long id;
    private final Long sqlIdx;
    private final Long excIdx;
    private final Long ext_info_idx;
    private final Long dtIdx;
    private final Long peerInsId;
    private final Long dtTime;
    private final Boolean hasSQL;
    private final Boolean hasExcTrace;
    private final Boolean hasSqlTrace;
    private final Boolean hasExtInfo;
    private final Boolean hasDtTrace;
    /**
     * The only field that can change after construction, either by setChildren or by adding to the
     * list returned from getChildren.
     */
    private List<SpanData> children;

    /**
     * Parameters are positional and several neighbours share a type (Boolean, Long, Long in a
     * row), so swapping two of them still compiles; the argument order here also differs from the
     * field declaration order.
     */
    public SpanData(final Long parentId, final Long exclusive, final Long id, final String component, final String name, final Long total, final Long time,List<SpanData> children, final Boolean hasSQL, final Boolean hasSqlTrace,final Long sqlIdx, final Boolean hasExcTrace, final Long excIdx, final Boolean hasExtInfo, final Long ext_info_idx, final Boolean hasDtTrace,final Long dtIdx, String spanId, Long peerInsId, Long dtTime) {
        this.parentId = parentId;
        this.exclusive = exclusive;
        this.id = id;
        this.component = component;
        this.name = name;
        this.total = total;
        this.time = time;
        this.children = children;
        this.hasSQL = hasSQL;
        this.hasSqlTrace = hasSqlTrace;
        this.sqlIdx = sqlIdx;
        this.hasExcTrace = hasExcTrace;
        this.excIdx = excIdx;
        this.hasExtInfo = hasExtInfo;
        this.ext_info_idx = ext_info_idx;
        this.hasDtTrace = hasDtTrace;
        this.dtIdx = dtIdx;
        this.spanId = spanId;
        this.peerInsId = peerInsId;
        this.dtTime = dtTime;
    }

    /**
     * Each element must be a JSONObject, or the cast throws ClassCastException. The keys parent,
     * exclusive, id, component, metric, total and time are required: a missing one throws
     * NullPointerException at toString, and a non-numeric value throws NumberFormatException.
     * Values are read through toString, so numbers and numeric strings both parse.
     */
    public static List<SpanData> fromJSON(JSONArray arr) {
        List<SpanData> spanData = new ArrayList<>();
        for(Object json: arr){
            JSONObject span = (JSONObject) json;
            // name comes from the key metric, and hasDtTrace from the key isdtTrace. peerInsId and
            // dtTime are read only when isdtTrace parses as true, so they stay null when present
            // beside a false flag. Boolean.parseBoolean accepts only a case-insensitive true, so a
            // value such as yes gives false.
            spanData.add(new SpanData(
                Long.valueOf(Long.parseLong(span.get("parent").toString())),
                Long.valueOf(Long.parseLong(span.get("exclusive").toString())),
                Long.valueOf(Long.parseLong(span.get("id").toString())),
                span.get("component").toString(),
                span.get("metric").toString(),
                Long.valueOf(Long.parseLong(span.get("total").toString())),
                Long.valueOf(Long.parseLong(span.get("time").toString())),
                new ArrayList<>(),
                (span.containsKey("hasSQL") ? Boolean.valueOf(Boolean.parseBoolean(span.get("hasSQL").toString())) : null),
                (span.containsKey("hasSqlTrace") ? Boolean.valueOf(Boolean.parseBoolean(span.get("hasSqlTrace").toString())) : null),
                (span.containsKey("sqlIdx") ? Long.valueOf(Long.parseLong(span.get("sqlIdx").toString())) : null),
                (span.containsKey("hasExcTrace") ? Boolean.valueOf(Boolean.parseBoolean(span.get("hasExcTrace").toString())) : null),
                (span.containsKey("excIdx") ? Long.valueOf(Long.parseLong(span.get("excIdx").toString())) : null),
                (span.containsKey("hasExtInfo") ? Boolean.valueOf(Boolean.parseBoolean(span.get("hasExtInfo").toString())) : null),
                (span.containsKey("ext_info_idx") ? Long.valueOf(Long.parseLong(span.get("ext_info_idx").toString())) : null),
                (span.containsKey("isdtTrace") ? Boolean.valueOf(Boolean.parseBoolean(span.get("isdtTrace").toString())) : null),
                (span.containsKey("dtIdx") ? Long.valueOf(Long.parseLong(span.get("dtIdx").toString())) : null),
                (span.containsKey("sid") ? span.get("sid").toString() : null),
                (span.containsKey("isdtTrace") && Boolean.parseBoolean(span.get("isdtTrace").toString()) && span.containsKey("peer_ins_id") ? Long.valueOf(Long.parseLong(span.get("peer_ins_id").toString())) : null),
                (span.containsKey("isdtTrace") && Boolean.parseBoolean(span.get("isdtTrace").toString()) && span.containsKey("dtTime") ? Long.valueOf(Long.parseLong(span.get("dtTime").toString())) : null)
                )
            );
        }
        return spanData;
    }

    public Long getParentId() {
        return parentId;
    }

    public Boolean isHasSQL() {
        return hasSQL;
    }

    public Boolean isHasSqlTrace() {
        return hasSqlTrace;
    }

    public Long getSqlIdx() {
        return sqlIdx;
    }

    public Long getExcIdx() {
        return excIdx;
    }

    public Boolean isHasExcTrace() {
        return hasExcTrace;
    }

    public Long getExclusive() {
        return exclusive;
    }


    public Long getId() {
        return id;
    }

    public Long getTime() {
        return time;
    }

    public String getComponent() {
        return component;
    }

    public Long getTotal() {
        return total;
    }

    public String getName() {
        return name;
    }

    public Long getpeerInsId() {
        return peerInsId;
    }

    public String getSpanId() {
        return spanId;
    }

    /**
     * Returns the live list, so changes made through it show up in this span.
     */
    public List<SpanData> getChildren() {
        return children;
    }

    public void setChildren(List<SpanData> children) {
        this.children = children;
    }

    public Boolean isHasExtInfo() {
        return hasExtInfo;
    }

    public Long getExtInfoIdx() {
        return ext_info_idx;
    }

    /**
     * Backed by the isdtTrace key and null when that key was absent.
     */
    public Boolean isDtTrace() {
        return hasDtTrace;
    }

    public Long getDtIdx() {
        return dtIdx;
    }

    public Long getDtTime() {
        return dtTime;
    }
}
