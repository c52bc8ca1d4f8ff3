/*
 * Stores and reads the auto-profiler's SQL data through UtilSQL: profiles, rules, rule conditions,
 * and the process lists that servers report. A rule is inserted first to get an id.
 * storeAPMAutoProfilerRuleConditions then replaces its condition rows and writes the condition
 * count and condition ids back to the rule row. For the default rules, createDefaultRulesInSQL
 * followed by storeRuleMonitoringConditionsBulk does both steps. Process lists are kept as JSON
 * text and upserted by updateAutoProfilerProcessInfo. processRows builds the shared query for
 * them, filtered by user, Kubernetes flag and server ids, and processes() pulls the process array
 * out of a stored JSON object.
 */
package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.common.service.AgentServiceConstants;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.dao.APMAutoProfilerRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * SQL side of the auto-profiler (process monitoring) for APMAutoProfilerHelper, which is handed an
 * instance through its init: profiles, rules and their conditions (APM_AUTOPROFILER_* tables), the
 * default rules, and the processes the auto-profilers on the servers report (APM_AUTOPROFILER_PROCESS).
 */
public class InsightAutoProfilerUtil {

    public InsightAutoProfilerUtil() {
    }

    /**
     * The current user's id, from InsightUtilApi; it becomes USER_ID of new profiles and rules and
     * scopes the search in getAutoProfilerVersionFromSubAgentInfo.
     */
    private static Long userId() {
        return InsightUtilApi.getActualUserId();
    }

    /* ------------------------------------------------------------------ profiles and rules */

    public Long createAPMAutoProfilerProfile(String profileName, String description, int processDiscoveryInterval) throws Exception {
        // The id is taken from UtilSQL.nextId before the insert, so it can be returned without
        // reading the row back.
        long id = UtilSQL.nextId();
        UtilSQL.update("INSERT INTO APM_AUTOPROFILER_PROFILE (PROFILE_ID, USER_ID, PROFILE_NAME, PROCESS_DISCOVERY_INTERVAL, CREATEDTIME) VALUES (?, ?, ?, ?, ?)",
                id, userId(), profileName, processDiscoveryInterval, System.currentTimeMillis());
        // The description is only logged; the profile table has no column for it.
        APMInsightLogger.getLogger().log(Level.INFO, "Auto-profiler profile {0} ({1}) created :: {2}", new Object[]{id, profileName, description});
        return id;
    }

    /**
     * Inserts the rule row only and returns the new id; the id already on the rule is neither read
     * nor changed, so the caller must set it (as createDefaultRulesInSQL does). CONDITIONS_COUNT
     * is written as the rule reports it and is later overwritten by
     * storeAPMAutoProfilerRuleConditions.
     */
    public Long createAPMAutoProfilerRuleInSQL(APMAutoProfilerRule rule) throws Exception {
        long id = UtilSQL.nextId();
        JSONObject configuration = rule.getConfigurationInfo();
        UtilSQL.update("INSERT INTO APM_AUTOPROFILER_RULE (RULE_ID, USER_ID, RULE_NAME, DESCRIPTION, CONDITIONS_COUNT, CONFIGURATION_INFO, ENABLE_MONITORING, ENABLE_EBPF, IS_ENABLED, IS_DEFAULT_RULE, CUSTOM_APPLICATION_NAME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                id, userId(), rule.getRuleName(), rule.getDescription(), rule.getConditionsCount(),
                configuration == null || configuration.isEmpty() ? null : configuration.toJSONString(), rule.isMonitoringEnabled(), rule.isEbpfEnabled(),
                rule.isRuleEnabled(), rule.isDefaultRule(), StringUtils.isEmptyString(rule.getCustomAppName()) ? null : rule.getCustomAppName());
        return id;
    }

