package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.AgentResponseQueue;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.AppParameterInfo;
import com.calvodex.apminsight.server.dao.AppParameterViewInfo;
import com.calvodex.apminsight.server.dao.ApplicationConfig;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.DBOperationInfo;
import com.calvodex.apminsight.server.dao.ExceptionInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.KeyTransactionInfo;
import com.calvodex.apminsight.server.dao.ServerlessApplicationInfo;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.dao.VulnerabilityScanner;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.util.UtilSQL;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Reads and writes the entity tables (schema section "entities": APM_MO, APM_APPLICATION,
 * APM_INSTANCE, APM_AGENT_CONFIG, APM_TRANSACTION, ...) with plain JDBC, every value a ? parameter.
 * <p>
 * Look-ups of one entity give null (or -1 for an id) when there is none. The look-up maps the
 * screens read by id ("..._MAP_ID_VS_OBJECT") hold the id as text and the JSON text of the data object
 * ({@link JSONConverter#getDataAsObject(String, Class)} reads it back); they are read fresh from the
 * tables on every call, the map name only names them in the log. A failure of the database is
 * thrown on as {@link IllegalStateException}.
 */
public final class APMInsightDBUtil {

    /**
     * The order is the one toApplication reads by index (0 id ... 4 created time). Change both
     * together.
     */
    private static final String APP_COLUMNS = "a.APPLICATIONID, a.APPLICATIONNAME, a.AGENTTYPE, a.ISCLOUD, a.CREATEDTIME";
    /**
     * 14 columns, read by index 0..13 in toInstance. getInstanceInfoForInsId appends
     * APPLICATIONNAME, which becomes index 14.
     */
    private static final String INSTANCE_COLUMNS = "i.INSTANCEID, i.APPLICATIONID, i.INSTANCENAME, i.HOST, i.IPADDRESS, i.PORT, i.AGENTTYPE, "
            + "i.AGENTVERSION, i.SERVICEVERSION, i.SERVERID, i.HOSTLICENSE, i.ISCLOUD, i.ISDOCKER, i.CREATEDTIME";
    /**
     * Read by index in loadAgentConfig: 2 apdex, 4 show port, 5 and 6 the JSON settings, 7 updated
     * time.
     */
    private static final String CONFIG_COLUMNS = "RESOURCEID, RESOURCETYPE, APDEXTHRESHOLD, AUTOUPGRADE, SHOWPORT, CONFIG, AGENTSPECIFICCONFIG, UPDATEDTIME";
    /**
     * Read by index in toTransaction and addToNameVsIdMap (2 name, 3 type).
     */
    private static final String TXN_COLUMNS = "TRANSACTIONID, APPLICATIONID, TRANSACTIONNAME, TYPE, ISKEY, APDEXTHRESHOLD, KEYTRANSACTIONID";
    /**
     * Read by index in toComponent.
     */
    private static final String COMPONENT_COLUMNS = "COMPONENTID, APPLICATIONID, COMPONENTNAME, HOST, PORT, ISEXTERNAL, MAPPEDINSTANCEID";

    /** Cache key (with the instance id) of the plain agent environment last stored by {@link #setEnvironment}. */
    public static final String AGENT_ENVIRONMENT_CACHE = "APM_AGENT_ENVIRONMENT";

    private APMInsightDBUtil() {
    }

    // ---------------------------------------------------------------- JDBC

    private static List<Object[]> rows(String sql, Object... params) {
        try {
            return UtilSQL.rows(sql, params);
        } catch (SQLException e) {
            // Only the SQL text goes into the message, not the parameter values.
            throw new IllegalStateException("Query failed: " + sql, e);
        }
    }

    private static Object first(String sql, Object... params) {
        List<Object[]> result = rows(sql, params);
        // A missing row and a NULL value both give null. asLong turns either into -1.
        return result.isEmpty() ? null : result.get(0)[0];
    }

    private static int update(String sql, Object... params) {
        try {
            return UtilSQL.update(sql, params);
        } catch (SQLException e) {
            throw new IllegalStateException("Update failed: " + sql, e);
        }
    }

    /** "?, ?, ?" for n values. */
    private static String marks(int n) {
        // marks(3) is "?, ?, ?". Zero gives "", and "IN ()" is not valid SQL, so callers skip the
        // query when they have no ids.
        return String.join(", ", Collections.nCopies(n, "?"));
    }

    /** The ids as longs, nulls and unreadable values left out. */
    private static List<Long> ids(Collection<?> values) {
        List<Long> ids = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                long id = StringUtils.getAsLong(value);
                // getAsLong gives -1 for unreadable values, so an id of -1 is dropped as well.
                // Order and duplicates are kept.
                if (value != null && id != -1) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private static long asLong(Object value) {
        // A NULL column reads as -1, the "none" id of the look-ups.
        return value == null ? -1L : StringUtils.getAsLong(value);
    }

    private static boolean asBoolean(Object value) {
        return StringUtils.getAsBoolean(value);
    }

    private static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    private static JSONObject asJSONObject(Object text) {
        // Never null: blank text, unreadable text, or JSON that is not an object gives an empty
        // object, so callers can putAll on it.
        if (text == null || text.toString().trim().isEmpty()) {
            return new JSONObject();
        }
        Object parsed = JSONValue.parse(text.toString());
        return parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
    }

    private static InstanceType instanceType(Object name) {
        if (name == null) {
            return null;
        }
        try {
            // Stored names are trimmed and upper-cased before matching, so " java" finds JAVA. An
            // unknown name is logged and read as null rather than failing the whole row.
            return InstanceType.valueOf(name.toString().trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unknown agent type {0}", name);
            return null;
        }
    }

    // ---------------------------------------------------------------- applications and instances

    private static ApplicationInfo toApplication(Object[] row) {
        return new ApplicationInfo(asLong(row[0]), asString(row[1]), instanceType(row[2]), asBoolean(row[3]), asLong(row[4]));
    }

    private static InstanceInfo toInstance(Object[] row) {
        // The application name is not in these columns and is left null. Callers that need it set
        // it afterwards.
        return new InstanceInfo(asLong(row[0]), asLong(row[1]), null, asString(row[2]), asString(row[3]), asString(row[4]),
                StringUtils.getAsInteger(row[5]), instanceType(row[6]), InstanceInfo.parseAgentVersion(asString(row[7])), asString(row[8]),
                asLong(row[9]), asBoolean(row[10]), asBoolean(row[11]), asBoolean(row[12]), asLong(row[13]));
    }

    /** The applications the condition selects, with their instances, in the order of their ids. */
    private static Map<Long, ApplicationInfo> loadApplications(String condition, Object... params) {
        Map<Long, ApplicationInfo> applications = new LinkedHashMap<>();
        // The condition goes into the SQL text as it is, so it must carry every value as a ?
        // parameter. Rows come ordered by id, and the LinkedHashMap keeps that order.
        for (Object[] row : rows("SELECT " + APP_COLUMNS + " FROM APM_APPLICATION a WHERE " + condition + " ORDER BY a.APPLICATIONID", params)) {
            ApplicationInfo info = toApplication(row);
            applications.put(info.getApplicationId(), info);
        }
        if (!applications.isEmpty()) {
            List<Long> appIds = new ArrayList<>(applications.keySet());
            // One query for the instances of all the selected applications. Each instance's
            // application is in the map because the IN list is exactly its keys.
            for (Object[] row : rows("SELECT " + INSTANCE_COLUMNS + " FROM APM_INSTANCE i WHERE i.APPLICATIONID IN (" + marks(appIds.size()) + ") ORDER BY i.INSTANCEID",
                    appIds.toArray())) {
                InstanceInfo instance = toInstance(row);
                applications.get(instance.getApplicationId()).addInstance(instance);
            }
        }
        return applications;
    }

    /** Every application (any kind) with its instances, by id. */
    public static Map<Long, ApplicationInfo> getAllApplicationInfo() {
        // "1 = 1" selects every row, so no application type is excluded.
        return loadApplications("1 = 1");
    }

    /** The applications of these ids that exist, with their instances. */
    public static Map<Long, ApplicationInfo> getAllApplicationInfo(List<Long> applicationIds) {
        List<Long> ids = ids(applicationIds);
        // No readable id means no query, and an empty map is given.
        if (ids.isEmpty()) {
            return new LinkedHashMap<>();
        }
        return loadApplications("a.APPLICATIONID IN (" + marks(ids.size()) + ")", ids.toArray());
    }

    /** The application with its instances; null when there is no such application. */
    public static ApplicationInfo getApplicationInfo(long applicationId) {
        return loadApplications("a.APPLICATIONID = ?", applicationId).get(applicationId);
    }

    /** The application the instance belongs to; null for an unknown instance. */
    public static ApplicationInfo getApplicationInfoForInsId(long instanceId) {
        long applicationId = getAppIdForInsId(instanceId);
        return applicationId == -1 ? null : getApplicationInfo(applicationId);
    }

    /** Serverless applications with the functions that reported to them, by id. */
    public static Map<Long, ServerlessApplicationInfo> getAllServerlessApplicationInfo() {
        Map<Long, ServerlessApplicationInfo> applications = new LinkedHashMap<>();
        // Only applications stored with APPTYPE 'SERVERLESS'. Their instances become the
        // functions.
        for (ApplicationInfo app : loadApplications("a.APPTYPE = 'SERVERLESS'").values()) {
            ServerlessApplicationInfo info = new ServerlessApplicationInfo(app.getApplicationId(), app.getApplicationName(), app.getAgentType(), app.getCreatedTime());
            for (InstanceInfo function : app.getInstances()) {
                info.addFunction(function);
            }
            applications.put(app.getApplicationId(), info);
        }
        return applications;
    }

    /** The instance with the name of its application; null when there is no such instance. */
    public static InstanceInfo getInstanceInfoForInsId(long instanceId) {
        List<Object[]> result = rows("SELECT " + INSTANCE_COLUMNS + ", a.APPLICATIONNAME FROM APM_INSTANCE i LEFT JOIN APM_APPLICATION a ON a.APPLICATIONID = i.APPLICATIONID WHERE i.INSTANCEID = ?",
                instanceId);
        if (result.isEmpty()) {
            return null;
        }
        InstanceInfo info = toInstance(result.get(0));
        // Index 14 is the appended APPLICATIONNAME. It is null when the LEFT JOIN found no
        // application for the instance.
        info.setApplicationName(asString(result.get(0)[14]));
        return info;
    }

    /** The application of the instance; -1 for an unknown instance. */
    public static long getAppIdForInsId(long instanceId) {
        return asLong(first("SELECT APPLICATIONID FROM APM_INSTANCE WHERE INSTANCEID = ?", instanceId));
    }

    /**
     * The application of a child monitor (an instance, a serverless function, a key transaction ...)
     * of the given monitor type (a RESOURCETYPE of APM_MO; null for any); -1 when there is none.
     */
    public static long getAppIdForChildId(long childId, String monitorType) {
        // A null or empty monitor type matches a child of any type.
        Object parent = StringUtils.isEmptyString(monitorType)
                ? first("SELECT PARENTID FROM APM_MO WHERE RESOURCEID = ?", childId)
                : first("SELECT PARENTID FROM APM_MO WHERE RESOURCEID = ? AND RESOURCETYPE = ?", childId, monitorType);
        long applicationId = asLong(parent);
        // Falls back to the instance table when APM_MO gives no parent above 0: no row, NULL, or
        // 0.
        return applicationId > 0 ? applicationId : getAppIdForInsId(childId);
    }

    public static Long[] getInstanceIdsForAppId(long applicationId) {
        List<Long> ids = new ArrayList<>();
        for (Object[] row : rows("SELECT INSTANCEID FROM APM_INSTANCE WHERE APPLICATIONID = ? ORDER BY INSTANCEID", applicationId)) {
            ids.add(asLong(row[0]));
        }
        // Ordered by id. An unknown application gives an empty array.
        return ids.toArray(new Long[0]);
    }

    /** Instance id to application id for every instance of the given applications. */
    public static Map<Long, Long> getAppIdByInsId(Map<Long, ApplicationInfo> applicationInfoMap) {
        Map<Long, Long> insIdVsAppId = new LinkedHashMap<>();
        if (applicationInfoMap != null) {
            for (ApplicationInfo app : applicationInfoMap.values()) {
                for (Long instanceId : app.getInstanceIds()) {
                    insIdVsAppId.put(instanceId, app.getApplicationId());
                }
            }
        }
        return insIdVsAppId;
    }

    /** Ids of the instances of these agent types (comma separated InstanceType names). */
    public static List<Long> getInstanceResourceIdsByType(String agentTypes) {
        List<String> types = new ArrayList<>();
        for (String type : StringUtils.getAsArrayFromCSV(agentTypes)) {
            if (!StringUtils.isEmptyString(type)) {
                // Names are trimmed and upper-cased to match the stored InstanceType names, and
                // blank entries are dropped. With none left, no query is run.
                types.add(type.trim().toUpperCase());
            }
        }
        List<Long> ids = new ArrayList<>();
        if (types.isEmpty()) {
            return ids;
        }
        for (Object[] row : rows("SELECT INSTANCEID FROM APM_INSTANCE WHERE AGENTTYPE IN (" + marks(types.size()) + ") ORDER BY INSTANCEID", types.toArray())) {
            ids.add(asLong(row[0]));
        }
        return ids;
    }

    /** True when the auto-profiler attached the agent (a process rule made the instance). */
    public static boolean isInstanceAddedViaAutoProfiler(long instanceId) {
        // Only instances with a PROCESSUID count. An empty rule name counts as not added by the
        // auto-profiler.
        Object rule = first("SELECT PROCESSRULENAME FROM APM_INSTANCE WHERE INSTANCEID = ? AND PROCESSUID IS NOT NULL", instanceId);
        return rule != null && !rule.toString().isEmpty();
    }

    /** When the monitor's agent last communicated (ms); -1 when never or unknown. */
    public static long getAgentLastCommunicatedTime(long monitorId) {
        return asLong(first("SELECT LASTCOMMUNICATEDTIME FROM APM_MO WHERE RESOURCEID = ?", monitorId));
    }

    /** Monitor id to last communication time (ms, -1 never) of the known monitors among these ids. */
    public static HashMap<Long, Long> getAgentLastCommunicatedTime(List<Long> monitorIds) {
        HashMap<Long, Long> times = new HashMap<>();
        List<Long> ids = ids(monitorIds);
        if (!ids.isEmpty()) {
            for (Object[] row : rows("SELECT RESOURCEID, LASTCOMMUNICATEDTIME FROM APM_MO WHERE RESOURCEID IN (" + marks(ids.size()) + ")", ids.toArray())) {
                // Ids without an APM_MO row are absent from the map rather than given as -1.
                times.put(asLong(row[0]), asLong(row[1]));
            }
        }
        return times;
    }

    /**
     * The stored health of a monitor: {MANAGED, MAINTENANCE, STATUS, STATUSREASON, LASTCOMMUNICATEDTIME};
     * null for an unknown monitor.
     */
    public static Object[] getMonitorHealth(long monitorId) {
        List<Object[]> result = rows("SELECT MANAGED, MAINTENANCE, STATUS, STATUSREASON, LASTCOMMUNICATEDTIME FROM APM_MO WHERE RESOURCEID = ?", monitorId);
        return result.isEmpty() ? null : result.get(0);
    }

    /** The settings of these applications kept with them; ids without an application are left out. */
    public static Map<Long, ApplicationConfig> getApplicationConfigs(List<Long> applicationIds) {
        Map<Long, ApplicationConfig> configs = new LinkedHashMap<>();
        List<Long> ids = ids(applicationIds);
        if (!ids.isEmpty()) {
            for (Object[] row : rows("SELECT APPLICATIONID, AUTOSCALE, RUMINJECTION FROM APM_APPLICATION WHERE APPLICATIONID IN (" + marks(ids.size()) + ")", ids.toArray())) {
                // A NULL RUMINJECTION stays null (not set) rather than becoming false.
                configs.put(asLong(row[0]), new ApplicationConfig(asLong(row[0]), asBoolean(row[1]), row[2] == null ? null : asBoolean(row[2])));
            }
        }
        return configs;
    }

    /** Whether the agent configuration has all traces captured ("capture.all.traces"). */
    public static boolean isAllTracesEnabled(ApplicationInfo applicationInfo, RequestInfo requestInfo, AgentConfigInfo agentConfig) {
        if (agentConfig == null) {
            return false;
        }
        // Read only from the agent-specific settings. The application and configuration ids appear
        // only in the log.
        boolean enabled = StringUtils.getAsBoolean(agentConfig.getAgentSpecificConfig().get("capture.all.traces"));
        APMInsightLogger.getLogger().log(Level.FINE, "All traces {0} for application {1}",
                new Object[]{enabled ? "enabled" : "disabled", applicationInfo != null ? applicationInfo.getApplicationId() : agentConfig.getResourceId()});
        return enabled;
    }

    // ---------------------------------------------------------------- agent configuration

    private static AgentConfigInfo loadAgentConfig(long resourceId, String resourceType) {
        List<Object[]> result = rows("SELECT " + CONFIG_COLUMNS + " FROM APM_AGENT_CONFIG WHERE RESOURCEID = ? AND RESOURCETYPE = ?", resourceId, resourceType);
        if (result.isEmpty()) {
            return null;
        }
        Object[] row = result.get(0);
        // A NULL or unreadable apdex threshold reads as 0.5, a NULL SHOWPORT as true, and blank
        // settings as empty objects.
        return new AgentConfigInfo(asLong(row[0]), asString(row[1]), StringUtils.getAsDouble(row[2], 0.5d).floatValue(), asBoolean(row[3]),
                row[4] == null || asBoolean(row[4]), asJSONObject(row[5]), asJSONObject(row[6]), asLong(row[7]));
    }

    /** The configuration of the application; null when it has none. */
    public static AgentConfigInfo getAgentConfigForApplicationId(long applicationId) {
        return loadAgentConfig(applicationId, "APPLICATION");
    }

    /**
     * The configuration that applies to the instance: its own, else its application's (an id that is
     * an application's is looked up as such); null when there is none.
     */
    public static AgentConfigInfo getAgentConfigForInstanceId(long instanceId) {
        // The instance's own configuration wins over its application's.
        AgentConfigInfo config = loadAgentConfig(instanceId, "INSTANCE");
        if (config != null) {
            return config;
        }
        long applicationId = getAppIdForInsId(instanceId);
        // When the id is not an instance, it is tried as an application id.
        return getAgentConfigForApplicationId(applicationId != -1 ? applicationId : instanceId);
    }

    /** The configuration of an agent-config profile; null when there is none. */
    public static AgentConfigInfo getAgentConfigForAgentConfigProfileId(long profileId) {
        return loadAgentConfig(profileId, "PROFILE");
    }

    /**
     * Stores the environment of an instance through the named template ("add.application.details"
     * / "update.application.details", the params in its order) and keeps the plain environment in
     * the cache under {@link #AGENT_ENVIRONMENT_CACHE}.
     */
    public static void setEnvironment(String templateName, Object[] params, String environment, long instanceId) {
        try {
            // The template fills in the params in its own order. A failure is thrown before the
            // cache is touched, so the cache never gets an environment that was not stored.
            int rowsChanged = SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString(templateName, params), SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            APMInsightLogger.getLogger().log(Level.FINE, "{0} changed {1} row(s) for instance {2}", new Object[]{templateName, rowsChanged, instanceId});
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to store the environment of instance " + instanceId, e);
        }
        APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId(AGENT_ENVIRONMENT_CACHE, instanceId), environment);
    }

    /** Stops the memory-leak profiling running for the instance (done when its agent reconnects). */
    public static void disableMemleakProfiling(long applicationId, long instanceId) {
        // Only running profiling (ENABLED = 1) is changed. A repeated call changes nothing and
        // keeps the first ENDTIME.
        int stopped = update("UPDATE APM_MEMLEAK_PROFILING SET ENABLED = 0, ENDTIME = ? WHERE APPLICATIONID = ? AND INSTANCEID = ? AND ENABLED = 1",
                System.currentTimeMillis(), applicationId, instanceId);
        if (stopped > 0) {
            APMInsightLogger.getLogger().log(Level.INFO, "Memory leak profiling stopped for instance {0} of application {1}", new Object[]{instanceId, applicationId});
        }
    }

    // ---------------------------------------------------------------- vulnerable jars

    /** Instance id (text) to its stored vulnerable-jar finding (a count, or "Invulnerable"). */
    public static Map<String, String> getAllVulnerableJars(List<Long> instanceIds) {
        Map<String, String> result = new HashMap<>();
        List<Long> ids = ids(instanceIds);
        if (!ids.isEmpty()) {
            for (Object[] row : rows("SELECT INSTANCEID, VULNERABLEJARS FROM APM_APP_ENVIRONMENT WHERE INSTANCEID IN (" + marks(ids.size()) + ")", ids.toArray())) {
                // Instances with a NULL finding are left out. The key is the id as text.
                if (row[1] != null) {
                    result.put(String.valueOf(asLong(row[0])), row[1].toString());
                }
            }
        }
        return result;
    }

    /** The stored finding of an instance of the application; null when none is stored. */
    public static String getVulnerableJarsForInstance(long applicationId, long instanceId) {
        return asString(first("SELECT e.VULNERABLEJARS FROM APM_APP_ENVIRONMENT e JOIN APM_INSTANCE i ON i.INSTANCEID = e.INSTANCEID WHERE i.APPLICATIONID = ? AND e.INSTANCEID = ?",
                applicationId, instanceId));
    }

    /** Application id to the number of vulnerable jars over its instances (applications with some only). */
    public static Map<Long, Integer> getVulnerableJarsCount(List<Long> applicationIds) {
        Map<Long, Integer> counts = new HashMap<>();
        List<Long> ids = ids(applicationIds);
        if (ids.isEmpty()) {
            return counts;
        }
        for (Object[] row : rows("SELECT i.APPLICATIONID, e.VULNERABLEJARS FROM APM_APP_ENVIRONMENT e JOIN APM_INSTANCE i ON i.INSTANCEID = e.INSTANCEID WHERE i.APPLICATIONID IN ("
                + marks(ids.size()) + ")", ids.toArray())) {
            String finding = asString(row[1]);
            // NULL and "Invulnerable" findings are skipped, and only counts above 0 are added. For
            // example, an application with instances finding 2 and 3 gets 5.
            if (finding == null || VulnerabilityScanner.INVULNERABLE.equals(finding)) {
                continue;
            }
            int count = StringUtils.getAsInteger(finding);
            if (count > 0) {
                counts.merge(asLong(row[0]), count, Integer::sum);
            }
        }
        return counts;
    }

    // ---------------------------------------------------------------- transactions

    private static TransactionInfo toTransaction(Object[] row) {
        // A NULL apdex threshold reads as -1, the "none" value of TransactionInfo.
        return new TransactionInfo(asLong(row[0]), asLong(row[1]), asString(row[2]), asString(row[3]), asBoolean(row[4]), StringUtils.getAsDouble(row[5], -1d), asLong(row[6]));
    }

    /** Every transaction of the application (all types): id (text) to the JSON text of its TransactionInfo. */
    public static Map getAllTransactionsByApp(long applicationId) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Object[] row : rows("SELECT " + TXN_COLUMNS + " FROM APM_TRANSACTION WHERE APPLICATIONID = ? ORDER BY TRANSACTIONID", applicationId)) {
            // Also fills the cache's name -> id map for web and background transactions as a side
            // effect.
            map.put(String.valueOf(asLong(row[0])), JSONConverter.getDataAsString(toTransaction(row)));
            addToNameVsIdMap(applicationId, row);
        }
        return map;
    }

    /**
     * A web or background transaction (TXN_COLUMNS row) into the name -> id map whose size TxnAPI's table view answers as
     * total_count and where TxnAPI.getTxnInfo looks up an all-traces name: keyed as TxnAPI.simplifiedTxnName gives it from the
     * origin name ("/a" and "a" -> "transaction/http//a" -> "a").
     */
    private static void addToNameVsIdMap(long applicationId, Object[] row) {
        // Only single web and background transactions; groups are left out of the name map.
        if (TransactionType.HTTP.name().equals(row[3]) || TransactionType.BGT.name().equals(row[3])) {
            // Only the part after the last "//" is kept: "/a//b" gives origin "//a//b" and key
            // "b".
            String origin = "/" + (String.valueOf(row[2]).startsWith("/") ? "" : "/") + row[2];
            APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_INFO_MAP_NAME_VS_ID", applicationId),
                    origin.substring(origin.lastIndexOf("//") + 2), asLong(row[0]));
        }
    }

    /**
     * The transactions of the application of one type: with {@code nameAsKey} name to id, else id
     * (text) to the JSON text of its TransactionInfo.
     */
    public static Map getAllTransactionsByApp(long applicationId, TransactionType type, boolean nameAsKey) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Object[] row : rows("SELECT " + TXN_COLUMNS + " FROM APM_TRANSACTION WHERE APPLICATIONID = ? AND TYPE = ? ORDER BY TRANSACTIONID", applicationId, type.name())) {
            if (nameAsKey) {
                // With names as keys, a name stored twice keeps the higher id, since rows come in
                // id order.
                map.put(asString(row[2]), asLong(row[0]));
            } else {
                map.put(String.valueOf(asLong(row[0])), JSONConverter.getDataAsString(toTransaction(row)));
            }
            addToNameVsIdMap(applicationId, row);
        }
        return map;
    }

    /** The transaction of the application (of that type when one is given); null when none. */
    public static TransactionInfo getTransactionInfo(long transactionId, long applicationId, TransactionType type) {
        List<Object[]> result = type == null
                ? rows("SELECT " + TXN_COLUMNS + " FROM APM_TRANSACTION WHERE TRANSACTIONID = ? AND APPLICATIONID = ?", transactionId, applicationId)
                : rows("SELECT " + TXN_COLUMNS + " FROM APM_TRANSACTION WHERE TRANSACTIONID = ? AND APPLICATIONID = ? AND TYPE = ?", transactionId, applicationId, type.name());
        return result.isEmpty() ? null : toTransaction(result.get(0));
    }

    public static TransactionInfo getTxnInfoById(long transactionId, long applicationId) {
        return getTransactionInfo(transactionId, applicationId, null);
    }

    /** The transaction of this id (as text; the first of a comma separated list); null when none. */
    public static TransactionInfo getTxnInfoById(String transactionId, long applicationId) {
        String[] ids = transactionId == null ? new String[0] : StringUtils.getAsArrayFromCSV(transactionId);
        // "12, 15" gives 12. An unreadable or empty first id gives null without a query.
        long id = ids.length > 0 ? StringUtils.getAsLong(ids[0].trim()) : -1L;
        return id == -1 ? null : getTxnInfoById(id, applicationId);
    }

    /** The id of the transaction of that name and type (TransactionType name); -1 when none. */
    public static long getTransactionIdByName(String transactionName, long applicationId, String type) {
        // When several transactions share the name and type, the lowest id is given.
        return asLong(first("SELECT TRANSACTIONID FROM APM_TRANSACTION WHERE APPLICATIONID = ? AND TYPE = ? AND TRANSACTIONNAME = ? ORDER BY TRANSACTIONID",
                applicationId, type, transactionName));
    }

    /** Ids of the transactions the user marked as key (favourite) transactions. */
    public static List<Long> getKeyTxnIds(long applicationId) {
        List<Long> ids = new ArrayList<>();
        for (Object[] row : rows("SELECT TRANSACTIONID FROM APM_TRANSACTION WHERE APPLICATIONID = ? AND ISKEY = 1 ORDER BY TRANSACTIONID", applicationId)) {
            ids.add(asLong(row[0]));
        }
        return ids;
    }

    /** Names of the key (favourite) transactions, as the agents get them ("transaction.key.transactions"). */
    public static JSONArray getKeyTxnList(long applicationId) {
        JSONArray names = new JSONArray();
        for (Object[] row : rows("SELECT TRANSACTIONNAME FROM APM_TRANSACTION WHERE APPLICATIONID = ? AND ISKEY = 1 ORDER BY TRANSACTIONID", applicationId)) {
            names.add(asString(row[0]));
        }
        return names;
    }

    /** Marks (1) or unmarks (0) the transactions (comma separated ids) of the application as key transactions. */
    public static int updateTxnKeyValue(long applicationId, String transactionIds, int isKey) {
        List<Long> ids = new ArrayList<>();
        for (String id : StringUtils.getAsArrayFromCSV(transactionIds)) {
            long value = StringUtils.getAsLong(id.trim());
            if (value != -1) {
                ids.add(value);
            }
        }
        if (ids.isEmpty()) {
            return 0;
        }
        // The parameters follow the placeholders: ISKEY, then the application id, then the
        // transaction ids.
        Object[] params = new Object[ids.size() + 2];
        // Any non-zero isKey is stored as 1.
        params[0] = isKey == 0 ? 0 : 1;
        params[1] = applicationId;
        for (int i = 0; i < ids.size(); i++) {
            params[i + 2] = ids.get(i);
        }
        return update("UPDATE APM_TRANSACTION SET ISKEY = ? WHERE APPLICATIONID = ? AND TRANSACTIONID IN (" + marks(ids.size()) + ")", params);
    }

    /**
     * Makes exactly these transactions the key transactions of the application: a newly listed one
     * gets its key transaction, one no longer listed loses it.
     */
    public static void markKeyTxns(long applicationId, List<Long> transactionIds) {
        LinkedHashSet<Long> ids = new LinkedHashSet<>(ids(transactionIds));
        for (Object[] row : rows("SELECT KEYTRANSACTIONID, TRANSACTIONID FROM APM_KEY_TRANSACTION WHERE APPLICATIONID = ?", applicationId)) {
            // A still-listed transaction keeps its key transaction and is taken out of ids, so
            // only newly listed ones remain to be created. A further key transaction of the same
            // transaction is deleted.
            if (!ids.remove(asLong(row[1]))) {
                ApmInsightMOCreater.deleteKeyTransaction(asLong(row[0]));
            }
        }
        if (!ids.isEmpty()) {
            // Listed ids that are not transactions of this application find no row and get no key
            // transaction. The parameters follow the placeholders: the application id first, then
            // the ids.
            for (Object[] row : rows("SELECT TRANSACTIONID, TRANSACTIONNAME FROM APM_TRANSACTION WHERE APPLICATIONID = ? AND TRANSACTIONID IN (" + marks(ids.size()) + ")",
                    UtilSQL.concat(applicationId, new ArrayList<>(ids)))) {
                ApmInsightMOCreater.createKeyTransaction(applicationId, asLong(row[0]), asString(row[1]));
            }
        }
    }

    /**
     * After the key transactions changed: keeps these transactions tracked, marks the application's
     * configuration changed and queues AGENT_COFIG_UPDATED for its instances so their agents fetch the new list.
     */
    public static void updateTransactionList(List<Long> transactionIds, long applicationId) {
        List<Long> ids = ids(transactionIds);
        if (!ids.isEmpty()) {
            update("UPDATE APM_TRANSACTION SET ISTRACKED = 1 WHERE APPLICATIONID = ? AND TRANSACTIONID IN (" + marks(ids.size()) + ")", UtilSQL.concat(applicationId, ids));
        }
        // Changes nothing when the application has no configuration row of its own.
        update("UPDATE APM_AGENT_CONFIG SET UPDATEDTIME = ? WHERE RESOURCEID = ? AND RESOURCETYPE = 'APPLICATION'", System.currentTimeMillis(), applicationId);
        // Queued after the updates, so an agent that fetches on this response already reads the
        // new list.
        AgentResponseQueue.add(getInstanceIdsForAppId(applicationId), ResponseCode.AGENT_COFIG_UPDATED);
    }

    /**
     * The transaction-specific settings the agents get ("transaction_specific_config"): for each key
     * transaction of the application that has settings of its own, its name, type and settings.
     */
    public static List getAllTxnConfigForApp(long applicationId, InstanceInfo instanceInfo) {
        JSONArray configs = new JSONArray();
        // An instance of another application, or none, gets an empty list.
        if (instanceInfo == null || instanceInfo.getApplicationId() != applicationId) {
            return configs;
        }
        // The inner join to APM_AGENT_CONFIG leaves out key transactions without settings of their
        // own.
        for (Object[] row : rows("SELECT k.KEYTRANSACTIONID, t.TRANSACTIONNAME, t.TYPE, c.CONFIG, c.AGENTSPECIFICCONFIG FROM APM_KEY_TRANSACTION k "
                + "JOIN APM_TRANSACTION t ON t.TRANSACTIONID = k.TRANSACTIONID JOIN APM_AGENT_CONFIG c ON c.RESOURCEID = k.KEYTRANSACTIONID AND c.RESOURCETYPE = 'KEY_TRANSACTION' "
                + "WHERE k.APPLICATIONID = ? ORDER BY k.KEYTRANSACTIONID", applicationId)) {
            JSONObject config = new JSONObject();
            config.putAll(asJSONObject(row[3]));
            // Agent-specific settings override general ones of the same name. The three fixed
            // keys, put last, override both.
            config.putAll(asJSONObject(row[4]));
            config.put("key.transaction.id", asLong(row[0]));
            config.put("transaction.name", asString(row[1]));
            config.put("transaction.type", asString(row[2]));
            configs.add(config);
        }
        return configs;
    }

    /** The settings of a key transaction of the application; null when it has none. */
    public static Map getTransactionConfig(long applicationId, long keyTransactionId) {
        List<Object[]> result = rows("SELECT c.CONFIG, c.AGENTSPECIFICCONFIG FROM APM_AGENT_CONFIG c JOIN APM_KEY_TRANSACTION k ON k.KEYTRANSACTIONID = c.RESOURCEID "
                + "WHERE c.RESOURCEID = ? AND c.RESOURCETYPE = 'KEY_TRANSACTION' AND k.APPLICATIONID = ?", keyTransactionId, applicationId);
        if (result.isEmpty()) {
            return null;
        }
        JSONObject config = asJSONObject(result.get(0)[0]);
        // Agent-specific settings override general ones of the same name.
        config.putAll(asJSONObject(result.get(0)[1]));
        return config;
    }

    // ---------------------------------------------------------------- key transactions

    private static final String KEY_TXN_COLUMNS = "KEYTRANSACTIONID, APPLICATIONID, TRANSACTIONID, KEYTRANSACTIONNAME";

    private static KeyTransactionInfo toKeyTransaction(Object[] row) {
        return new KeyTransactionInfo(asLong(row[0]), asLong(row[1]), asLong(row[2]), asString(row[3]));
    }

    /** Key transactions of the application: id (text) to the JSON text of its KeyTransactionInfo. */
    public static Map getAllKeyTxnInfoByApp(long applicationId) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Object[] row : rows("SELECT " + KEY_TXN_COLUMNS + " FROM APM_KEY_TRANSACTION WHERE APPLICATIONID = ? ORDER BY KEYTRANSACTIONID", applicationId)) {
            map.put(String.valueOf(asLong(row[0])), JSONConverter.getDataAsString(toKeyTransaction(row)));
        }
        return map;
    }

    /** For the applications in both lists: application id to its key transactions (as {@link #getAllKeyTxnInfoByApp(long)}). */
    public static Map<Long, Map> getAllKeyTxnInfoByApp(ArrayList<Long> applicationIds, List<Long> validApplicationIds) {
        Map<Long, Map> result = new LinkedHashMap<>();
        for (Long applicationId : ids(applicationIds)) {
            // A null list of valid ids lets every readable id through.
            if (validApplicationIds == null || validApplicationIds.contains(applicationId)) {
                result.put(applicationId, getAllKeyTxnInfoByApp(applicationId));
            }
        }
        return result;
    }

    /** Key transaction id to application id for the key transactions of these applications. */
    public static HashMap<Long, Long> getKeyTxnIdsForApplicationIds(List<Long> applicationIds) {
        // A LinkedHashMap, so the entries keep id order despite the HashMap type.
        HashMap<Long, Long> result = new LinkedHashMap<>();
        List<Long> ids = ids(applicationIds);
        if (!ids.isEmpty()) {
            for (Object[] row : rows("SELECT KEYTRANSACTIONID, APPLICATIONID FROM APM_KEY_TRANSACTION WHERE APPLICATIONID IN (" + marks(ids.size()) + ") ORDER BY KEYTRANSACTIONID",
                    ids.toArray())) {
                result.put(asLong(row[0]), asLong(row[1]));
            }
        }
        return result;
    }

    /** The key transaction (monitor) made of the transaction (or transaction group); -1 when none. */
    public static Long getKeyTxnMonIdForTxnId(long transactionId, long applicationId) {
        long keyId = asLong(first("SELECT KEYTRANSACTIONID FROM APM_TRANSACTION WHERE TRANSACTIONID = ? AND APPLICATIONID = ?", transactionId, applicationId));
        // The transaction's own key transaction column wins. NULL or 0 there falls back to
        // APM_KEY_TRANSACTION, and -1 when neither has one.
        if (keyId > 0) {
            return keyId;
        }
        return asLong(first("SELECT KEYTRANSACTIONID FROM APM_KEY_TRANSACTION WHERE TRANSACTIONID = ? AND APPLICATIONID = ? ORDER BY KEYTRANSACTIONID",
                transactionId, applicationId));
    }

    /** Name to id of the key transactions of the application (its transaction's name when it has none). */
    public static Map<String, Long> getKeyTxnNameVsId(long applicationId) {
        Map<String, Long> result = new LinkedHashMap<>();
        for (Object[] row : rows("SELECT k.KEYTRANSACTIONID, COALESCE(k.KEYTRANSACTIONNAME, t.TRANSACTIONNAME) FROM APM_KEY_TRANSACTION k "
                + "LEFT JOIN APM_TRANSACTION t ON t.TRANSACTIONID = k.TRANSACTIONID WHERE k.APPLICATIONID = ? ORDER BY k.KEYTRANSACTIONID", applicationId)) {
            // When two key transactions share a name, the higher id is kept.
            result.put(asString(row[1]), asLong(row[0]));
        }
        return result;
    }

    // ---------------------------------------------------------------- components

    private static ComponentInfo toComponent(Object[] row) {
        return new ComponentInfo(asLong(row[0]), asLong(row[1]), asString(row[2]), asString(row[3]), StringUtils.getAsInteger(row[4]), asBoolean(row[5]), asLong(row[6]));
    }

    /** Components of the application: id (text) to the JSON text of its ComponentInfo. */
    public static Map getAllComponentsInfoByApp(long applicationId, String mapName) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Object[] row : rows("SELECT " + COMPONENT_COLUMNS + " FROM APM_COMPONENT WHERE APPLICATIONID = ? ORDER BY COMPONENTID", applicationId)) {
            map.put(String.valueOf(asLong(row[0])), JSONConverter.getDataAsString(toComponent(row)));
        }
        APMInsightLogger.getLogger().log(Level.FINEST, "{0} of application {1}: {2} entries", new Object[]{mapName, applicationId, map.size()});
        return map;
    }

    /** Application id to its components (as {@link #getAllComponentsInfoByApp}). */
    public static Map getAllComponentsInfoforAllApp(List<Long> applicationIds, String mapName) {
        Map<Long, Map> result = new LinkedHashMap<>();
        for (Long applicationId : ids(applicationIds)) {
            result.put(applicationId, getAllComponentsInfoByApp(applicationId, mapName));
        }
        return result;
    }

    /**
     * Joins the per-application maps (application id to id-vs-JSON map) into one map of id (text) to
     * JSON text; the ids are unique across applications.
     */
    public static Map getComponentInfoMapper(Map applicationIdVsInfoMap) {
        Map merged = new LinkedHashMap();
        if (applicationIdVsInfoMap != null) {
            for (Object each : applicationIdVsInfoMap.values()) {
                if (each instanceof Map) {
                    merged.putAll((Map) each);
                }
            }
        }
        return merged;
    }

    /**
     * Component id to {COMPONENTID, COMPONENTNAME, HOST, PORT, APPLICATIONID, ISEXTERNAL, MAPPEDINSTANCEID}
     * for the components of these applications (HTTP components only with {@code isHttpRequired}).
     */
    public static Map getAllComponentsForApplicationIds(List<Long> applicationIds, boolean isHttpRequired) {
        Map<Long, Object[]> result = new LinkedHashMap<>();
        List<Long> ids = ids(applicationIds);
        if (ids.isEmpty()) {
            return result;
        }
        // Without isHttpRequired, names equal to HTTP in any case are left out. Rows with a NULL
        // name are left out too, since NULL <> 'HTTP' is not true in SQL.
        String sql = "SELECT COMPONENTID, COMPONENTNAME, HOST, PORT, APPLICATIONID, ISEXTERNAL, MAPPEDINSTANCEID FROM APM_COMPONENT WHERE APPLICATIONID IN (" + marks(ids.size()) + ")"
                + (isHttpRequired ? "" : " AND UPPER(COMPONENTNAME) <> 'HTTP'") + " ORDER BY COMPONENTID";
        for (Object[] row : rows(sql, ids.toArray())) {
            result.put(asLong(row[0]), row);
        }
        return result;
    }

    /**
     * The ids (comma separated) of the application's components of that type, as the metric
     * templates take them in an IN list; "-1" when there is none, so the list matches nothing.
     */
    public static String getComponentIdsForType(long applicationId, String componentName) {
        List<Long> ids = new ArrayList<>();
        for (Object[] row : rows("SELECT COMPONENTID FROM APM_COMPONENT WHERE APPLICATIONID = ? AND COMPONENTNAME = ? ORDER BY COMPONENTID", applicationId, componentName)) {
            ids.add(asLong(row[0]));
        }
        return ids.isEmpty() ? "-1" : StringUtils.getAsCSV(ids, false);
    }

    /** The type of the component; null when there is no such component. */
    public static String getComponentNameById(long applicationId, long componentId) {
        return asString(first("SELECT COMPONENTNAME FROM APM_COMPONENT WHERE APPLICATIONID = ? AND COMPONENTID = ?", applicationId, componentId));
    }

    public static ComponentInfo getComponentInfo(long applicationId, long componentId) {
        List<Object[]> result = rows("SELECT " + COMPONENT_COLUMNS + " FROM APM_COMPONENT WHERE APPLICATIONID = ? AND COMPONENTID = ?", applicationId, componentId);
        return result.isEmpty() ? null : toComponent(result.get(0));
    }

    /** The first component of the application of that type; null when none. */
    public static ComponentInfo getComponentInfoByType(long applicationId, String componentName) {
        List<Object[]> result = rows("SELECT " + COMPONENT_COLUMNS + " FROM APM_COMPONENT WHERE APPLICATIONID = ? AND COMPONENTNAME = ? ORDER BY COMPONENTID",
                applicationId, componentName);
        return result.isEmpty() ? null : toComponent(result.get(0));
    }

    /**
     * Instance id to the ids of the components it called in the time window, read from the
     * application's tables of the metric table type (those given for it, else its RAW table).
     */
    public static Map<Long, List<Long>> getInstanceVsComponentsList(Long[] timeWindow, Map<Long, List<String>> partitionInfo, DataTableType tableType, Long applicationId) {
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        List<String> tables = partitionInfo != null ? partitionInfo.get(applicationId) : null;
        if (tables == null || tables.isEmpty()) {
            tables = Collections.singletonList(tableType.getLookupInfo(DataType.RAW, applicationId));
        }
        Map<Long, LinkedHashSet<Long>> collected = new LinkedHashMap<>();
        for (String table : new LinkedHashSet<>(tables)) {
            // The table name goes into the SQL text, not a parameter, so only letters, digits and
            // underscores are accepted.
            if (!table.matches("[A-Za-z0-9_]+")) {
                throw new IllegalArgumentException("Not a table name: " + table);
            }
            for (Object[] row : rows("SELECT DISTINCT instanceid, componentid FROM " + table + " WHERE applicationid = ? AND collectiontime BETWEEN ? AND ? ORDER BY instanceid, componentid",
                    applicationId, timeWindow[0], timeWindow[1])) {
                // Components are merged across the tables without duplicates, in the order first
                // seen.
                collected.computeIfAbsent(asLong(row[0]), id -> new LinkedHashSet<>()).add(asLong(row[1]));
            }
        }
        collected.forEach((instanceId, components) -> result.put(instanceId, new ArrayList<>(components)));
        return result;
    }

    // ---------------------------------------------------------------- database operations

    private static final String DBO_COLUMNS = "DBOPERATIONID, APPLICATIONID, OPERATIONNAME, TABLENAME, COMPONENTID";

    private static DBOperationInfo toOperation(Object[] row) {
        return new DBOperationInfo(asLong(row[0]), asLong(row[1]), asString(row[2]), asString(row[3]), asLong(row[4]));
    }

    /** Database operations of the application: id (text) to the JSON text of its DBOperationInfo. */
    public static Map getAllDBOperationsByApp(long applicationId, String mapName) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Object[] row : rows("SELECT " + DBO_COLUMNS + " FROM APM_DBOPERATION WHERE APPLICATIONID = ? ORDER BY DBOPERATIONID", applicationId)) {
            map.put(String.valueOf(asLong(row[0])), JSONConverter.getDataAsString(toOperation(row)));
            // the name -> id map whose size DBOperationsAPI's table view answers as total_count
            APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("DBOPERATION_INFO_MAP_NAME_VS_ID", applicationId),
                    asString(row[2]) + "-" + asString(row[3]) + "-" + asLong(row[4]), asLong(row[0]));
        }
        APMInsightLogger.getLogger().log(Level.FINEST, "{0} of application {1}: {2} entries", new Object[]{mapName, applicationId, map.size()});
        return map;
    }

    public static DBOperationInfo getDBOpnInfoById(long operationId, long applicationId) {
        List<Object[]> result = rows("SELECT " + DBO_COLUMNS + " FROM APM_DBOPERATION WHERE DBOPERATIONID = ? AND APPLICATIONID = ?", operationId, applicationId);
        return result.isEmpty() ? null : toOperation(result.get(0));
    }

    public static DBOperationInfo getOperationInfo(long operationId, long applicationId) {
        return getDBOpnInfoById(operationId, applicationId);
    }

    /** The id of the operation on that table; -1 when it is not stored. */
    public static long getOperationIdByName(String operationName, String tableName, long applicationId) {
        return asLong(first("SELECT DBOPERATIONID FROM APM_DBOPERATION WHERE APPLICATIONID = ? AND OPERATIONNAME = ? AND TABLENAME = ? ORDER BY DBOPERATIONID",
                applicationId, operationName, tableName));
    }

    // ---------------------------------------------------------------- exceptions

    /** Application id to its exceptions: id (text) to the JSON text of its ExceptionInfo. */
    public static Map getAllExceptionsForAllApp(List<Long> applicationIds, String mapName) {
        Map<Long, Map<String, String>> result = new LinkedHashMap<>();
        List<Long> ids = ids(applicationIds);
        if (ids.isEmpty()) {
            return result;
        }
        for (Long id : ids) {
            // Every requested application gets a map, empty when it has no exceptions. The get
            // below never gives null, since rows come only from these ids.
            result.put(id, new LinkedHashMap<>());
        }
        for (Object[] row : rows("SELECT EXCEPTIONID, APPLICATIONID, EXCEPTIONNAME FROM APM_EXCEPTION WHERE APPLICATIONID IN (" + marks(ids.size()) + ") ORDER BY EXCEPTIONID",
                ids.toArray())) {
            ExceptionInfo info = new ExceptionInfo(asLong(row[0]), asLong(row[1]), asString(row[2]));
            result.get(info.getApplicationId()).put(String.valueOf(info.getExceptionId()), JSONConverter.getDataAsString(info));
        }
        APMInsightLogger.getLogger().log(Level.FINEST, "{0} of applications {1}", new Object[]{mapName, ids});
        return result;
    }

    public static ExceptionInfo getExceptionInfoById(long exceptionId, long applicationId) {
        List<Object[]> result = rows("SELECT EXCEPTIONID, APPLICATIONID, EXCEPTIONNAME FROM APM_EXCEPTION WHERE EXCEPTIONID = ? AND APPLICATIONID = ?", exceptionId, applicationId);
        return result.isEmpty() ? null : new ExceptionInfo(asLong(result.get(0)[0]), asLong(result.get(0)[1]), asString(result.get(0)[2]));
    }

    // ---------------------------------------------------------------- application parameters

    private static final String PARAM_COLUMNS = "PARAMETERID, APPLICATIONID, PARAMETERNAME, PARAMETERTYPE, MONID";

    private static AppParameterInfo toParameter(Object[] row) {
        return new AppParameterInfo(StringUtils.getAsInteger(row[0]), asLong(row[1]), asString(row[2]), StringUtils.getAsInteger(row[3]), asLong(row[4]));
    }

    /** Parameters of the application: id (text) to the JSON text of its AppParameterInfo. */
    public static Map getAllAppParametersByApp(long applicationId, String mapName) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Object[] row : rows("SELECT " + PARAM_COLUMNS + " FROM APM_APP_PARAMETER WHERE APPLICATIONID = ? ORDER BY PARAMETERID", applicationId)) {
            map.put(String.valueOf(asLong(row[0])), JSONConverter.getDataAsString(toParameter(row)));
        }
        APMInsightLogger.getLogger().log(Level.FINEST, "{0} of application {1}: {2} entries", new Object[]{mapName, applicationId, map.size()});
        return map;
    }

    /** Application id to its parameters (as {@link #getAllAppParametersByApp}). */
    public static Map<Long, Map> getAllAppParamInfoByApp(List<Long> applicationIds) {
        Map<Long, Map> result = new LinkedHashMap<>();
        for (Long applicationId : ids(applicationIds)) {
            // All applications are logged under the fixed map name.
            result.put(applicationId, getAllAppParametersByApp(applicationId, "APP_PARAMETER_INFO_MAP_ID_VS_OBJECT"));
        }
        return result;
    }

    /** Views over the application's parameters: id (text) to the JSON text of its AppParameterViewInfo. */
    public static Map getAllAppParameterViewsByApp(long applicationId, String mapName) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Object[] row : rows("SELECT VIEWID, APPLICATIONID, VIEWNAME, PARAMETERS FROM APM_APP_PARAMETER_VIEW WHERE APPLICATIONID = ? ORDER BY VIEWID", applicationId)) {
            map.put(String.valueOf(asLong(row[0])), JSONConverter.getDataAsString(new AppParameterViewInfo(asLong(row[0]), asLong(row[1]), asString(row[2]), asString(row[3]))));
        }
        APMInsightLogger.getLogger().log(Level.FINEST, "{0} of application {1}: {2} entries", new Object[]{mapName, applicationId, map.size()});
        return map;
    }

    /** The parameter of this id (as text); null when none. */
    public static AppParameterInfo getAppParameterInfoById(String parameterId, long applicationId) {
        // The id text is read as a long before the query.
        List<Object[]> result = rows("SELECT " + PARAM_COLUMNS + " FROM APM_APP_PARAMETER WHERE PARAMETERID = ? AND APPLICATIONID = ?", StringUtils.getAsLong(parameterId), applicationId);
        return result.isEmpty() ? null : toParameter(result.get(0));
    }

    /** The key parameters of the application as rows {monitor id (Long), parameter id (Long)}. */
    public static List<Object[]> getKeyAppParams(long applicationId) {
        List<Object[]> result = new ArrayList<>();
        // Only key parameters with a monitor (MONID above 0).
        for (Object[] row : rows("SELECT MONID, PARAMETERID FROM APM_APP_PARAMETER WHERE APPLICATIONID = ? AND ISKEY = 1 AND MONID > 0 ORDER BY PARAMETERID", applicationId)) {
            result.add(new Object[]{asLong(row[0]), asLong(row[1])});
        }
        return result;
    }

    /** Monitor ids of the key parameters of these applications. */
    public static List<Long> getKeyAppParams(List<Long> applicationIds) {
        List<Long> monitorIds = new ArrayList<>();
        List<Long> ids = ids(applicationIds);
        if (!ids.isEmpty()) {
            for (Object[] row : rows("SELECT MONID FROM APM_APP_PARAMETER WHERE ISKEY = 1 AND MONID > 0 AND APPLICATIONID IN (" + marks(ids.size()) + ") ORDER BY PARAMETERID",
                    ids.toArray())) {
                monitorIds.add(asLong(row[0]));
            }
        }
        return monitorIds;
    }

    /** Parameter id (text) to monitor id of the key parameters of the application. */
    public static Map<String, Long> getAllKeyAppParamIdsMap(long applicationId) {
        Map<String, Long> map = new LinkedHashMap<>();
        for (Object[] row : getKeyAppParams(applicationId)) {
            // row[0] is the Long built by getKeyAppParams(long). The map keeps parameter order.
            map.put(String.valueOf(row[1]), (Long) row[0]);
        }
        return map;
    }
}
