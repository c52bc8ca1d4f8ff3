/*
 * Holds the summary figures for one application node of a flow map, with a call count that
 * incrementConnections raises by one per call.
 */
package com.me.apminsight.client.api.data.helpers.dao.flowmap;

public class AppData {

    private Integer status;
    private Integer instanceCount;
    private Integer hostCount;
    private Long appId;
    private Integer calls;

    public AppData(Integer status,Integer instanceCount, Integer hostCount, Long appId,Integer calls) {
        this.status = status;
        this.instanceCount = instanceCount;
        this.hostCount = hostCount;
        this.appId = appId;
        this.calls = calls;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getInstanceCount() {
        return instanceCount;
    }

    public Integer getHostCount() {
        return hostCount;
    }

    public Long getAppId() {
        return appId;
    }

    public Integer getCalls() {
        return calls;
    }

    /**
     * Unboxes calls, so this throws NullPointerException if the object was built with a null
     * count.
     */
    public void incrementConnections() {
        this.calls++;
    }
}
