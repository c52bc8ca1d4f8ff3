/*
 * Stand-in for the server-monitoring service: the outside service that runs server, docker-host,
 * cloud VM (Azure, VMware) and IIS monitors beside the APM agents, and that the collector asks to
 * match an instance with the server it runs on, for those servers' metrics and for the IIS
 * integration. No such service is reachable from this program: it knows no server monitor, so a
 * match finds nothing, details and metrics are empty, and the IIS integration answers that it is
 * not available. A docker container's host is not known either, so its own host name stands.
 */
package com.calvodex.servermonitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class ServerMonitorClient {

    private ServerMonitorClient() {
    }

    /** The server monitor matching an agent's server key, cloud instance id, uuid or fqdn: none (-1). */
    public static long findServerMonitor(String serverMonitorKey, String cloudInstanceId, String uuid, String fqdn, boolean docker) {
        return -1L;
    }

    /** The server monitor whose host name or address is the given host: none (-1). */
    public static long findServerMonitorForHost(String host) {
        return -1L;
    }

    /** The name of the server a docker container runs on: unknown, so the container's host name. */
    public static String getServerNameForContainer(String containerHostName) {
        return containerHostName;
    }

    /** Details (name, type, status ...) of each known server monitor: none known. */
    public static Map<Long, Properties> getServerDetails(List<Long> serverIds, long fromTime, long toTime) {
        return new HashMap<>();
    }

    /** Cloud VM monitors (Azure, VMware) of the given kind linked to an application's hosts: none. */
    public static List<Long> getCloudMonitorIds(List<String> hosts, String cloudType) {
        return Collections.emptyList();
    }

    /** Details of cloud VM monitors: none known. */
    public static Map<Long, Properties> getCloudMonitorDetails(List<Long> monitorIds, String cloudType) {
        return new HashMap<>();
    }

    /** The top CPU / memory / disk figures of a server monitor over a period: nothing known. */
    public static Map<String, Object> getTopBand(long serverId, long fromTime, long toTime) {
        return new HashMap<>();
    }

    /** Registers an IIS application pool with the IIS monitor of a server: the integration is not available. */
    public static org.json.JSONObject mapIISApplication(String iisMonitorKey, String serverMonitorKey, Map<String, Object> input) {
        org.json.JSONObject response = new org.json.JSONObject();
        response.put("status", false);
        response.put("message", "IIS monitoring integration is not available");
        return response;
    }

    /** The IIS applications an IIS monitor has APM enabled for: none (null). */
    public static org.json.JSONObject getIISInsightEnabledApplications(String serverMonitorKey, boolean all) {
        return null;
    }
}
