/*
 * Holds one auto-profiler rule and renders it as JSON in three shapes: the full record for the
 * cache, a narrower one for the agent's profile, and one for audit entries and API answers. The
 * name, description, monitoring and eBPF flags and custom app name are fixed at construction. The
 * id, configuration, enabled and default flags and conditions can change afterwards. Conditions
 * usually arrive as stored JSON text through setMonitoringConditions, which also resets
 * conditionsCount. Wherever an output includes conditions, configuration or the app name, it
 * writes an empty array, object or string in place of null.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;

import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * A process-monitoring (auto-profiler) rule: the conditions on a process under which the
 * auto-profiler attaches an agent to it, and how (eBPF, custom application name, configuration).
 * Rows of APM_AUTOPROFILER_RULE; the cache keeps {@link #getCompleteRuleAsJSON()}, which
 * APMAutoProfilerHelper.constructRulePojoFromJSON reads back.
 */
public class APMAutoProfilerRule {

    /**
     * The id may be null until setRuleId is called, and every JSON output then carries a null
     * rule_id.
     */
    private Long ruleId;
    private final String ruleName;
    private final String description;
    /**
     * The constructor takes the count as given rather than deriving it from the conditions. Only
     * setMonitoringConditions keeps the two in step.
     */
    private int conditionsCount;
    private JSONObject configurationInfo;
    private final boolean monitoringEnabled;
    private final boolean ebpfEnabled;
    private boolean ruleEnabled;
    private boolean defaultRule;
    private final String customAppName;
    /**
     * This may be null; read it through getMonitoringConditions, which never returns null.
     */
    private JSONArray monitoringConditions;

    public APMAutoProfilerRule(Long ruleId, String ruleName, String description, int conditionsCount, JSONObject configurationInfo, boolean monitoringEnabled,
            boolean ebpfEnabled, boolean ruleEnabled, boolean defaultRule, String customAppName, JSONArray monitoringConditions) {
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.description = description;
        this.conditionsCount = conditionsCount;
        this.configurationInfo = configurationInfo;
        this.monitoringEnabled = monitoringEnabled;
        this.ebpfEnabled = ebpfEnabled;
        this.ruleEnabled = ruleEnabled;
        this.defaultRule = defaultRule;
        this.customAppName = customAppName;
        // The JSON objects are stored as the references passed in, so later changes by the caller
        // show up in this rule.
        this.monitoringConditions = monitoringConditions;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public String getDescription() {
        return description;
    }

    public int getConditionsCount() {
        return conditionsCount;
    }

    public JSONObject getConfigurationInfo() {
        return configurationInfo;
    }

    public void setConfigurationInfo(JSONObject configurationInfo) {
        this.configurationInfo = configurationInfo;
    }

    public boolean isMonitoringEnabled() {
        return monitoringEnabled;
    }

    public boolean isEbpfEnabled() {
        return ebpfEnabled;
    }

    public boolean isRuleEnabled() {
        return ruleEnabled;
    }

    /**
     * This sets the flag rather than toggling it: false disables the rule.
     */
    public void enableRule(boolean enable) {
        this.ruleEnabled = enable;
    }

    public boolean isDefaultRule() {
        return defaultRule;
    }

    public void setDefaultRule(boolean defaultRule) {
        this.defaultRule = defaultRule;
    }

    public String getCustomAppName() {
        return customAppName;
    }

    /** The conditions; an empty array when none are loaded. */
    public JSONArray getMonitoringConditions() {
        // When no conditions are set, a new empty array is made on each call, so adding to it
        // stores nothing. A set array is returned itself, so changing it changes the rule.
        return monitoringConditions != null ? monitoringConditions : new JSONArray();
    }

    /**
     * Sets the conditions from their stored JSON text (an array); null or unreadable text leaves
     * none. The condition count follows the conditions set.
     */
    public void setMonitoringConditions(String conditions) {
        // Starting from an empty array means every failure path leaves empty conditions, never
        // null or the previous ones.
        JSONArray parsed = new JSONArray();
        if (!StringUtils.isEmptyString(conditions)) {
            try {
                Object value = new JSONParser().parse(conditions);
                if (value instanceof JSONArray) {
                    parsed = (JSONArray) value;
                } else if (value instanceof JSONObject) {
                    parsed.add(value);
                }
            } catch (Exception e) {
                // A parse error is logged with the rule id and the text, not thrown.
                APMInsightLogger.getLogger().log(Level.WARNING, "Unreadable conditions of auto-profiler rule " + ruleId + " : " + conditions, e);
            }
        }
        this.monitoringConditions = parsed;
        // The count follows the parsed array: text holding two objects gives 2, and unreadable
        // text gives 0.
        this.conditionsCount = parsed.size();
    }

    /** Every field, in the keys APMAutoProfilerHelper.constructRulePojoFromJSON reads back. */
    public JSONObject getCompleteRuleAsJSON() {
        JSONObject json = new JSONObject();
        json.put("rule_id", ruleId);
        json.put("rule_name", ruleName);
        json.put("description", description);
        // This is the stored count, which can differ from the size of monitoring_conditions if the
        // constructor was given unmatched values.
        json.put("conditions_count", conditionsCount);
        json.put("monitoring_conditions", getMonitoringConditions());
        // The configuration goes in as the rule's own object, not a copy.
        json.put("configuration_info", configurationInfo != null ? configurationInfo : new JSONObject());
        json.put("enable_monitoring", monitoringEnabled);
        json.put("enable_ebpf", ebpfEnabled);
        json.put("is_enabled", ruleEnabled);
        json.put("is_default_rule", defaultRule);
        // The full and audit forms use the key custom_application_name, while the agent form uses
        // custom_app_name.
        json.put("custom_application_name", customAppName != null ? customAppName : "");
        return json;
    }

    /**
     * The rule as the auto-profiler agent gets it in its profile: the keys of the default rules
     * (AgentServiceConstants.DEFAULT_PROCESS_MONITORING_CONDITIONS.getRuleAsJSON()) plus the id and
     * the configuration.
     */
    public JSONObject getRuleAsJSONForAgent() {
        // The agent form leaves out is_enabled, is_default_rule and conditions_count.
        JSONObject json = new JSONObject();
        json.put("rule_id", ruleId);
        json.put("rule_name", ruleName);
        json.put("description", description);
        json.put("enable_monitoring", monitoringEnabled);
        json.put("enable_ebpf", ebpfEnabled);
        json.put("custom_app_name", customAppName != null ? customAppName : "");
        json.put("monitoring_conditions", getMonitoringConditions());
        json.put("configuration_info", configurationInfo != null ? configurationInfo : new JSONObject());
        return json;
    }

    /** What an audit entry and the API's answer show of the rule (no internal configuration). */
    public JSONObject getRuleAsJSONForAudit() {
        // The audit form leaves out configuration_info and enable_monitoring.
        JSONObject json = new JSONObject();
        json.put("rule_id", ruleId);
        json.put("rule_name", ruleName);
        json.put("description", description);
        json.put("is_enabled", ruleEnabled);
        json.put("is_default_rule", defaultRule);
        json.put("enable_ebpf", ebpfEnabled);
        json.put("custom_application_name", customAppName != null ? customAppName : "");
        json.put("conditions_count", conditionsCount);
        json.put("monitoring_conditions", getMonitoringConditions());
        return json;
    }

    @Override
    public String toString() {
        // Only the id and name are shown, so two rules can print alike while differing in their
        // other fields.
        return "APMAutoProfilerRule[" + ruleId + ", " + ruleName + "]";
    }
}
