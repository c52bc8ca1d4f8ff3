package com.calvodex.apminsight.common.response;

import org.json.simple.JSONAware;

/**
 * The codes of the agent protocol: the "response-code" that the collector answers each agent
 * request with (what the agent must do next), the licence checks' outcome, and the status an
 * agent reports in its health check. Written into a JSON answer, a code is its number.
 */
public enum ResponseCode implements JSONAware {

    /**
     * Agents act on these numbers, so changing one changes the protocol.
     */
    MANAGE_AGENT(900),
    UNMANAGE_AGENT(901),
    DELETE_AGENT(902),
    INVALID_AGENT(903),
    AGENT_COFIG_UPDATED(904),
    AGENT_LICENSE_UPDATED(905),
    GENERATE_THREAD_DUMP(906),
    NEW_LICENSE_KEY(907),
    UNDER_MAINTENANCE(908),
    PROCESS_MONITORING_PROFILE_UPDATED(909),
    INSTANCE_ADD_FAILED(910),
    LICENSE_OK(920),
    LICENSE_INSTANCES_EXCEEDED(921),
    DOWN_APPLICATION(930);

    private final int responseCode;

    ResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /** The code with the given number, or null when no code has it. */
    public static ResponseCode valueof(int responseCode) {
        // This is a linear search over the constants. An unknown number gives null, not an
        // exception.
        for (ResponseCode code : values()) {
            if (code.responseCode == responseCode) {
                return code;
            }
        }
        return null;
    }

    @Override
    public String toJSONString() {
        // Because the enum is JSONAware, json-simple writes the bare number, such as 904, instead
        // of the constant's name.
        return String.valueOf(responseCode);
    }
}
