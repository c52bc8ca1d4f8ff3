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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Custom application parameters (APM_APP_PARAMETER) of the request's application and their values
 * over the request's time pair (INS_PARAM_DATA: count, sum, min and max per instance and minute). A
 * parameter of type 1 shows the sum of its values, one of type 2 their average.
 */
public class AppParamDataHelper {

    /** Width of the grid that parameter views are laid out on. */
    static final int GRID_COLUMNS = 12;

    /**
     * Only static helpers; there is nothing to hold per instance.
     */
    private AppParamDataHelper() {
    }

    /**
     * The parameters named by matchIds (a CSV of parameter ids, or the column name "parameterkey" for
     * all) that have values in the window, most values first: {app_param_id, name, type, count, value,
     * min, max}.
     */
    public static List<JSONObject> getAppParamList(RequestInfo requestInfo, String matchIds) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        // An empty matchIds or the column name "parameterkey" means every parameter. No IN clause
        // is added then, and ids stays empty.
        boolean all = StringUtils.isEmptyString(matchIds) || "parameterkey".equalsIgnoreCase(matchIds.trim());
        if (!all) {
            for (String id : matchIds.split(",")) {
                if (!id.trim().isEmpty()) {
                    // Blank entries such as the middle one in "3,,5" are skipped. A non-numeric id
                    // throws NumberFormatException to the caller.
                    ids.add(Long.valueOf(id.trim()));
                }
            }
            // Ids were given but none were left after the split (e.g. ","). The answer is then
            // empty, and no query runs that would read every parameter.
            if (ids.isEmpty()) {
                return result;
            }
        }
        long appId = requestInfo.getApplicationId();
        // The data table's name is looked up per application, so it goes into the SQL text. Only
        // values are bound through placeholders.
        String table = APMDataTableType.INS_PARAM_DATA.getLookupInfo(DataType.RAW, appId);
        // One placeholder per id: three ids give "IN (?, ?, ?)".
        String sql = "SELECT p.PARAMETERID, p.PARAMETERNAME, p.PARAMETERTYPE, SUM(d.paramcount), SUM(d.paramvalue), MIN(d.minparamvalue), MAX(d.maxparamvalue)"
                + " FROM " + table + " d JOIN APM_APP_PARAMETER p ON p.PARAMETERID = d.parameterkey WHERE d.applicationid = ? AND d.collectiontime BETWEEN ? AND ?"
                + (all ? "" : " AND d.parameterkey IN (" + String.join(", ", Collections.nCopies(ids.size(), "?")) + ")")
                + " GROUP BY p.PARAMETERID, p.PARAMETERNAME, p.PARAMETERTYPE ORDER BY SUM(d.paramcount) DESC, p.PARAMETERNAME";
        try (Connection conn = SQLQueryAPI.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            // Binding order must follow the SQL: application id, window start, window end, then
            // the ids in list order.
            int i = 1;
            ps.setLong(i++, appId);
            ps.setLong(i++, requestInfo.getTimePair()[0]);
            ps.setLong(i++, requestInfo.getTimePair()[1]);
            // When all is true ids is empty, so nothing more is bound.
            for (Long id : ids) {
                ps.setLong(i++, id);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JSONObject param = new JSONObject();
                    int type = rs.getInt(3);
                    long count = rs.getLong(4);
                    double sum = rs.getDouble(5);
                    param.put("app_param_id", rs.getLong(1));
                    param.put("name", rs.getString(2));
                    param.put("type", type);
                    param.put("count", count);
                    // Type 2 shows the average: a sum of 250 over a count of 4 gives 62.5. A zero
                    // count gives 0 rather than a division by zero. Every other type shows the
                    // plain sum.
                    param.put("value", round(type == 2 ? (count == 0 ? 0 : sum / count) : sum));
                    // getObject is checked first because getDouble reads SQL NULL as 0, which
                    // would show a missing min or max as 0.
                    param.put("min", rs.getObject(6) == null ? null : round(rs.getDouble(6)));
                    param.put("max", rs.getObject(7) == null ? null : round(rs.getDouble(7)));
                    result.add(param);
                }
            }
        }
        return result;
    }

    /** CSV of the ids of the application's parameters whose name contains search (case ignored); "" when none. */
    public static String getMatchedMetaData(RequestInfo requestInfo, String search) throws Exception {
        List<String> ids = new ArrayList<>();
        String sql = "SELECT PARAMETERID FROM APM_APP_PARAMETER WHERE APPLICATIONID = ? AND LOWER(PARAMETERNAME) LIKE ? ESCAPE '!' ORDER BY PARAMETERID";
        try (Connection conn = SQLQueryAPI.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, requestInfo.getApplicationId());
            // Both sides are lower-cased so case is ignored. Escaping makes %, _ and ! in search
            // literal: "50%" becomes "%50!%%". A null search matches every name.
            ps.setString(2, "%" + likeEscape(search == null ? "" : search.toLowerCase()) + "%");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(String.valueOf(rs.getLong(1)));
                }
            }
        }
        // Joined without spaces, in the CSV form that getAppParamList reads as matchIds.
        return String.join(",", ids);
    }

    /**
     * Every parameter of the application: {app_param_id, name, type, is_key, monitor_id}. jsonInput (a
     * JSON object text, may be null) narrows them: "type" (1 or 2), "is_key" (true/false), "search"
     * (part of the name).
     */
    public static JSONArray getAllAppParameters(RequestInfo requestInfo, String jsonInput) throws Exception {
        // Without input, the empty filter adds no conditions.
        JSONObject filter = new JSONObject();
        if (!StringUtils.isEmptyString(jsonInput)) {
            filter = (JSONObject) new JSONParser().parse(jsonInput);
        }
        StringBuilder sql = new StringBuilder("SELECT PARAMETERID, PARAMETERNAME, PARAMETERTYPE, ISKEY, MONID FROM APM_APP_PARAMETER WHERE APPLICATIONID = ?");
        List<Object> params = new ArrayList<>();
        // Values are bound in list order, so each condition appended to sql must add its value
        // here in the same order.
        params.add(requestInfo.getApplicationId());
        if (filter.get("type") != null) {
            sql.append(" AND PARAMETERTYPE = ?");
            params.add(StringUtils.getAsLong(filter.get("type")));
        }
        if (filter.get("is_key") != null) {
            sql.append(" AND ISKEY = ?");
            // ISKEY is stored as 1 or 0.
            params.add(StringUtils.getAsBoolean(filter.get("is_key")) ? 1 : 0);
        }
        if (!StringUtils.isEmptyString((String) filter.get("search"))) {
            sql.append(" AND LOWER(PARAMETERNAME) LIKE ? ESCAPE '!'");
            params.add("%" + likeEscape(((String) filter.get("search")).toLowerCase()) + "%");
        }
        sql.append(" ORDER BY PARAMETERNAME");
        JSONArray result = new JSONArray();
        try (Connection conn = SQLQueryAPI.getConnection(); PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JSONObject param = new JSONObject();
                    param.put("app_param_id", rs.getLong(1));
                    param.put("name", rs.getString(2));
                    param.put("type", rs.getInt(3));
                    // Any stored value other than 1 reads as false.
                    param.put("is_key", rs.getInt(4) == 1);
                    param.put("monitor_id", rs.getLong(5));
                    result.add(param);
                }
            }
        } catch (SQLException e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to read the parameters of application " + requestInfo.getApplicationId(), e);
            // Logged with the application id, then rethrown so the caller still sees the failure.
            throw e;
        }
        return result;
    }

    /**
     * The place of a parameter's chart on a view's grid, from the view's stored details: {"x", "y",
     * "w", "h"} in grid cells, width 1..12 (default 6), height at least 1 (default 4), x kept within
     * the grid. Missing or unreadable values take their defaults.
     */
    public static JSONObject getGridDetails(JSONObject details) {
        JSONObject grid = new JSONObject();
        // w is settled first because x's upper bound depends on it. With w 8, x can be at most 4,
        // so an x of 10 becomes 4.
        int w = clamp(intOf(details, "w", 6), 1, GRID_COLUMNS);
        // h and y have no upper bound.
        int h = Math.max(intOf(details, "h", 4), 1);
        int x = clamp(intOf(details, "x", 0), 0, GRID_COLUMNS - w);
        int y = Math.max(intOf(details, "y", 0), 0);
        grid.put("x", x);
        grid.put("y", y);
        grid.put("w", w);
        grid.put("h", h);
        return grid;
    }

    private static int intOf(JSONObject details, String key, int fallback) {
        if (details == null || details.get(key) == null) {
            return fallback;
        }
        try {
            // Values may be numbers or numeric text; fractions are rounded, so "5.5" gives 6.
            return (int) Math.round(Double.parseDouble(String.valueOf(details.get(key)).trim()));
        } catch (NumberFormatException e) {
            // Text that is not a number takes the default instead of failing the whole view.
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String likeEscape(String text) {
        // "!" must be escaped first. Escaping it later would double the "!" just put before % and
        // _.
        return text.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }

    private static double round(double value) {
        // Two decimals: 62.456 becomes 62.46.
        return Math.round(value * 100.0) / 100.0;
    }
}
