package com.calvodex.apminsight.collector.operation;

/**
 * The agents' operations, each sent as a POST to /arh/&lt;path&gt;. The path is the constant's name in
 * lower case ("/arh/connect", "/arh/span_data", "/arh/thread_profiler_v2", "/arh/autoprofiler_register"),
 * except for the serverless agents' three, which sit under "/arh/serverless/" ("/arh/serverless/connect",
 * "/arh/serverless/data", "/arh/serverless/trace").
 */
public enum Operation {

    CONNECT("connect"),
    DATA("data"),
    TRACE("trace"),
    SPAN_DATA("span_data"),
    HEALTH_CHECK("health_check"),
    ENV_UPDATE("env_update"),
    AGENT_CONFIG_UPDATE("agent_config_update"),
    DOWNLOADUPDATE("downloadupdate"),
    THREAD_DUMP("thread_dump"),
    THREAD_PROFILER("thread_profiler"),
    THREAD_PROFILER_V2("thread_profiler_v2"),
    MEMORY_LEAK_DATA("memory_leak_data"),
    /**
     * The serverless paths keep their inner slash, so they match what Utils.findOperation returns
     * for "/arh/serverless/connect".
     */
    SERVERLESSCONNECT("serverless/connect"),
    SERVERLESSDATA("serverless/data"),
    SERVERLESSTRACE("serverless/trace"),
    AUTOPROFILER_REGISTER("autoprofiler_register"),
    ONEAGENT_REGISTER("oneagent_register"),
    PROCESS_DISCOVERY("process_discovery"),
    /** The agent's server port changed ({"agent_port_info": port}); the servlet names this one in lower case. */
    agent_server_port("agent_server_port");

    private final String path;

    Operation(String path) {
        this.path = path;
    }

    /**
     * The operation of a request path as {@code Utils.findOperation} gives it ("connect",
     * "serverless/data"); the constant's own name is accepted too. Case is ignored. Null for an
     * empty or unknown name.
     */
    public static Operation getOperationByName(String name) {
        // A null or blank name gives null rather than an exception, so callers must check the
        // result.
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        String wanted = name.trim();
        for (Operation operation : values()) {
            // Both the path and the constant's name match, so "serverless/data" and
            // "SERVERLESSDATA" give the same constant. Constants are tried in declaration order
            // and the first match wins.
            if (operation.path.equalsIgnoreCase(wanted) || operation.name().equalsIgnoreCase(wanted)) {
                return operation;
            }
        }
        return null;
    }
}
