/* Stand-in for the client of the separate log service (data lake): works over this program's own log tables. */
package com.calvodex.logs.client.util;

import com.calvodex.apminsight.common.exception.APMException;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.RequestInfo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Stand-in for the client of the separate log service (data lake) that the flow maps ask for component
 * figures and application states. It does the same work over this program's own tables: the log
 * tables of the schema (section "logs", read through ApplogsQueryAPI) and the monitor table APM_MO.
 */
public class DataLakeClientUtilService {

    private static final DataLakeClientUtilService INSTANCE = new DataLakeClientUtilService();

    /** Status of a monitor as the flow map shows it. */
    private static final int AVAILABLE = 1, SUSPENDED = 5, UNDER_MAINTENANCE = 7;

    private DataLakeClientUtilService() {
    }

    public static DataLakeClientUtilService getInstance() {
        return INSTANCE;
    }

    /**
     * Component figures per application over the request's time range, from the COMPONENT metric rows of
     * s247metricsapmdata: {"widgetData": {"<appId>": {"table_data": [{"Component Id": "<id>",
     * "response_time": total ms (Long), "component_count": Double, "error_count": Double}]}}}. With an
     * application map, only those applications. The component name filter and the metaData
     * ("groupId", "isDtCalls") are applied by the caller on the component infos it looks up.
     */
    public JSONObject getComponentsDataForFlowmap(Map<Long, ?> appInfoMap, String componentNameFilter, RequestInfo requestInfo,
            Map<String, String> metaData) throws APMException {
        List<Object> params = new ArrayList<>();
        params.add("COMPONENT");
        StringBuilder sql = new StringBuilder("SELECT applicationid, entityid, SUM(responsetime) AS response_time, SUM(requestcount) AS component_count, "
                + "SUM(errorcount) AS error_count FROM s247metricsapmdata WHERE entitytype = ?");
        if (appInfoMap != null) {
            if (appInfoMap.isEmpty()) {
                return widgetData(new JSONArray());
            }
            sql.append(" AND applicationid IN (");
            for (Long appId : appInfoMap.keySet()) {
                sql.append(params.size() == 1 ? "?" : ", ?");
                params.add(appId);
            }
            sql.append(')');
        }
        sql.append(" GROUP BY applicationid, entityid ORDER BY applicationid, entityid");
        JSONArray rows = ApplogsQueryAPI.queryLogs("s247metricsapmdata", requestInfo.getTimePair(), "DESC", null, sql.toString(), params.toArray());
        return widgetData(rows);
    }

    private static JSONObject widgetData(JSONArray rows) {
        JSONObject byApp = new JSONObject();
        for (Object each : rows) {
            JSONObject row = (JSONObject) each;
            String appId = String.valueOf(row.get("applicationid"));
            JSONObject app = (JSONObject) byApp.get(appId);
            if (app == null) {
                app = new JSONObject();
                app.put("table_data", new ArrayList<JSONObject>());
                byApp.put(appId, app);
            }
            JSONObject metric = new JSONObject();
            metric.put("Component Id", String.valueOf(row.get("entityid")));
            metric.put("response_time", StringUtils.getAsDouble(row.get("response_time"), 0.0).longValue());
            metric.put("component_count", StringUtils.getAsDouble(row.get("component_count"), 0.0));
            metric.put("error_count", StringUtils.getAsDouble(row.get("error_count"), 0.0));
            ((List<JSONObject>) app.get("table_data")).add(metric);
        }
        JSONObject result = new JSONObject();
        result.put("widgetData", byApp);
        return result;
    }

    /**
     * Current state of every application monitor: AVAILABLE (1) when none was set yet, SUSPENDED (5) when
     * unmanaged, UNDER_MAINTENANCE (7) during maintenance, else the stored state.
     */
    public Map<Long, Integer> getCassStatusForApps() throws SQLException {
        Map<Long, Integer> states = new HashMap<>();
        try (Connection con = SQLQueryAPI.getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT RESOURCEID, STATUS, MANAGED, MAINTENANCE FROM APM_MO WHERE RESOURCETYPE = ?")) {
            ps.setString(1, "APPLICATION");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int status = rs.getInt(2);
                    int state = rs.getInt(3) == 0 ? SUSPENDED : rs.getInt(4) == 1 ? UNDER_MAINTENANCE : status < 0 ? AVAILABLE : status;
                    states.put(rs.getLong(1), state);
                }
            }
        }
        return states;
    }

    /**
     * Calls of the given applications to a connected host (peer host of their spans in s247apmtracedata)
     * over the request's time range: {"host", "request_count", "error_count", "avg_response_time",
     * "applications": [{"application_id", "request_count", "error_count", "avg_response_time"}]}.
     */
    public JSONObject getComponentLinkedData(List<Long> applicationIds, String hostName, RequestInfo requestInfo) {
        JSONObject result = new JSONObject();
        result.put("host", hostName);
        JSONArray apps = new JSONArray();
        long total = 0, errors = 0;
        double duration = 0;
        if (applicationIds != null && !applicationIds.isEmpty() && !StringUtils.isEmptyString(hostName)) {
            List<Object> params = new ArrayList<>();
            params.add(hostName);
            StringBuilder sql = new StringBuilder("SELECT app_id, COUNT(*) AS request_count, SUM(CASE WHEN err = 'true' OR fault = 'true' THEN 1 ELSE 0 END) AS error_count, "
                    + "SUM(dur) AS total_duration FROM s247apmtracedata WHERE p_host = ? AND app_id IN (");
            for (Long appId : applicationIds) {
                sql.append(params.size() == 1 ? "?" : ", ?");
                params.add(appId);
            }
            sql.append(") GROUP BY app_id ORDER BY app_id");
            JSONArray rows = ApplogsQueryAPI.queryLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", null, sql.toString(), params.toArray());
            for (Object each : rows) {
                JSONObject row = (JSONObject) each;
                long count = StringUtils.getAsLong(row.get("request_count"), 0L);
                long err = StringUtils.getAsLong(row.get("error_count"), 0L);
                double dur = StringUtils.getAsDouble(row.get("total_duration"), 0.0);
                JSONObject app = new JSONObject();
                app.put("application_id", row.get("app_id"));
                app.put("request_count", count);
                app.put("error_count", err);
                app.put("avg_response_time", count > 0 ? StringUtils.roundOff(dur / count) : 0.0);
                apps.add(app);
                total += count;
                errors += err;
                duration += dur;
            }
        }
        result.put("applications", apps);
        result.put("request_count", total);
        result.put("error_count", errors);
        result.put("avg_response_time", total > 0 ? StringUtils.roundOff(duration / total) : 0.0);
        return result;
    }
}
