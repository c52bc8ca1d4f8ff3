/*
 * Keeps the per-agent state the server needs when answering agents. Upgrade status, update
 * schedule, profiler requests and memory-leak requests live in the cache, under keys built by
 * key() from a fixed name and an instance id. Agent configuration, custom instrumentation, the
 * stored environment and monitor state go through UtilSQL. Agent configuration is layered: an
 * instance with no APM_AGENT_CONFIG row of its own uses its application's row. When
 * customizeAgentConfig changes a configuration, it notifies the affected agents through
 * AgentResponseQueue. Failures of UtilSQL calls are logged and swallowed rather than thrown.
 */
package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.common.agentupgrade.AgentUpgradeStatus;
import com.calvodex.apminsight.common.agentupgrade.AgentUpgradeStatusCode;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.AgentResponseQueue;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

/**
 * Agent-side state of the server: upgrade status and schedule, profiler and memory-leak requests
 * (all in the cache, per instance), the agent configuration rows (APM_AGENT_CONFIG), custom
 * instrumentation, the stored agent environment, and the manage state of monitors.
 */
public class APMInsightUtil {

    /** Events of a monitor's life that are audited. */
    public enum APMEvent {
        NEW_INSTANCE("New Instance", "A new instance was added"),
        UNMANAGE("Instance Suspended", "The instance was suspended");

        private final String eventType;
        private final String description;

        APMEvent(String eventType, String description) {
            this.eventType = eventType;
            this.description = description;
        }

