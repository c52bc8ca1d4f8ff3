package com.calvodex.apminsight.client.struts.bean;

import com.calvodex.apminsight.common.util.StringUtils;

import org.json.simple.JSONObject;

/**
 * Exceptions logged by a resource over a period, from a row slice of the apdex / response time
 * templates in their column order: 0 warning count, 1 fatal count.
 */
public class ExceptionInfo {

    private final long warningCount;
    private final long fatalCount;

    public ExceptionInfo(Object[] values) {
        // Indexes are relative to the slice. A missing or short slice gives 0 for both counts.
        this.warningCount = StringUtils.getAsLong(ApdexInfo.value(values, 0), 0L);
        this.fatalCount = StringUtils.getAsLong(ApdexInfo.value(values, 1), 0L);
    }

    public long getTotalCount() {
        return warningCount + fatalCount;
    }

    /** With {@code detailed} the total is given as well. */
    public JSONObject getDataAsJSON(boolean detailed) {
        JSONObject json = new JSONObject();
        json.put("warning_count", warningCount);
        json.put("fatal_count", fatalCount);
        if (detailed) {
            json.put("total_count", getTotalCount());
        }
        return json;
    }
}
