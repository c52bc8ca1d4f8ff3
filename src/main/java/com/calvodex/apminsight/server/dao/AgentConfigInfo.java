package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * The agent configuration of an application, an instance or an agent-config profile (a row of
 * APM_AGENT_CONFIG): the common settings the agents send and get back as "custom_config_info"
 * (apdex.threshold, transaction.trace.enabled, ...) and the agent-specific settings
 * ("agent_specific_info": transaction.skip.patterns, scheduledtime, capture.all.traces, ...).
 * A setting present in the JSON of the row wins over the column of the same meaning.
 */
public class AgentConfigInfo {

    public static final String APDEX_THRESHOLD = "apdex.threshold";
    public static final String AUTOUPGRADE_ENABLED = "autoupgrade.enabled";
    public static final String SHOW_INSTANCE_PORT_NUMBER = "show.instance.port.number";

    private final long resourceId;
    private final String resourceType;
    private final float apdexThreshold;
    private final boolean autoupgradeEnabled;
    private final boolean showInstancePortNumber;
    private final JSONObject config;
    private final JSONObject agentSpecificConfig;
    private final long updatedTime;

    public AgentConfigInfo(long resourceId, String resourceType, float apdexThreshold, boolean autoupgradeEnabled, boolean showInstancePortNumber,
            JSONObject config, JSONObject agentSpecificConfig, long updatedTime) {
        this.resourceId = resourceId;
        this.resourceType = resourceType;
        // Both maps are replaced by empty ones when null, so the look-ups below need no null
        // checks.
        this.config = config != null ? config : new JSONObject();
        this.agentSpecificConfig = agentSpecificConfig != null ? agentSpecificConfig : new JSONObject();
        Object threshold = this.config.get(APDEX_THRESHOLD);
        // The JSON wins only with a positive number. For example, "0.5" gives 0.5, while "0", a
        // negative value or unreadable text keeps the column value, since the default of -1 fails
        // the test.
        this.apdexThreshold = threshold != null && StringUtils.getAsDouble(threshold, -1d) > 0 ? StringUtils.getAsDouble(threshold).floatValue() : apdexThreshold;
        // The agent-specific settings win over the common ones, which win over the column. A key
        // present in the agent-specific settings with a null value falls to the column, not to the
        // common settings.
        Object autoupgrade = this.agentSpecificConfig.containsKey(AUTOUPGRADE_ENABLED) ? this.agentSpecificConfig.get(AUTOUPGRADE_ENABLED) : this.config.get(AUTOUPGRADE_ENABLED);
        this.autoupgradeEnabled = autoupgrade != null ? StringUtils.getAsBoolean(autoupgrade) : autoupgradeEnabled;
        Object showPort = this.agentSpecificConfig.containsKey(SHOW_INSTANCE_PORT_NUMBER) ? this.agentSpecificConfig.get(SHOW_INSTANCE_PORT_NUMBER) : this.config.get(SHOW_INSTANCE_PORT_NUMBER);
        this.showInstancePortNumber = showPort != null ? StringUtils.getAsBoolean(showPort) : showInstancePortNumber;
        this.updatedTime = updatedTime;
    }

    public long getResourceId() {
        return resourceId;
    }

    /** APPLICATION, INSTANCE or PROFILE: whose row this is. */
    public String getResourceType() {
        return resourceType;
    }

    /** Apdex threshold in seconds. */
    public float getApdexThreshold() {
        return apdexThreshold;
    }

    public boolean isAutoupgradeEnabled() {
        return autoupgradeEnabled;
    }

    public boolean isShowInstancePortNumber() {
        return showInstancePortNumber;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    /** The agent-specific settings as stored (the object itself). */
    public JSONObject getAgentSpecificConfig() {
        // Changes to the returned object change this instance and every later getAgentSpecificInfo
        // copy.
        return agentSpecificConfig;
    }

    /** The agent-specific settings; its details are a copy the caller may change before sending them. */
    public AgentSpecificInfo getAgentSpecificInfo() {
        return new AgentSpecificInfo(agentSpecificConfig);
    }

    /** The common settings as the agent gets them in "custom_config_info" (a new map). */
    public Map getConfigAsMapForAgent() {
        Map map = new HashMap(config);
        // Overwrites the JSON entry with the resolved float, so the agent gets the column value
        // when the JSON had none or an unusable one.
        map.put(APDEX_THRESHOLD, apdexThreshold);
        return map;
    }

    /** The agent-specific part of a configuration. */
    public static class AgentSpecificInfo {

        private final JSONObject configDetails;

        public AgentSpecificInfo(Map configDetails) {
            this.configDetails = new JSONObject();
            if (configDetails != null) {
                // The copy is shallow: nested objects and arrays are still shared with the stored
                // settings.
                this.configDetails.putAll(configDetails);
            }
        }

        /** The settings (a copy of the stored ones). */
        public JSONObject getConfigDetails() {
            return configDetails;
        }
    }

    @Override
    public String toString() {
        return "AgentConfigInfo[" + resourceType + " " + resourceId + ", apdex " + apdexThreshold + "]";
    }
}