        public String getEventType() {
            return eventType;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Cache name prefixes. key() pairs each one with an instance id, so every instance has its own
     * entry under every name.
     */
    private static final String UPGRADE_STATUS = "APM_AGENT_UPGRADE_STATUS";
    private static final String IIS_UPGRADE_STATUS = "APM_IIS_AGENT_UPGRADE_STATUS";
    private static final String UPDATE_SCHEDULE = "APM_AGENT_UPDATE_SCHEDULE";
    /** The thread-profile request of a monitor as ThreadProfileAPI stores it: duration, in_progress, enabletime, n_value ... */
    private static final String PROFILER = "INSID_VS_PROFILER";
    private static final String MEMLEAK_PROFILER = "APM_MEMLEAK_PROFILER";
    private static final String MEMLEAK_USER_ACTION = "APM_MEMLEAK_USER_ACTION";

    private APMInsightUtil() {
    }

    /**
     * Every cache access in this class goes through here, so a given name and id always reach the
     * same entry.
     */
    private static String key(String name, long id) {
        return APMInsightCacheAPI.getCacheKeyWithId(name, id);
    }

    /* ------------------------------------------------------------------ agent upgrade */

    public static void saveUpgradeStatusInCache(long instanceId, AgentUpgradeStatusCode code, String statusMessage) {
        AgentUpgradeStatus old = getUpgradeStatusFromCache(instanceId);
        // The version of an earlier status is kept, so a status change in the middle of an upgrade
        // keeps its target version. Without an earlier status, the current version of the
        // instance's type is used, which is null when the instance is unknown.
        String version = old != null ? old.getAgentVersion() : latestVersion(instanceId);
        APMInsightCacheAPI.addToCache(key(UPGRADE_STATUS, instanceId), new AgentUpgradeStatus(code, statusMessage, version));
    }

    public static AgentUpgradeStatus getUpgradeStatusFromCache(long instanceId) {
        Object status = APMInsightCacheAPI.getSimpleValue(key(UPGRADE_STATUS, instanceId));
        return status instanceof AgentUpgradeStatus ? (AgentUpgradeStatus) status : null;
    }

    public static void saveIISUpgradeStatusInCache(long instanceId, AgentUpgradeStatusCode code, String statusMessage) {
        // The IIS status carries no version and is kept apart from the agent's own status.
        APMInsightCacheAPI.addToCache(key(IIS_UPGRADE_STATUS, instanceId), new AgentUpgradeStatus(code, statusMessage, null));
    }

    public static AgentUpgradeStatus getIISUpgradeStatusFromCache(long instanceId) {
        Object status = APMInsightCacheAPI.getSimpleValue(key(IIS_UPGRADE_STATUS, instanceId));
        return status instanceof AgentUpgradeStatus ? (AgentUpgradeStatus) status : null;
    }

    public static void clearAgentUpgradeStatus(long instanceId) {
        APMInsightCacheAPI.removeFromCache(key(UPGRADE_STATUS, instanceId));
        // Clearing the agent status also drops its schedule. The IIS clear below leaves both of
        // these alone.
        APMInsightCacheAPI.removeFromCache(key(UPDATE_SCHEDULE, instanceId));
    }

    public static void clearIISAgentUpgradeStatus(long instanceId) {
        APMInsightCacheAPI.removeFromCache(key(IIS_UPGRADE_STATUS, instanceId));
    }

    public static void saveUpdateScheduleTimeInCache(long instanceId, String scheduledTime) {
        APMInsightCacheAPI.addToCache(key(UPDATE_SCHEDULE, instanceId), scheduledTime);
    }

    public static String getUpdateScheduleTimeFromCache(long instanceId) {
        Object time = APMInsightCacheAPI.getSimpleValue(key(UPDATE_SCHEDULE, instanceId));
        return time == null ? null : time.toString();
    }

    private static String latestVersion(long instanceId) {
        InstanceInfo info = instanceInfo(instanceId);
        // This is the newest version known for the instance's type, not the version the agent
        // runs.
        return info == null || info.getiType() == null ? null : String.valueOf(info.getiType().getCurrentAgentVersion());
    }

    private static InstanceInfo instanceInfo(long instanceId) {
        try {
            return APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
        } catch (Exception e) {
            // A failed lookup is logged only at FINE and becomes null, so callers treat an
            // unreadable instance as absent.
            APMInsightLogger.getLogger().log(Level.FINE, "No instance " + instanceId, e);
            return null;
        }
    }

    /**
     * Before answering an agent: an agent older than the newest version of its kind (and able to
     * update itself) gets UPDATE_AGENT when its config has auto-upgrade on, else UPDATE_AVAILABLE.
     * A status already kept (an upgrade under way) stays.
     */
    public static void checkForAgentUpdate(long instanceId) {
        // A status already present ends the check, so an upgrade in progress is not overwritten.
        // Non-positive ids are ignored.
        if (instanceId <= 0 || getUpgradeStatusFromCache(instanceId) != null) {
            return;
        }
        InstanceInfo info = instanceInfo(instanceId);
        // An agent at 3.2 with current version 4.0 continues. An agent at or above the current
        // version returns.
        if (info == null || info.getiType() == null || info.getAgentVersion() >= info.getiType().getCurrentAgentVersion()) {
            return;
        }
        // Only Java agents have to pass the minimum self-update version as well.
        if (info.getiType().isJava() && !isJavaAgentUpdateAllowed(instanceId)) {
            return;
        }
        AgentConfigInfo config = APMInsightDBUtil.getAgentConfigForInstanceId(instanceId);
        // A missing configuration counts as auto-upgrade off, which gives UPDATE_AVAILABLE.
        AgentUpgradeStatusCode code = config != null && config.isAutoupgradeEnabled() ? AgentUpgradeStatusCode.UPDATE_AGENT : AgentUpgradeStatusCode.UPDATE_AVAILABLE;
        APMInsightCacheAPI.addToCache(key(UPGRADE_STATUS, instanceId),
                new AgentUpgradeStatus(code, null, String.valueOf(info.getiType().getCurrentAgentVersion())));
    }

    /** A Java agent updates itself from version java.agent.selfupdate.min.version (default 4.0) on. */
    public static boolean isJavaAgentUpdateAllowed(long instanceId) {
        InstanceInfo info = instanceInfo(instanceId);
        if (info == null) {
            return false;
        }
        // The setting is parsed as a number, and text that does not parse falls back to 4.0. The
        // comparison is >=, so with 4.0 an agent at 4.0 may update and one at 3.9 may not.
        double minVersion = StringUtils.getAsDouble(InsightUtilApi.setting("java.agent.selfupdate.min.version", "4.0"), 4.0d);
        return info.getAgentVersion() >= minVersion;
    }

    public static boolean isJavaAgentUpdateAllowed(Long instanceId) {
        // A null id answers false.
        return instanceId != null && isJavaAgentUpdateAllowed(instanceId.longValue());
    }

    /** Whether the instance's service runs an older version than the current one (versions compared part by part). */
    public static boolean isServiceUpdateAvilable(InstanceInfo instanceInfo) {
        // A missing or empty service version never counts as outdated.
        if (instanceInfo == null || StringUtils.isEmptyString(instanceInfo.getServiceVersion())) {
            return false;
        }
        // A negative comparison means the instance runs an older version than the current one.
        return compareVersions(instanceInfo.getServiceVersion(), InsightUtilApi.getServiceCurrentVersion()) < 0;
    }

    /**
     * The strings are split on dots, digits are kept from each part, and a missing part counts as
     * 0. So "2.10" against "2.9" gives 1, and "1.2" against "1.2.0" gives 0. "3.1-beta" against
     * "3.1" also gives 0, because "1-beta" keeps only "1". A part with no digits is read with
     * default 0.
     */
    static int compareVersions(String a, String b) {
        String[] left = a.trim().split("\\.");
        String[] right = b.trim().split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length ? StringUtils.getAsLong(left[i].replaceAll("\\D", ""), 0L) : 0L;
            long r = i < right.length ? StringUtils.getAsLong(right[i].replaceAll("\\D", ""), 0L) : 0L;
            if (l != r) {
                return l < r ? -1 : 1;
            }
        }
        return 0;
    }

