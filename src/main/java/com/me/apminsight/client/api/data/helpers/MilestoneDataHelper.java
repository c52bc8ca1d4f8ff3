/*
 * Builds milestone entries, each with the application's traffic figures for a window just before
 * and just after the milestone time. getMilestoneDataList and getMilestoneData take already-read
 * milestone rows and reshape them through withFigures. withFigures works out the application id
 * and window length, then calls figures twice. figures runs one aggregate query over the raw apdex
 * table and derives the rates from the sums. A failed query gives zero figures instead of failing
 * the list.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.RequestInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Milestones (deployment markers of an application, the event rows InsightUtilApi.getMilestoneDetailsList
 * reads) with the application's figures in the window just before and just after each: requests,
 * errors, error rate, average response time, apdex and throughput. The window is as long as the
 * request's time window (one hour when it has no length).
 */
public class MilestoneDataHelper {

    /**
     * One hour in milliseconds (3,600,000), the window used when the request's time window is
     * missing or not positive.
     */
    private static final long DEFAULT_WINDOW = 60 * 60 * 1000L;

    private MilestoneDataHelper() {
    }

    /** The page of milestones ({"milestones": [...], "total": n}), each with its "before" and "after" figures. */
    public static JSONObject getMilestoneDataList(RequestInfo requestInfo, JSONObject milestoneDetailsList) {
        JSONObject result = new JSONObject();
        JSONArray milestones = new JSONArray();
        result.put("milestones", milestones);
        // The total is copied from the input even when its milestone list is missing, so paging
        // still sees the full count.
        result.put("total", milestoneDetailsList == null ? 0L : StringUtils.getAsLong(milestoneDetailsList.get("total"), 0L));
        if (milestoneDetailsList == null || !(milestoneDetailsList.get("milestones") instanceof JSONArray)) {
            return result;
        }
        for (Object each : (JSONArray) milestoneDetailsList.get("milestones")) {
            // Entries that are not JSON objects are skipped, so the list can be shorter than the
            // page it came from.
            if (each instanceof JSONObject) {
                milestones.add(withFigures(requestInfo, (JSONObject) each));
            }
        }
        return result;
    }

    /** The one milestone of milestoneInfo (a look-up by id) with its figures; {} when there is none. */
    public static JSONObject getMilestoneData(RequestInfo requestInfo, JSONObject milestoneInfo) {
        // Only the first milestone of the look-up is used; any further entries are ignored.
        if (milestoneInfo == null || !(milestoneInfo.get("milestones") instanceof JSONArray) || ((JSONArray) milestoneInfo.get("milestones")).isEmpty()) {
            return new JSONObject();
        }
        return withFigures(requestInfo, (JSONObject) ((JSONArray) milestoneInfo.get("milestones")).get(0));
    }

    private static JSONObject withFigures(RequestInfo requestInfo, JSONObject row) {
        JSONObject milestone = new JSONObject();
        // A row without a readable timestamp gets time 0, so its windows fall around the epoch.
        long time = StringUtils.getAsLong(row.get("_zl_timestamp"), 0L);
        milestone.put("id", row.get("id"));
        milestone.put("name", row.get("name"));
        milestone.put("message", row.get("message"));
        milestone.put("time", time);
        // The milestone's own monitor id picks the application; the request's application is the
        // fallback.
        long appId = StringUtils.getAsLong(row.get("monitorid"), requestInfo.getApplicationId());
        long window = requestInfo.getTimeWindow() != null && requestInfo.getTimeWindow().getValue() > 0 ? requestInfo.getTimeWindow().getValue() : DEFAULT_WINDOW;
        milestone.put("window", window);
        // Both ranges are inclusive and exactly window milliseconds long, and they never overlap.
        // For example, with time T and a one-hour window, before is T-3,600,000..T-1 and after is
        // T..T+3,599,999.
        milestone.put("before", figures(appId, time - window, time - 1));
        milestone.put("after", figures(appId, time, time + window - 1));
        return milestone;
    }

    /** The application's totals over [start, end] from its instances' per-minute rows. */
    static JSONObject figures(long applicationId, long start, long end) {
        JSONObject figures = new JSONObject();
        String table = APMDataTableType.INS_APDEX_DATA.getLookupInfo(DataType.RAW, applicationId);
        String sql = "SELECT SUM(requestcount), SUM(errorcount), SUM(responsetime), SUM(satisfied), SUM(tolerating), SUM(frustrated) FROM " + table
                + " WHERE applicationid = ? AND collectiontime BETWEEN ? AND ?";
        // These stay zero when the query fails or returns no row.
        long requests = 0, errors = 0, responseTime = 0, satisfied = 0, tolerating = 0, frustrated = 0;
        try (Connection conn = SQLQueryAPI.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, applicationId);
            ps.setLong(2, start);
            ps.setLong(3, end);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // SUM over no rows gives NULL, which getLong reads as 0, so an empty window
                    // yields all zeros.
                    requests = rs.getLong(1);
                    errors = rs.getLong(2);
                    responseTime = rs.getLong(3);
                    satisfied = rs.getLong(4);
                    tolerating = rs.getLong(5);
                    frustrated = rs.getLong(6);
                }
            }
        } catch (Exception e) {
            // Logged as a warning and swallowed, so one failed window shows zeros rather than
            // breaking the whole milestone list.
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to read the milestone figures of application " + applicationId, e);
        }
        // Request count adds requestcount and errorcount, so the error rate and throughput cover
        // both ended-well and failed calls. The average response time divides by requestcount
        // alone.
        long total = requests + errors;
        long apdexCount = satisfied + tolerating + frustrated;
        // The range length in minutes, at least 1. A one-hour range (end-start+1 = 3,600,000)
        // gives 60, so 1,200 calls yield a throughput of 20.0 per minute.
        double minutes = Math.max((end - start + 1) / 60000.0, 1);
        figures.put("request_count", total);
        figures.put("error_count", errors);
        // Percent of errors; 30 errors out of 1,200 gives 2.5.
        figures.put("error_rate", total == 0 ? 0.0 : round(errors * 100.0 / total));
        figures.put("avgrt", requests == 0 ? 0.0 : round((double) responseTime / requests));
        // Satisfied plus half of tolerating, over all samples. With 80, 10 and 10 this gives
        // (80+5)/100 = 0.85. It is null when there are no samples, so the gap is not shown as 0.
        figures.put("apdex", apdexCount == 0 ? null : round((satisfied + tolerating / 2.0) / apdexCount));
        figures.put("throughput", round(total / minutes));
        return figures;
    }

    /**
     * Rounds to two decimals; halves go up via Math.round.
     */
    private static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
