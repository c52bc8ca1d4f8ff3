package com.calvodex.apminsight.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.PartitionContext;

/**
 * What one view request asks for, read off its URI (see APMInsightBaseAPI.constructRequestInfo):
 * the scope (the application or instance the view is about) and its id, the resource shown (type,
 * id, parent), the application, the time window and its time pair, list size, view type, attribute,
 * custom values and the partition context metric queries read with.
 */
public class RequestInfo implements Cloneable {

    /** The sub-resource parameter that stands for "every id" in the named queries. */
    public static final String ALL_IDS_VARIABLE = "#VALUE_AS_VARIABLENAME#";

    /** Applications with more instances than this (setting "heavy.application.instances") are heavy. */
    private static final int DEFAULT_HEAVY_INSTANCE_COUNT = 500;

    private static final int DEFAULT_LIST_SIZE = 10;

    private String requestUrl;
    private ResourceType scope;
    private long scopeId;
    private long applicationId;
    private ResourceType resourceType;
    private long resourceId;
    private long parentId;
    private List<Long> subResources;
    private TimeWindow timeWindow = TimeWindow.HOUR;
    private Long[] timePair;
    private int listSize = DEFAULT_LIST_SIZE;
    private String viewType = "graph";
    private String attribute;
    private boolean group;
    private Map<String, Object> custom = new HashMap<>();
    private PartitionContext partitionContext;

    public RequestInfo() {
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public ResourceType getScope() {
        return scope;
    }

    public void setScope(ResourceType scope) {
        this.scope = scope;
    }

    public long getScopeId() {
        return scopeId;
    }

    public void setScopeId(long scopeId) {
        this.scopeId = scopeId;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public long getResourceId() {
        return resourceId;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /** The sub resources (e.g. the instances of an application) the request is narrowed to; null when none. */
    public List<Long> getSubResources() {
        return subResources;
    }

    public void setSubResources(List<Long> subResources) {
        this.subResources = subResources;
    }

    /** The sub resources when given, else every instance of the request's application. */
    public List<Long> checkAndGetSubResourceIds() {
        // An empty list counts the same as null.
        if (subResources != null && !subResources.isEmpty()) {
            return subResources;
        }
        List<Long> ids = null;
        if (applicationId > 0) {
            try {
                ids = APMInsightDBUtil.getApplicationInfo(applicationId).getInstanceIdsAsList();
            } catch (Exception e) {
                ids = null;
            }
        }
        // Never null.
        return ids != null ? ids : new ArrayList<>();
    }

    /** The ids of {@link #checkAndGetSubResourceIds()} as CSV ("-1" when there are none, which matches no row). */
    public String checkAndGetSubResourceParam() {
        return checkAndGetSubResourceParam(false);
    }

    /**
     * The sub resources as CSV, else the application's instance ids ("-1" when it has none). The
     * metric tables hold every application's rows, so the "every id" marker
     * {@value #ALL_IDS_VARIABLE} is given only with allAsVariable to a request that names no
     * application (an installation-wide view).
     */
    public String checkAndGetSubResourceParam(boolean allAsVariable) {
        // The marker needs all three conditions. A request that names an application, or narrows
        // the ids, always gets real ids.
        if ((subResources == null || subResources.isEmpty()) && allAsVariable && applicationId <= 0) {
            return ALL_IDS_VARIABLE;
        }
        List<Long> ids = checkAndGetSubResourceIds();
        // "-1" rather than an empty text, so the id parameter still holds a value.
        return ids.isEmpty() ? "-1" : StringUtils.getAsCSV(ids, false);
    }

    /** Whether the request's application has more instances than "heavy.application.instances" (500). */
    public boolean isHeavyApplication() {
        int limit = DEFAULT_HEAVY_INSTANCE_COUNT;
        try {
            String setting = SQLQueryAPI.getProperty("heavy.application.instances");
            if (setting != null && !setting.trim().isEmpty()) {
                // A setting that is not a number falls into the catch below and keeps 500.
                limit = Integer.parseInt(setting.trim());
            }
        } catch (Exception e) {
            limit = DEFAULT_HEAVY_INSTANCE_COUNT;
        }
        // Strictly greater: 500 instances is not heavy, 501 is. Without sub resources, every call
        // looks the instances up again.
        return checkAndGetSubResourceIds().size() > limit;
    }

    public TimeWindow getTimeWindow() {
        return timeWindow;
    }

    public void setTimeWindow(TimeWindow timeWindow) {
        this.timeWindow = timeWindow;
    }

    /** {start, end} in epoch ms. The array itself is returned: a caller that changes it should set it again. */
    public Long[] getTimePair() {
        return timePair;
    }

    public void setTimePair(Long[] timePair) {
        this.timePair = timePair;
    }

    public long getStartTime() {
        // A missing pair or a missing start reads as 0.
        return timePair == null || timePair[0] == null ? 0L : timePair[0];
    }

    public long getEndTime() {
        return timePair == null || timePair[1] == null ? 0L : timePair[1];
    }

    /** The time pair moved back by the given milliseconds (e.g. a day or a week for comparisons). */
    public Long[] getDaysDiffTimePair(long diffMillis) {
        if (timePair == null) {
            return null;
        }
        // Example: {1000000000, 1003600000} moved back a day (86400000) gives {913600000,
        // 917200000}. A null end becomes 0 - diffMillis, which is negative.
        return new Long[]{getStartTime() - diffMillis, getEndTime() - diffMillis};
    }

    /** The start (ms) of the selected day when the window is SELECTED_DAY, else null. */
    public Long getTimeWindowSelectedDay() {
        return timeWindow == TimeWindow.SELECTED_DAY && timePair != null ? timePair[0] : null;
    }

    /** The graph bucket in minutes, from the length of the time pair (see TimeWindow.getRenderInterval). */
    public Long getRenderInterval() {
        long span = timePair != null ? getEndTime() - getStartTime() : timeWindow.getValue();
        return TimeWindow.getRenderInterval(span);
    }

    public int getListSize() {
        return listSize;
    }

    public void setListSize(int listSize) {
        this.listSize = listSize;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public Object getCustom(String key) {
        return custom.get(key);
    }

    public void addCustom(String key, Object value) {
        custom.put(key, value);
    }

    public PartitionContext getPartitionContext() {
        return partitionContext;
    }

    public void setPartitionContext(PartitionContext partitionContext) {
        this.partitionContext = partitionContext;
    }

    /** A copy that can be changed without touching this request (customs, times, ids and context copied). */
    @Override
    public Object clone() {
        try {
            // super.clone() shares the fields. The mutable ones are copied below so that changing
            // the copy does not change this request.
            RequestInfo copy = (RequestInfo) super.clone();
            copy.custom = new HashMap<>(custom);
            copy.timePair = timePair == null ? null : timePair.clone();
            copy.subResources = subResources == null ? null : new ArrayList<>(subResources);
            copy.partitionContext = partitionContext == null ? null : (PartitionContext) partitionContext.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Not expected, since this class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "RequestInfo[url=" + requestUrl + ", scope=" + scope + ":" + scopeId + ", applicationId=" + applicationId
                + ", resource=" + resourceType + ":" + resourceId + ", parentId=" + parentId + ", subResources=" + subResources
                + ", timeWindow=" + timeWindow + ", timePair=" + Arrays.toString(timePair) + ", listSize=" + listSize
                + ", viewType=" + viewType + ", attribute=" + attribute + ", group=" + group + ", custom=" + custom + "]";
    }
}
