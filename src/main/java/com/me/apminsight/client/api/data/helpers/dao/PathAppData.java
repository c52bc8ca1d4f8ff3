/*
 * Holds the metrics and flags for one flow-map application node, adding request, error and
 * response-time figures, the calling paths through the node, and root, parent and async markers to
 * the base AppData. setMetricData turns raw totals into stored averages, and Jackson writes the
 * properties in snake_case.
 */
package com.me.apminsight.client.api.data.helpers.dao;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.AppData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PathAppData extends AppData implements Serializable{

    private Long requestCount;
    private Long errorCount;
    private Long successCount;
    private Double responseTime;
    private Double errorResponseTime;
    private Double totalResponseTime;
    private Double totalErrorResponseTime;
    private Double totalSuccessResponseTime;
    /**
     * With NON_NULL this field is omitted from the JSON whenever no contribution was set, as for
     * root, parent and async nodes in the flow map.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Double responseTimeContribution;
    /**
     * Starts false; only the ten-argument constructor and setAsync change it.
     */
    private Boolean isAsync=false;
    private String type;
    private Boolean root;
    private String agentType;
    private Boolean isParent;
    /**
     * Starts empty and only grows through setPath; no method here ever clears it.
     */
    private List<Map<String, Object>> paths = new ArrayList<>();

    public PathAppData(Integer status, Integer instanceCount, Integer hostCount, Long appId, Integer calls, String type, Boolean root, String agentType, Boolean isParent) {
        super(status, instanceCount, hostCount, appId, calls);
        this.type = type;
        this.root = root;
        this.agentType = agentType;
        this.isParent=isParent;
    }

    /**
     * Keeps the totals and stores averages. With 10 requests, 2 errors, a total time of 500 and an
     * error time of 100, responseTime is 50 and errorResponseTime is 50. With no errors the error
     * average is 0.0, while a zero request count gives a floating-point NaN or infinity instead of
     * an exception.
     */
    public void setMetricData(Long requestCount, Long errorCount, Double responseTime, Double errResponseTime, Double successResponseTime, Long successCount) {
        this.requestCount = requestCount;
        this.errorCount = errorCount;
        this.responseTime = responseTime / requestCount;
        this.errorResponseTime = errorCount > 0 ? errResponseTime / errorCount : 0.0;
        this.totalResponseTime = responseTime;
        this.totalErrorResponseTime = errResponseTime;
        this.totalSuccessResponseTime = successResponseTime;
        this.successCount = successCount;
    }

    /**
     * Delegates to the nine-argument constructor and then sets the async flag.
     */
    public PathAppData(Integer status, Integer instanceCount, Integer hostCount, Long appId, Integer calls, String type, Boolean root, String agentType, Boolean isParent, Boolean isAsync) {
        this(status, instanceCount, hostCount, appId, calls, type, root, agentType, isParent);
        this.isAsync=isAsync;
    }

    public Long getRequestCount() {
        return requestCount;
    }

    public Long getErrorCount() {
        return errorCount;
    }

    public Double getResponseTime() {
        return responseTime;
    }

    public void setResponseTimeContribution(Double responseTimeContribution) {
        this.responseTimeContribution = responseTimeContribution;
    }

    public Double getResponseTimeContribution() {
        return responseTimeContribution;
    }

    public String getType() {
        return type;
    }

    public Boolean getRoot() {
        return root;
    }

    public Boolean getAsync() {
        return isAsync;
    }

    public String getAgentType() {
        return agentType;
    }

    public List<Map<String, Object>> getPaths() {
        return paths;
    }

    /**
     * Adds the given maps to the existing list instead of replacing it, so repeated calls build up
     * their paths.
     */
    public void setPath(List<Map<String, Object>> path) {
        for(Map<String, Object> pathMap : path) {
            paths.add(pathMap);
        }
    }

    public Boolean getParent() {
        return isParent;
    }

    public void setParent(Boolean parent) {
        isParent = parent;
    }

    public Double getErrorResponseTime() {
        return errorResponseTime;
    }

    public Double getTotalResponseTime() {
        return totalResponseTime;
    }

    public void setTotalResponseTime(Double totalResponseTime) {
        this.totalResponseTime = totalResponseTime;
    }

    public Double getTotalErrorResponseTime() {
        return totalErrorResponseTime;
    }

    public void setTotalErrorResponseTime(Double totalErrorResponseTime) {
        this.totalErrorResponseTime = totalErrorResponseTime;
    }

    public Double getTotalSuccessResponseTime() {
        return totalSuccessResponseTime;
    }

    public void setTotalSuccessResponseTime(Double totalSuccessResponseTime) {
        this.totalSuccessResponseTime = totalSuccessResponseTime;
    }

    public Long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(Long successCount) {
        this.successCount = successCount;
    }

    public void setAsync(Boolean async) {
        isAsync = async;
    }

    /**
     * True when setMetricData was never called, which leaves requestCount null, or when it was
     * called with a request count of zero.
     */
    public boolean hasNoMetrics(){
        return requestCount==null || requestCount==0;
    }
}
