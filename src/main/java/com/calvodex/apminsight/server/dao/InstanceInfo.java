/*
 * Holds one agent instance of an application. Every field comes from the constructor and only the
 * application name can change later, through setApplicationName, which ApplicationInfo.addInstance
 * calls. parseAgentVersion is a static helper that turns a version string into the float kept in
 * agentVersion. getDataAsJSON always writes identity, host, port, agent type and version, and adds
 * the address, server, flags and created time only in the detailed form.
 */
package com.calvodex.apminsight.server.dao;

import org.json.simple.JSONObject;

/**
 * One agent (instance) of an application: a row of APM_INSTANCE with the name of its application.
 */
public class InstanceInfo implements JSONConverter {

    private long instanceId;
    private long applicationId;
    private String applicationName;
    private String instanceName;
    private String host;
    private String ipAddress;
    private int port;
    /**
     * Can be null; getDataAsJSON then writes null for agent_type and ins_type.
     */
    private InstanceType iType;
    private float agentVersion;
    private String serviceVersion;
    private long serverId = -1;
    private boolean hostLicense;
    private boolean cloudIns;
    private boolean docker;
    private long createdTime;

    public InstanceInfo(long instanceId, long applicationId, String applicationName, String instanceName, String host, String ipAddress, int port,
            InstanceType iType, float agentVersion, String serviceVersion, long serverId, boolean hostLicense, boolean cloudIns, boolean docker, long createdTime) {
        this.instanceId = instanceId;
        this.applicationId = applicationId;
        this.applicationName = applicationName;
        this.instanceName = instanceName;
        this.host = host;
        this.ipAddress = ipAddress;
        this.port = port;
        this.iType = iType;
        this.agentVersion = agentVersion;
        this.serviceVersion = serviceVersion;
        this.serverId = serverId;
        this.hostLicense = hostLicense;
        this.cloudIns = cloudIns;
        this.docker = docker;
        this.createdTime = createdTime;
    }

    /** The agent version as a number ("6.4.1" -> 6.4, "7" -> 7.0); 0 when it cannot be read. */
    public static float parseAgentVersion(String version) {
        // No version string counts as version 0.
        if (version == null) {
            return 0f;
        }
        // Trimmed first, so surrounding spaces do not make the number unreadable.
        String[] parts = version.trim().split("\\.");
        try {
            // Only the major and minor parts are kept, and the minor part is cut at its first
            // non-digit: "6.4.1" gives "6.4" and 6.4, "6.4beta" gives "6.4", and "7" is parsed
            // alone as 7.0.
            return Float.parseFloat(parts.length > 1 ? parts[0] + "." + parts[1].replaceAll("[^0-9].*$", "") : parts[0]);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public long getInstanceId() {
        return instanceId;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    /**
     * The only setter; ApplicationInfo.addInstance calls it so the instance carries the name of
     * the application that holds it.
     */
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getHost() {
        return host;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }

    public InstanceType getiType() {
        return iType;
    }

    public float getAgentVersion() {
        return agentVersion;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    public long getServerId() {
        return serverId;
    }

    public boolean isHostLicense() {
        return hostLicense;
    }

    public boolean isCloudIns() {
        return cloudIns;
    }

    public JSONObject getDataAsJSON() {
        return getDataAsJSON(false);
    }

    @Override
    public JSONObject getDataAsJSON(boolean detailed) {
        JSONObject json = new JSONObject();
        json.put("instance_id", instanceId);
        json.put("instance_name", instanceName);
        json.put("application_id", applicationId);
        json.put("application_name", applicationName);
        json.put("host", host);
        json.put("port", port);
        // The enum constant name, such as PHP_WINDOWS; the readable name is added only in the
        // detailed form.
        json.put("agent_type", iType != null ? iType.name() : null);
        // the agent's application type as its spans carry it (styp), read by TracesDataHelper.getQueryParam
        json.put("ins_type", iType != null ? iType.name() : null);
        json.put("agent_version", agentVersion);
        if (detailed) {
            json.put("ip_address", ipAddress);
            // The readable name from InstanceType, e.g. ".NET Core" for DOTNET_CORE.
            json.put("agent_type_display_name", iType != null ? iType.getDisplayName() : null);
            json.put("service_version", serviceVersion);
            json.put("server_id", serverId);
            json.put("is_cloud", cloudIns);
            json.put("is_docker", docker);
            json.put("host_license", hostLicense);
            json.put("created_time", createdTime);
        }
        return json;
    }

    @Override
    public String toString() {
        // Shows only id, name and application id, so log lines stay short.
        return "InstanceInfo[" + instanceId + ", " + instanceName + ", app " + applicationId + "]";
    }
}