    /* ------------------------------------------------------------------ profiler and memory leak requests */

    private static Object profilerField(long instanceId, String field) {
        // The duration, n_value, in_progress and enabletime getters all read fields of one cache
        // map per instance.
        return APMInsightCacheAPI.getMap(key(PROFILER, instanceId)).get(field);
    }

    public static Object getProfilerDurationFromCache(long instanceId) {
        return profilerField(instanceId, "duration");
    }

    public static void removeProfilerDurationFromCache(long instanceId) {
        // duration and n_value are removed together, because they describe one request.
        APMInsightCacheAPI.removeFromMap(key(PROFILER, instanceId), new String[]{"duration", "n_value"});
    }

    public static Object getNValueFromCache(long instanceId) {
        return profilerField(instanceId, "n_value");
    }

    public static Object getProfilerStatusFromCache(long instanceId) {
        return profilerField(instanceId, "in_progress");
    }

    public static Object getProfilerEnableTimeFromCache(long instanceId) {
        return profilerField(instanceId, "enabletime");
    }

    public static void removeProfilerEnableTimeFromCache(long instanceId) {
        // enabletime is removed on its own and outlives the other fields.
        APMInsightCacheAPI.removeFromMap(key(PROFILER, instanceId), new String[]{"enabletime"});
    }

    /** On a (re)connect the agent runs no profile: pending and running profiler entries go. */
    public static void clearProfilerCacheEntries(long instanceId) {
        // enabletime is left in place; only the request and run fields are dropped.
        APMInsightCacheAPI.removeFromMap(key(PROFILER, instanceId), new String[]{"duration", "n_value", "in_progress"});
    }

    /** "true" when memory-leak profiling is on for the instance (or, with checkApplication, its whole application), else "false". */
    public static String isMemoryLeakDetectionEnabled(long instanceId, boolean checkApplication) {
        try {
            long now = System.currentTimeMillis();
            // A row counts when it is enabled and either has no end (ENDTIME -1) or ends later
            // than now. It can be the instance's own row or, with checkApplication, an
            // application-wide row (INSTANCEID -1) of the instance's application.
            Object count = UtilSQL.first("SELECT COUNT(*) FROM APM_MEMLEAK_PROFILING p WHERE p.ENABLED = 1 AND (p.ENDTIME = -1 OR p.ENDTIME > ?) AND (p.INSTANCEID = ?"
                    + (checkApplication ? " OR (p.INSTANCEID = -1 AND p.APPLICATIONID = (SELECT APPLICATIONID FROM APM_INSTANCE WHERE INSTANCEID = ?))" : "") + ")",
                    checkApplication ? new Object[]{now, instanceId, instanceId} : new Object[]{now, instanceId});
            // String.valueOf of the boolean gives exactly "true" or "false", the same texts the
            // catch returns for failure.
            return String.valueOf(StringUtils.getAsLong(count) > 0);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read memory-leak profiling of instance " + instanceId, e);
            return "false";
        }
    }

