package com.calvodex.apminsight.common.agentupgrade;

import java.io.Serializable;

/**
 * The upgrade state kept for one agent instance: the state, the message the agent sent with it
 * (an error text, a schedule time) and the agent version that the upgrade brings.
 */
public class AgentUpgradeStatus implements Serializable {

    /**
     * Kept at 1 so that serialized instances stay readable across builds. Renaming or retyping a
     * field still needs care.
     */
    private static final long serialVersionUID = 1L;

    /**
     * None of the three values is checked. A null is kept as it is and printed as "null" by
     * toString.
     */
    private final AgentUpgradeStatusCode agentUpgradeStatusCode;
    private final String statusMessage;
    private final String agentVersion;

    public AgentUpgradeStatus(AgentUpgradeStatusCode agentUpgradeStatusCode, String statusMessage, String agentVersion) {
        this.agentUpgradeStatusCode = agentUpgradeStatusCode;
        this.statusMessage = statusMessage;
        this.agentVersion = agentVersion;
    }

    public AgentUpgradeStatusCode getAgentUpgradeStatusCode() {
        return agentUpgradeStatusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    @Override
    public String toString() {
        return "AgentUpgradeStatus[" + agentUpgradeStatusCode + ", version=" + agentVersion + ", message=" + statusMessage + "]";
    }
}