    /**
     * Replaces the rule's stored conditions by its current ones; the rule's configuration info then
     * names the stored condition rows and the time they were stored (written to the rule row too).
     */
    public APMAutoProfilerRule storeAPMAutoProfilerRuleConditions(APMAutoProfilerRule rule) throws Exception {
        Long ruleId = rule.getRuleId();
        // The rule must already be inserted; createDefaultRulesInSQL builds rules with id -1
        // before inserting them, so ids of zero or less are rejected.
        if (ruleId == null || ruleId <= 0) {
            throw new IllegalArgumentException("The rule has no id yet :: " + rule.getRuleName());
        }
        // Deleting first makes the call a replacement: calling it twice leaves only the second set
        // of conditions.
        UtilSQL.update("DELETE FROM APM_AUTOPROFILER_RULE_CONDITION WHERE RULE_ID = ?", ruleId);
        JSONArray conditionIds = new JSONArray();
        JSONArray conditions = rule.getMonitoringConditions();
        if (conditions != null) {
            for (Object condition : conditions) {
                long conditionId = UtilSQL.nextId();
                UtilSQL.update("INSERT INTO APM_AUTOPROFILER_RULE_CONDITION (CONDITION_ID, RULE_ID, CONDITION_JSON) VALUES (?, ?, ?)", conditionId, ruleId,
                        condition instanceof JSONObject ? ((JSONObject) condition).toJSONString() : String.valueOf(condition));
                conditionIds.add(conditionId);
            }
        }
        // The rule's own configuration object is changed in place, so other keys survive. For
        // example, {"x":1} with two conditions given ids 5 and 6 becomes
        // {"x":1,"condition_ids":[5,6],"conditions_updated_time":now}, with CONDITIONS_COUNT 2.
        JSONObject configuration = rule.getConfigurationInfo() == null ? new JSONObject() : rule.getConfigurationInfo();
        configuration.put("condition_ids", conditionIds);
        configuration.put("conditions_updated_time", System.currentTimeMillis());
        rule.setConfigurationInfo(configuration);
        UtilSQL.update("UPDATE APM_AUTOPROFILER_RULE SET CONDITIONS_COUNT = ?, CONFIGURATION_INFO = ? WHERE RULE_ID = ?", conditionIds.size(), configuration.toJSONString(), ruleId);
        return rule;
    }

    /**
     * Reads by rule id alone; configurationInfo is not used. Each row is parsed back to JSON in
     * CONDITION_ID order, and a rule without rows gives an empty array.
     */
    public JSONArray readAPMAutoProfilerRuleConditions(Long ruleId, JSONObject configurationInfo) throws Exception {
        JSONArray conditions = new JSONArray();
        JSONParser parser = new JSONParser();
        for (Object[] row : UtilSQL.rows("SELECT CONDITION_JSON FROM APM_AUTOPROFILER_RULE_CONDITION WHERE RULE_ID = ? ORDER BY CONDITION_ID", ruleId)) {
            conditions.add(parser.parse(String.valueOf(row[0])));
        }
        return conditions;
    }

    /**
     * Removes only the condition rows; the rule row, including CONDITIONS_COUNT and the
     * condition_ids in its configuration, is left as it was.
     */
    public void deleteAPMAutoProfilerRuleConditions(APMAutoProfilerRule rule) throws Exception {
        UtilSQL.update("DELETE FROM APM_AUTOPROFILER_RULE_CONDITION WHERE RULE_ID = ?", rule.getRuleId());
    }