    /** The memory-leak profiling request waiting for the instance (duration, object_age ...). */
    public static Map<String, String> getMemoryLeakDetectionDataFromCache(long instanceId) {
        // The whole request map is returned; single fields are dropped with
        // removeInsMemoryLeakProfilerFromCache.
        return APMInsightCacheAPI.getMap(key(MEMLEAK_PROFILER, instanceId));
    }

    public static void removeInsMemoryLeakProfilerFromCache(long instanceId, String field) {
        APMInsightCacheAPI.removeFromMap(key(MEMLEAK_PROFILER, instanceId), new String[]{field});
    }

    /** User actions (JSON texts) waiting for the instance's memory-leak profiler. */
    @SuppressWarnings("unchecked")
    public static List<String> getMemoryLeakUserActionDataFromCache(long instanceId) {
        Object actions = APMInsightCacheAPI.getSimpleValue(key(MEMLEAK_USER_ACTION, instanceId));
        if (actions instanceof List) {
            // A new ArrayList is returned, so changes made by the caller do not alter the cached
            // list.
            return new ArrayList<>((List<String>) actions);
        }
        // A missing entry, or one that is not a List, answers null rather than an empty list.
        return null;
    }

    public static void removeMemoryLeakUserActionFromCache(long instanceId) {
        APMInsightCacheAPI.removeFromCache(key(MEMLEAK_USER_ACTION, instanceId));
    }

    /* ------------------------------------------------------------------ agent configuration */

