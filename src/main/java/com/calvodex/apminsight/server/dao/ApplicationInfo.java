/*
 * Holds one application and the instances added to it through addInstance, which also writes this
 * application's name into each instance. The id accessors are built from that list in the order
 * the instances were added. getDataAsJSON always writes the instance and host counts, but lists
 * the instances, each in its short form, only when detailed output is asked for.
 */
package com.calvodex.apminsight.server.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * An application (a row of APM_APPLICATION) with its instances, as
 * {@link com.calvodex.apminsight.server.db.APMInsightDBUtil} reads them.
 */
public class ApplicationInfo implements JSONConverter {

    private final long applicationId;
    private final String applicationName;
    private final InstanceType agentType;
    private final boolean cloudApp;
    private final long createdTime;
    /**
     * Kept in the order instances are added; getInstances and the id accessors hand out new arrays
     * or lists, so callers cannot change this list through them.
     */
    private final List<InstanceInfo> instances = new ArrayList<>();
    /**
     * Stays null until setRumInfo is called with a value; while it is null, getDataAsJSON leaves
     * out the rum_info key.
     */
    private JSONObject rumInfo;

    public ApplicationInfo(long applicationId, String applicationName, InstanceType agentType, boolean cloudApp, long createdTime) {
        this.applicationId = applicationId;
        this.applicationName = applicationName;
        this.agentType = agentType;
        this.cloudApp = cloudApp;
        this.createdTime = createdTime;
    }

    /** Adds an instance; its application name is taken from this application. */
    public void addInstance(InstanceInfo instance) {
        // Replaces whatever name the instance was built with, so the instance's own JSON always
        // shows this application's name.
        instance.setApplicationName(applicationName);
        instances.add(instance);
    }

    public long getApplicationId() {
        return applicationId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    /** The agent type of the application (that of the agents that created it). */
    public InstanceType getAgentType() {
        return agentType;
    }

    public boolean isCloudApp() {
        return cloudApp;
    }

    public boolean isJavaApp() {
        return agentType != null && agentType.isJava();
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public InstanceInfo[] getInstances() {
        return instances.toArray(new InstanceInfo[0]);
    }

    /**
     * Ids come in the order the instances were added; an instance added twice appears twice.
     */
    public Long[] getInstanceIds() {
        Long[] ids = new Long[instances.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = instances.get(i).getInstanceId();
        }
        return ids;
    }

    public List<Long> getInstanceIdsAsList() {
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list, so callers can
        // add to or remove from the result.
        return new ArrayList<>(Arrays.asList(getInstanceIds()));
    }

    /** The instance with this id, null when it is not an instance of this application. */
    public InstanceInfo getInstanceInfoById(long instanceId) {
        // A linear scan in add order; the first instance with a matching id is returned.
        for (InstanceInfo instance : instances) {
            if (instance.getInstanceId() == instanceId) {
                return instance;
            }
        }
        return null;
    }

    public InstanceInfo getInstanceInfoById(Long instanceId) {
        // A null id gives null instead of failing when it is unboxed.
        return instanceId == null ? null : getInstanceInfoById(instanceId.longValue());
    }

    public int getInstanceCount() {
        return instances.size();
    }

    /** Number of distinct hosts the instances run on. */
    public int getHostCount() {
        Set<String> hosts = new HashSet<>();
        for (InstanceInfo instance : instances) {
            // Hosts are compared in lower case, and every instance without a host counts as the
            // same empty host, so hosts "Web1", "web1" and null count as 2.
            hosts.add(instance.getHost() != null ? instance.getHost().toLowerCase() : "");
        }
        return hosts.size();
    }

    /** The RUM application mapped to this application (null when none). */
    public void setRumInfo(JSONObject rumInfo) {
        this.rumInfo = rumInfo;
    }

    @Override
    public JSONObject getDataAsJSON(boolean detailed) {
        JSONObject json = new JSONObject();
        json.put("application_id", applicationId);
        json.put("application_name", applicationName);
        // The enum constant name, such as DOTNET_CORE; its display name is written only in the
        // detailed form.
        json.put("agent_type", agentType != null ? agentType.name() : null);
        json.put("instance_count", getInstanceCount());
        json.put("host_count", getHostCount());
        json.put("is_cloud_app", cloudApp);
        if (rumInfo != null) {
            json.put("rum_info", rumInfo);
        }
        if (detailed) {
            json.put("agent_type_display_name", agentType != null ? agentType.getDisplayName() : null);
            json.put("created_time", createdTime);
            JSONArray instanceArray = new JSONArray();
            for (InstanceInfo instance : instances) {
                // Each instance is written in its short form (no IP address, server id or flags)
                // to keep the application entry small.
                instanceArray.add(instance.getDataAsJSON(false));
            }
            json.put("instances", instanceArray);
        }
        return json;
    }

    @Override
    public String toString() {
        return "ApplicationInfo[" + applicationId + ", " + applicationName + ", instances " + getInstanceIdsAsList() + "]";
    }
}
