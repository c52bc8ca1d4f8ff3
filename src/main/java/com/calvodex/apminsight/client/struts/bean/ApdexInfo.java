package com.calvodex.apminsight.client.struts.bean;

import com.calvodex.apminsight.common.util.StringUtils;

import org.json.simple.JSONObject;

/**
 * Apdex of a resource over a period. Built from a row slice of the apdex templates in their column
 * order: 0 apdex score, 1 satisfied, 2 tolerating, 3 frustrated (requests).
 */
public class ApdexInfo {

    private final double apdex;
    private final long satisfiedCount;
    private final long toleratingCount;
    private final long frustratedCount;

    public ApdexInfo(Object[] values) {
        // A missing column or a slice that is too short counts as 0 requests.
        this.satisfiedCount = StringUtils.getAsLong(value(values, 1), 0L);
        this.toleratingCount = StringUtils.getAsLong(value(values, 2), 0L);
        this.frustratedCount = StringUtils.getAsLong(value(values, 3), 0L);
        Object score = value(values, 0);
        // A stored score wins. Only a null column 0 is computed from the counts, e.g. 60, 30, 10
        // -> (60 + 15) / 100 = 0.75.
        this.apdex = score != null ? StringUtils.getAsDouble(score) : computeApdex(satisfiedCount, toleratingCount, frustratedCount);
    }

    static Object value(Object[] values, int index) {
        // A null array or an index past its end gives null, so callers fall back to their
        // defaults. ExceptionInfo and RTInfo use this too.
        return values != null && index < values.length ? values[index] : null;
    }

    /** (satisfied + tolerating / 2) / total, two decimals; 0 without requests. */
    static double computeApdex(long satisfied, long tolerating, long frustrated) {
        long total = satisfied + tolerating + frustrated;
        // Tolerating counts as half, in double arithmetic so odd counts keep their half. Rounded
        // to two places: 2, 0, 1 -> 0.67.
        return total == 0 ? 0d : Math.round((satisfied + tolerating / 2d) / total * 100d) / 100d;
    }

    public double getApdex() {
        return apdex;
    }

    public long getSatisfiedCount() {
        return satisfiedCount;
    }

    public long getToleratingCount() {
        return toleratingCount;
    }

    public long getFrustratedCount() {
        return frustratedCount;
    }

    public long getTotalCount() {
        return satisfiedCount + toleratingCount + frustratedCount;
    }

    /** With {@code detailed} the request counts of each band are given with the score. */
    public JSONObject getDataAsJSON(boolean detailed) {
        JSONObject json = new JSONObject();
        json.put("apdex", apdex);
        if (detailed) {
            json.put("satisfied", satisfiedCount);
            json.put("tolerating", toleratingCount);
            json.put("frustrated", frustratedCount);
            json.put("total", getTotalCount());
        }
        return json;
    }
}