    private static JSONObject parseObject(Object text) {
        // A null value, empty text, invalid JSON or JSON that is not an object all give an empty
        // object, so callers can putAll into the result without checks.
        if (text == null || text.toString().isEmpty()) {
            return new JSONObject();
        }
        try {
            Object parsed = new JSONParser().parse(text.toString());
            return parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static String resourceTypeOf(long resourceId) {
        String type = InsightUtilApi.getMonitorType(resourceId);
        // Anything other than the three application kinds, including an unknown monitor type, is
        // treated as INSTANCE.
        return "APPLICATION".equals(type) || "SERVERLESS".equals(type) || "OTEL".equals(type) ? "APPLICATION" : "INSTANCE";
    }

    /**
     * Stores the configuration an agent reported, where none is kept yet: for an application its
     * own row; for an instance a row only when its application has none (else it follows the
     * application's). Returns the configuration that now applies.
     */
    public static AgentConfigInfo createAgentConfig(long resourceId, Map agentConfig, Map agentSpecificInfo, boolean isApplication) {
        // Here the type comes from the caller's flag; customizeAgentConfig looks it up from the
        // monitor instead.
        String type = isApplication ? "APPLICATION" : "INSTANCE";
        try {
            boolean exists = StringUtils.getAsLong(UtilSQL.first("SELECT COUNT(*) FROM APM_AGENT_CONFIG WHERE RESOURCEID = ? AND RESOURCETYPE = ?", resourceId, type)) > 0;
            if (!isApplication && !exists) {
                Object appId = UtilSQL.first("SELECT APPLICATIONID FROM APM_INSTANCE WHERE INSTANCEID = ?", resourceId);
                // An instance whose application already has a row counts as configured, so no
                // instance row is written for it.
                exists = appId != null && StringUtils.getAsLong(UtilSQL.first("SELECT COUNT(*) FROM APM_AGENT_CONFIG WHERE RESOURCEID = ? AND RESOURCETYPE = 'APPLICATION'", appId)) > 0;
            }
            if (!exists) {
                // Null maps are stored as "{}" so both JSON columns always hold an object.
                Map config = agentConfig == null ? new JSONObject() : agentConfig;
                Map specific = agentSpecificInfo == null ? new JSONObject() : agentSpecificInfo;
                // Without a usable apdex.threshold value the default is 0.5.
                double apdex = StringUtils.getAsDouble(config.get("apdex.threshold"), 0.5d);
                // Auto-upgrade is on when either the agent-specific map or the configuration says
                // so.
                boolean autoUpgrade = StringUtils.getAsBoolean(specific.get("autoupgrade.enabled")) || StringUtils.getAsBoolean(config.get("autoupgrade.enabled"));
                UtilSQL.update("INSERT INTO APM_AGENT_CONFIG (RESOURCEID, RESOURCETYPE, APDEXTHRESHOLD, AUTOUPGRADE, SHOWPORT, CONFIG, AGENTSPECIFICCONFIG, UPDATEDTIME) VALUES (?, ?, ?, ?, 1, ?, ?, ?)",
                        resourceId, type, apdex, autoUpgrade ? 1 : 0, JSONValue.toJSONString(config), JSONValue.toJSONString(specific), System.currentTimeMillis());
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to store the agent config of " + type + " " + resourceId, e);
        }
        // The configuration is read back even when the insert failed, so the caller still gets
        // whatever now applies.
        return isApplication ? APMInsightDBUtil.getAgentConfigForApplicationId(resourceId) : APMInsightDBUtil.getAgentConfigForInstanceId(resourceId);
    }

    /**
     * Changes settings of a monitor's agent configuration (a row of its own is made from the one
     * that applied so far), records a change of the apdex threshold in APM_CONFIG_HISTORY and queues
     * AGENT_COFIG_UPDATED for the agents it reaches.
     */
    public static void customizeAgentConfig(Long resourceId, Map<String, Object> configValues, Map<String, Object> agentSpecificValues) {
        if (resourceId == null) {
            return;
        }
        String type = resourceTypeOf(resourceId);
        try {
            List<Object[]> rows = UtilSQL.rows("SELECT CONFIG, AGENTSPECIFICCONFIG, APDEXTHRESHOLD, AUTOUPGRADE, SHOWPORT FROM APM_AGENT_CONFIG WHERE RESOURCEID = ? AND RESOURCETYPE = ?", resourceId, type);
            // An instance without its own row starts from its application's row, which is then
            // stored under the instance.
            if (rows.isEmpty() && "INSTANCE".equals(type)) {
                Object appId = UtilSQL.first("SELECT APPLICATIONID FROM APM_INSTANCE WHERE INSTANCEID = ?", resourceId);
                rows = UtilSQL.rows("SELECT CONFIG, AGENTSPECIFICCONFIG, APDEXTHRESHOLD, AUTOUPGRADE, SHOWPORT FROM APM_AGENT_CONFIG WHERE RESOURCEID = ? AND RESOURCETYPE = 'APPLICATION'", appId);
            }
            // With no row anywhere, these are the defaults: no settings, apdex 0.5, auto-upgrade
            // off, and the port shown.
            Object[] row = rows.isEmpty() ? new Object[]{null, null, 0.5d, 0, 1} : rows.get(0);
            JSONObject config = parseObject(row[0]);
            JSONObject specific = parseObject(row[1]);
            double oldApdex = StringUtils.getAsDouble(row[2], 0.5d);
            double apdex = oldApdex;
            int autoUpgrade = StringUtils.getAsInteger(row[3]);
            int showPort = StringUtils.getAsInteger(row[4]);
            if (configValues != null) {
                // Given values replace stored keys. Agent-specific values are applied afterwards,
                // so their autoupgrade.enabled wins over the configuration's.
                config.putAll(configValues);
                if (configValues.containsKey("apdex.threshold")) {
                    apdex = StringUtils.getAsDouble(configValues.get("apdex.threshold"), apdex);
                }
                if (configValues.containsKey("autoupgrade.enabled")) {
                    autoUpgrade = StringUtils.getAsBoolean(configValues.get("autoupgrade.enabled")) ? 1 : 0;
                }
            }
            if (agentSpecificValues != null) {
                specific.putAll(agentSpecificValues);
                if (agentSpecificValues.containsKey("autoupgrade.enabled")) {
                    autoUpgrade = StringUtils.getAsBoolean(agentSpecificValues.get("autoupgrade.enabled")) ? 1 : 0;
                }
            }
            long now = System.currentTimeMillis();
            // On an existing row, SHOWPORT is left as it is. The clamp of a negative value to 1
            // only reaches a newly inserted row.
            UtilSQL.update("INSERT INTO APM_AGENT_CONFIG (RESOURCEID, RESOURCETYPE, APDEXTHRESHOLD, AUTOUPGRADE, SHOWPORT, CONFIG, AGENTSPECIFICCONFIG, UPDATEDTIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE APDEXTHRESHOLD = VALUES(APDEXTHRESHOLD), AUTOUPGRADE = VALUES(AUTOUPGRADE), CONFIG = VALUES(CONFIG), AGENTSPECIFICCONFIG = VALUES(AGENTSPECIFICCONFIG), UPDATEDTIME = VALUES(UPDATEDTIME)",
                    resourceId, type, apdex, autoUpgrade, showPort < 0 ? 1 : showPort, config.toJSONString(), specific.toJSONString(), now);
            if (apdex != oldApdex) { // the threshold changes the apdex graphs show
                // The doubles are compared exactly, so a change from 0.5 to 0.8 is recorded as the
                // texts "0.5" and "0.8", and a repeat of the same value records nothing.
                UtilSQL.update("INSERT INTO APM_CONFIG_HISTORY (RESOURCEID, ATTRIBUTE, OLDVALUE, NEWVALUE, CHANGEDTIME) VALUES (?, 'apdex', ?, ?, ?)",
                        resourceId, String.valueOf(oldApdex), String.valueOf(apdex), now);
            }
            // A change to an application reaches all of its instances, and a change to an instance
            // reaches only that instance.
            Object[] agents = "APPLICATION".equals(type) ? APMInsightDBUtil.getInstanceIdsForAppId(resourceId) : new Object[]{resourceId};
            AgentResponseQueue.add(agents, ResponseCode.AGENT_COFIG_UPDATED);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to change the agent config of " + type + " " + resourceId, e);
        }
    }

    /** Stores the custom instrumentation ({custom_instrumentation, instrumentation_type}) of an application or instance. */
    public static void createCustomInstrumentation(long resourceId, JSONObject customInstrumentation) {
        if (customInstrumentation == null || customInstrumentation.get("custom_instrumentation") == null) {
            return;
        }
        Object value = customInstrumentation.get("custom_instrumentation");
        // Content that is not a string, such as a parsed JSON object, is stored as its JSON text.
        String content = value instanceof String ? (String) value : JSONValue.toJSONString(value);
        // A type of zero or below is stored as 1.
        int type = StringUtils.getAsInteger(customInstrumentation.get("instrumentation_type"));
        // Each monitor has one file, for example "custominstrumentation/42.json" for id 42, so a
        // new upload replaces the old one.
        String filePath = "custominstrumentation/" + resourceId + ".json";
        try {
            // The file is written first, so if writing it throws, the row is not touched. The row
            // also keeps the text inline, and readInstrumentedPackages prefers that copy.
            InsightUtilApi.writeStoredFile("0", filePath, content);
            UtilSQL.update("INSERT INTO APM_CUSTOM_INSTRUMENTATION (RESOURCEID, INSTRUMENTATIONTYPE, FILEPATH, INSTRUMENTATION, UPDATEDTIME) VALUES (?, ?, ?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE INSTRUMENTATIONTYPE = VALUES(INSTRUMENTATIONTYPE), FILEPATH = VALUES(FILEPATH), INSTRUMENTATION = VALUES(INSTRUMENTATION), UPDATEDTIME = VALUES(UPDATEDTIME)",
                    resourceId, type > 0 ? type : 1, filePath, content, System.currentTimeMillis());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to store the custom instrumentation of " + resourceId, e);
        }
    }

    public static void createCustomInstrumentation(Long resourceId, JSONObject customInstrumentation) {
        // A null id stores nothing.
        if (resourceId != null) {
            createCustomInstrumentation(resourceId.longValue(), customInstrumentation);
        }
    }

    /* ------------------------------------------------------------------ instance state */

    /** The stored agent environment of the instance, decrypted (JSON text); null when none is stored. */
    public static String getAgentEnvironment(long instanceId) {
        try {
            Object environment = UtilSQL.first("SELECT ENVIRONMENT FROM APM_APP_ENVIRONMENT WHERE INSTANCEID = ?", instanceId);
            // The stored text is decrypted with the instance id, so the same id must be used when
            // it is written.
            return environment == null ? null : InsightUtilApi.getDecryptedValue(instanceId, environment.toString());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read the environment of instance " + instanceId, e);
            return null;
        }
    }

    /** null when no such instance monitor; false when its instance or application entry is gone; else true. */
    public static Boolean isValidAgent(long instanceId) {
        try {
            // Only whether the monitor row exists is used here; its columns are not read.
            List<Object[]> rows = UtilSQL.rows("SELECT RESOURCETYPE, PARENTID FROM APM_MO WHERE RESOURCEID = ?", instanceId);
            if (rows.isEmpty()) {
                return null;
            }
            Object appId = UtilSQL.first("SELECT APPLICATIONID FROM APM_INSTANCE WHERE INSTANCEID = ?", instanceId);
            if (appId == null) {
                return Boolean.FALSE;
            }
            // The result is true only when the instance's application row still exists.
            return UtilSQL.first("SELECT APPLICATIONID FROM APM_APPLICATION WHERE APPLICATIONID = ?", appId) != null;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to validate agent " + instanceId, e);
            return null;
        }
    }

    /** What the agent reports on connect: host, port, version, addresses (the instance name follows host:port). */
    public static void updateInstanceDetails(long instanceId, String host, String port, String agentVersion, String agentVersionInfo,
            String machineName, String ipAddresses, String serviceVersion) {
        try {
            // The port arrives as text and is parsed before the name is built. For example "web1"
            // and "8080" give "web1:8080".
            int portNo = StringUtils.getAsInteger(port);
            String name = host + ":" + portNo;
            // COALESCE keeps the stored IP addresses and service version when the agent sends them
            // empty. Host, port and agent version are always overwritten.
            UtilSQL.update("UPDATE APM_INSTANCE SET HOST = ?, PORT = ?, INSTANCENAME = ?, AGENTVERSION = ?, IPADDRESS = COALESCE(?, IPADDRESS), SERVICEVERSION = COALESCE(?, SERVICEVERSION) WHERE INSTANCEID = ?",
                    host, portNo, name, agentVersion, StringUtils.isEmptyString(ipAddresses) ? null : ipAddresses,
                    StringUtils.isEmptyString(serviceVersion) ? null : serviceVersion, instanceId);
            // The monitor's names are rewritten so they always match the instance name.
            UtilSQL.update("UPDATE APM_MO SET RESOURCENAME = ?, DISPLAYNAME = ? WHERE RESOURCEID = ?", name, name, instanceId);
            // The machine name and version details are only logged, not stored.
            APMInsightLogger.getLogger().log(Level.FINE, "Instance {0} on machine {1}, agent {2}", new Object[]{instanceId, machineName, agentVersionInfo});
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to update the details of instance " + instanceId, e);
        }
    }

    /** Records how the monitor came to its manage state: suspended by the user (1), automatically (2), or managed (0). */
    public static void updateMonitorStateChangeMode(long resourceId, boolean suspended, boolean automatic) {
        // When suspended is false the mode is 0, whatever automatic says.
        int mode = !suspended ? 0 : (automatic ? 2 : 1);
        try {
            UtilSQL.update("UPDATE APM_MO SET STATEMODE = ? WHERE RESOURCEID = ?", mode, resourceId);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to update the state mode of monitor " + resourceId, e);
        }
    }

    /* ------------------------------------------------------------------ ids and hashes */

    /** The application id in base 36, as the flow map paths carry it. */
    public static String getBaseConvertedApplicationId(long applicationId) {
        // For example 1000 becomes "rs", since 1000 = 27 × 36 + 28.
        return Long.toString(applicationId, 36);
    }

    public static String getBaseConvertedApplicationId(Long applicationId) {
        return applicationId == null ? null : getBaseConvertedApplicationId(applicationId.longValue());
    }

    public static long getApplicationIdFromBaseString(String baseString) {
        try {
            // This is the inverse, so "rs" gives 1000. Null or text that is not base 36 gives -1,
            // because the NullPointerException is caught as well.
            return Long.parseLong(baseString.trim(), 36);
        } catch (Exception e) {
            return -1L;
        }
    }

    /** SHA-256 of the text as 64 hex characters (e.g. the hash of a database statement). */
    public static String generateHashValue(String text) {
        if (text == null) {
            return null;
        }
        try {
            // The text is encoded as UTF-8, so the same text hashes the same on every platform.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each of the 32 digest bytes becomes two lower-case hex digits, which gives 64
                // characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // A missing SHA-256 provider is rethrown unchecked; it is not turned into null.
            throw new IllegalStateException(e);
        }
    }
}