    /** Rule id -> its conditions (JSON array text) for the asked rules. */
    public Map<Long, String> getAPMAutoProfilerRuleWiseConfigurations(Map<Long, APMAutoProfilerRule> rules, Set<Long> ruleIds) throws Exception {
        Map<Long, String> result = new HashMap<>();
        // Copied into a list so the placeholders and the bound values follow one fixed order; the
        // rules map is not used.
        List<Long> ids = new ArrayList<>(ruleIds);
        // Returning early keeps an empty IN () clause out of the query.
        if (ids.isEmpty()) {
            return result;
        }
        // Seeding every asked id with an empty array means rules without condition rows come out
        // as "[]". It also ensures the lookup on each returned RULE_ID finds an entry, since the
        // query returns only asked ids.
        Map<Long, JSONArray> conditions = new LinkedHashMap<>();
        for (Long id : ids) {
            conditions.put(id, new JSONArray());
        }
        JSONParser parser = new JSONParser();
        // UtilSQL.marks gives one placeholder per id, and UtilSQL.values binds the ids in the same
        // order.
        for (Object[] row : UtilSQL.rows("SELECT RULE_ID, CONDITION_JSON FROM APM_AUTOPROFILER_RULE_CONDITION WHERE RULE_ID IN (" + UtilSQL.marks(ids.size()) + ") ORDER BY CONDITION_ID", UtilSQL.values(ids))) {
            conditions.get(((Number) row[0]).longValue()).add(parser.parse(String.valueOf(row[1])));
        }
        for (Map.Entry<Long, JSONArray> entry : conditions.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toJSONString());
        }
        return result;
    }

    /** {"rules": [...]}: one rule per kind of process the auto-profiler can instrument. */
    public JSONObject getDefaultProcessMonitoringRules() {
        JSONArray rules = new JSONArray();
        // One rule per constant of the enum, in the order values() returns them.
        for (AgentServiceConstants.DEFAULT_PROCESS_MONITORING_CONDITIONS condition : AgentServiceConstants.DEFAULT_PROCESS_MONITORING_CONDITIONS.values()) {
            rules.add(condition.getRuleAsJSON());
        }
        JSONObject result = new JSONObject();
        result.put("rules", rules);
        return result;
    }

    /** The default rules switched on at once: settings key autoprofiler.default.enabled.rules (CSV of rule names), else all. */
    public JSONArray getRuleNamesToEnableByDefault() {
        JSONArray names = new JSONArray();
        // When the setting is present it replaces the full list, even if it names nothing: "a, ,b"
        // gives ["a","b"], and "" gives an empty array.
        String configured = InsightUtilApi.setting("autoprofiler.default.enabled.rules", null);
        if (configured != null) {
            for (String name : configured.split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
            return names;
        }
        // Without the setting, every default rule's rule_name is returned.
        for (Object rule : (JSONArray) getDefaultProcessMonitoringRules().get("rules")) {
            names.add(((JSONObject) rule).get("rule_name"));
        }
        return names;
    }

    /** Creates the default rules (not enabled yet, conditions not stored yet); rule id -> rule. */
    public Map<Long, APMAutoProfilerRule> createDefaultRulesInSQL(JSONObject rules) throws Exception {
        Map<Long, APMAutoProfilerRule> created = new LinkedHashMap<>();
        // A null argument or a missing "rules" key gives an empty map.
        JSONArray list = rules == null ? null : (JSONArray) rules.get("rules");
        if (list == null) {
            return created;
        }
        for (Object each : list) {
            JSONObject json = (JSONObject) each;
            // A missing or non-array monitoring_conditions counts as no conditions, so the rule's
            // count is 0.
            JSONArray conditions = json.get("monitoring_conditions") instanceof JSONArray ? (JSONArray) json.get("monitoring_conditions") : new JSONArray();
            // custom_application_name is used when the key exists, even with a null value;
            // otherwise custom_app_name is read.
            Object customName = json.containsKey("custom_application_name") ? json.get("custom_application_name") : json.get("custom_app_name");
            // Monitoring is on unless enable_monitoring is exactly Boolean.FALSE; eBPF is on only
            // when enable_ebpf is exactly Boolean.TRUE, so a missing key gives monitoring on and
            // eBPF off.
            APMAutoProfilerRule rule = new APMAutoProfilerRule(-1L, String.valueOf(json.get("rule_name")), String.valueOf(json.get("description")), conditions.size(),
                    new JSONObject(), !Boolean.FALSE.equals(json.get("enable_monitoring")), Boolean.TRUE.equals(json.get("enable_ebpf")), false, true,
                    customName == null ? "" : customName.toString(), conditions);
            // The -1 placeholder is replaced by the generated id, which
            // storeAPMAutoProfilerRuleConditions needs before it accepts the rule.
            Long id = createAPMAutoProfilerRuleInSQL(rule);
            rule.setRuleId(id);
            created.put(id, rule);
        }
        return created;
    }

    /**
     * Rules are handled one at a time in map order; an exception stops the loop, and the rules
     * already processed keep their stored conditions.
     */
    public void storeRuleMonitoringConditionsBulk(Map<Long, APMAutoProfilerRule> rules) throws Exception {
        for (APMAutoProfilerRule rule : rules.values()) {
            storeAPMAutoProfilerRuleConditions(rule);
        }
    }

    /** Applications whose instances were added by the auto-profiler under this rule. */
    public List<Long> getApplicationIdsLinkedToRule(String ruleName) throws Exception {
        // Instances are matched by the rule's name in PROCESSRULENAME, not by its id.
        return UtilSQL.longs("SELECT DISTINCT APPLICATIONID FROM APM_INSTANCE WHERE PROCESSRULENAME = ? ORDER BY APPLICATIONID", ruleName);
    }

    public void auditRuleActionInLogs(APMAutoProfilerRule before, APMAutoProfilerRule after) {
        // The action follows from which side is null: no before means Create, no after means
        // Delete, and both present means Update. With both null nothing is audited, and a rule
        // without an id is audited under -1.
        APMAutoProfilerRule rule = after != null ? after : before;
        if (rule == null) {
            return;
        }
        String action = before == null ? "Create" : (after == null ? "Delete" : "Update");
        String details = (before == null ? "" : "before: " + before.getCompleteRuleAsJSON() + " ") + (after == null ? "" : "after: " + after.getCompleteRuleAsJSON());
        InsightUtilApi.audit(rule.getRuleId() == null ? -1L : rule.getRuleId(), -1L, "APM Insight, AutoProfiler Rules, " + action, details);
    }

    public void auditRuleEnableAction(APMAutoProfilerRule rule) {
        InsightUtilApi.audit(rule.getRuleId() == null ? -1L : rule.getRuleId(), -1L,
                "APM Insight, AutoProfiler Rules, " + (rule.isRuleEnabled() ? "Enable" : "Disable"), rule.getRuleName());
    }

    /* ------------------------------------------------------------------ processes reported by the auto-profilers */

    private static boolean isKubernetes(JSONObject info) {
        // Either key, read as a boolean, marks the report as coming from a Kubernetes host.
        return StringUtils.getAsBoolean(info.get("is_kubernetes")) || StringUtils.getAsBoolean(info.get("kubernetes"));
    }

    /** Stores the processes a server's auto-profiler found; the answer tells how many were taken. */
    public JSONObject updateAutoProfilerProcessInfo(Long userId, Long serverId, String processInfoStr) {
        JSONObject response = new JSONObject();
        // Missing or non-positive server ids are refused with INVALID_AGENT before anything is
        // parsed.
        if (serverId == null || serverId <= 0) {
            response.put("response-code", ResponseCode.INVALID_AGENT.getResponseCode());
            return response;
        }
        try {
            // An empty body is stored as "{}" with zero processes. A body that fails to parse, or
            // is not a JSON object, falls into the catch and answers INSTANCE_ADD_FAILED.
            JSONObject info = StringUtils.isEmptyString(processInfoStr) ? new JSONObject() : (JSONObject) new JSONParser().parse(processInfoStr);
            UtilSQL.update("INSERT INTO APM_AUTOPROFILER_PROCESS (SERVERID, USER_ID, ISKUBERNETES, PROCESSINFO, UPDATEDTIME) VALUES (?, ?, ?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE USER_ID = VALUES(USER_ID), ISKUBERNETES = VALUES(ISKUBERNETES), PROCESSINFO = VALUES(PROCESSINFO), UPDATEDTIME = VALUES(UPDATEDTIME)",
                    serverId, userId == null ? -1L : userId, isKubernetes(info) ? 1 : 0, info.toJSONString(), System.currentTimeMillis());
            response.put("response-code", ResponseCode.MANAGE_AGENT.getResponseCode());
            // processes_received counts the entries under "processes" or "process_list"; the whole
            // JSON is stored either way.
            response.put("processes_received", processes(info).size());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to store the processes of server " + serverId, e);
            response.put("response-code", ResponseCode.INSTANCE_ADD_FAILED.getResponseCode());
        }
        return response;
    }

    private static JSONArray processes(JSONObject info) {
        // "processes" wins whenever that key exists, so a non-array value under it gives an empty
        // list even if "process_list" holds one.
        Object list = info.containsKey("processes") ? info.get("processes") : info.get("process_list");
        return list instanceof JSONArray ? (JSONArray) list : new JSONArray();
    }

    private static List<Object[]> processRows(Long userId, Boolean isKubernetes, List<Long> serverIds) throws Exception {
        // Rows stored with USER_ID -1 are returned for any user, alongside the user's own rows.
        StringBuilder sql = new StringBuilder("SELECT SERVERID, PROCESSINFO, UPDATEDTIME FROM APM_AUTOPROFILER_PROCESS WHERE (USER_ID = ? OR USER_ID = -1)");
        List<Object> params = new ArrayList<>();
        params.add(userId == null ? -1L : userId);
        // A null isKubernetes or a null serverIds adds no filter. getAPMAutoProfilerProcessIdMap
        // returns before calling with an empty server list.
        if (isKubernetes != null) {
            sql.append(" AND ISKUBERNETES = ?");
            params.add(isKubernetes ? 1 : 0);
        }
        if (serverIds != null) {
            sql.append(" AND SERVERID IN (").append(UtilSQL.marks(serverIds.size())).append(")");
            params.addAll(serverIds);
        }
        sql.append(" ORDER BY SERVERID");
        return UtilSQL.rows(sql.toString(), params.toArray());
    }

    /** One entry per server: {"server_id", "processes", "updated_time"}. */
    public JSONArray getAPMAutoProfilerProcessListForUser(Long userId, boolean isKubernetes) throws Exception {
        JSONArray list = new JSONArray();
        JSONParser parser = new JSONParser();
        for (Object[] row : processRows(userId, isKubernetes, null)) {
            JSONObject server = new JSONObject();
            server.put("server_id", ((Number) row[0]).longValue());
            server.put("processes", processes((JSONObject) parser.parse(String.valueOf(row[1]))));
            server.put("updated_time", ((Number) row[2]).longValue());
            list.add(server);
        }
        return list;
    }

    /** Server id -> {pid -> APM instance id} for the processes that run an APM agent (matched by process uid). */
    public JSONObject getAPMAutoProfilerProcessIdMap(Long userId, List<Long> serverIds) throws Exception {
        JSONObject result = new JSONObject();
        // With no servers asked for, the answer is an empty object and no query runs.
        if (serverIds == null || serverIds.isEmpty()) {
            return result;
        }
        JSONParser parser = new JSONParser();
        for (Object[] row : processRows(userId, null, serverIds)) {
            JSONObject pidMap = new JSONObject();
            for (Object each : processes((JSONObject) parser.parse(String.valueOf(row[1])))) {
                JSONObject process = (JSONObject) each;
                // Processes that have neither process_uid nor process.uid cannot be matched to an
                // instance and are skipped.
                Object uid = process.containsKey("process_uid") ? process.get("process_uid") : process.get("process.uid");
                if (uid == null) {
                    continue;
                }
                // One lookup per process; when several instances share a process uid, the highest
                // INSTANCEID wins.
                Object instanceId = UtilSQL.first("SELECT INSTANCEID FROM APM_INSTANCE WHERE PROCESSUID = ? ORDER BY INSTANCEID DESC", uid.toString());
                if (instanceId != null) {
                    // Keys are pids as strings, so a process without a pid is put under "null".
                    pidMap.put(String.valueOf(process.get("pid")), ((Number) instanceId).longValue());
                }
            }
            // Each returned server appears, with an empty map when none of its processes matched
            // an instance.
            result.put(String.valueOf(row[0]), pidMap);
        }
        return result;
    }

    /** How many servers of the user reported processes (of Kubernetes hosts or of others). */
    public int checkIfUserHasProcessList(Long userId, boolean isKubernetes) {
        try {
            // Counts matching rows rather than processes; a query failure is logged and counted as
            // 0.
            return processRows(userId, isKubernetes, null).size();
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to count the process lists of user " + userId, e);
            return 0;
        }
    }

    /** The auto-profiler version of the server whose reported processes include the instance's process; null when unknown. */
    public String getAutoProfilerVersionFromSubAgentInfo(Long instanceId) {
        try {
            // Only the current user's rows and the rows stored with -1 are searched, whoever owns
            // the instance.
            Object uid = UtilSQL.first("SELECT PROCESSUID FROM APM_INSTANCE WHERE INSTANCEID = ?", instanceId);
            if (uid == null) {
                return null;
            }
            JSONParser parser = new JSONParser();
            for (Object[] row : processRows(userId(), null, null)) {
                JSONObject info = (JSONObject) parser.parse(String.valueOf(row[1]));
                for (Object each : processes(info)) {
                    JSONObject process = (JSONObject) each;
                    // The first matching process wins, scanning servers in SERVERID order. Its
                    // report's auto_profiler_version is returned, with version as the fallback
                    // key.
                    if (uid.toString().equals(String.valueOf(process.containsKey("process_uid") ? process.get("process_uid") : process.get("process.uid")))) {
                        Object version = info.containsKey("auto_profiler_version") ? info.get("auto_profiler_version") : info.get("version");
                        return version == null ? null : version.toString();
                    }
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to find the auto-profiler version of instance " + instanceId, e);
        }
        return null;
    }

    /** The servers whose auto-profiler works with these profiles (the profiles' users' servers). */
    public List<Long> getAssociatedServerMonitorIds(List<Long> profileIds) throws Exception {
        // An empty or null list returns a new empty list without querying.
        if (profileIds == null || profileIds.isEmpty()) {
            return new ArrayList<>();
        }
        // A process row joins a profile when both have the same user or when the process row's
        // user is -1; DISTINCT drops a server that matches several profiles.
        return UtilSQL.longs("SELECT DISTINCT p.SERVERID FROM APM_AUTOPROFILER_PROCESS p JOIN APM_AUTOPROFILER_PROFILE f ON (f.USER_ID = p.USER_ID OR p.USER_ID = -1) WHERE f.PROFILE_ID IN ("
                + UtilSQL.marks(profileIds.size()) + ") ORDER BY p.SERVERID", UtilSQL.values(profileIds));
    }
}
