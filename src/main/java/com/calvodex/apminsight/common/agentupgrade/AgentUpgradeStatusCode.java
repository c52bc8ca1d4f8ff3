package com.calvodex.apminsight.common.agentupgrade;

/**
 * The states of an agent upgrade. The agent reports one by name in the "status-code" of its
 * download/update request; the collector and the settings screens keep the last one per instance.
 */
public enum AgentUpgradeStatusCode {

    /**
     * Agents report these states by name, so renaming a constant breaks reading their reports and
     * changes its message key.
     */
    UPDATE_AVAILABLE,
    UPDATE_AGENT,
    AGENT_REQUEST,
    DOWNLOAD_SUCCESS,
    UPDATE_SCHEDULED,
    SCHEDULE_CANCELLED,
    ERROR_OCCURRED,
    ERROR_INVALID_SCHEDULE,
    ERROR_SCHEDULETIME_BEFORE_CT,
    FAIL_NO_MATCHING_VERSION,
    AUTO_UPGRADE_SUCCESS,
    IIS_INSTALL,
    IIS_AGENT_DOWNLOAD_SUCCESS,
    IIS_AGENT_UPDATE_FAILED;

    private static final String MESSAGE_KEY_PREFIX = "apminsight.agent.upgrade.status.";

    /**
     * The i18n key of the message the screens show for this state:
     * "apminsight.agent.upgrade.status." followed by the name in lower case
     * (e.g. "apminsight.agent.upgrade.status.error_occurred").
     */
    public String getStatusMessageKey() {
        // The key is built from the constant's name, so a resource entry must exist for each
        // constant under its lower-case name.
        return MESSAGE_KEY_PREFIX + name().toLowerCase();
    }
}
