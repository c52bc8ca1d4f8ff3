/*
 * Builds group-level dashboard data from several applications: per-app metric rows, merged top
 * transactions, top exceptions or HTTP errors, and one rolled-up availability state.
 * getGroupsTopTransactions and getQueryList reuse the caller's RequestInfo and overwrite its
 * partition context, application id, resource type and sub-resources for each app in turn. As a
 * result, the caller's object ends up holding the last app's settings. Exception and error rows
 * come either from the app-logs helper or from one SQL query per partitioned app, which
 * getQueryList builds and getUnionQuery joins before the query runs against the raw-data database.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.client.struts.bean.AvailabilityHealthInfo;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.DefaultRSHandlers;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.attributes.AvailabilityState;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.db.PartitionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.json.simple.JSONObject;

/**
 * Every method is static and the class declares no fields, so all state lives in the arguments,
 * chiefly the shared RequestInfo.
 */
public class GroupsDataHelper extends BaseDataHelper {
    /**
     * @param groupData data of the apps in the group
     * @return name, id, APDEX, response time, error percent and throughput of every app
     */
    public static List<Object> getGroupApplications(List<Properties> groupData)
    {
        List<Object> appsInGroup = new ArrayList<>();

        for (Properties appData : groupData)
        {
            JSONObject data = new JSONObject();
            data.put("app_name", appData.get("name"));
            data.put("app_id", appData.get("id"));
            // A missing metric becomes "-" so every app row carries all four metric keys; name and
            // id are copied as they are, null included.
            data.put("apdex", appData.get("APDEX")!= null? appData.get("APDEX") :  "-");
            data.put("responsetime", appData.get("RESPONSETIME")!= null ? appData.get("RESPONSETIME") : "-");
            data.put("errorpercent", appData.get("ERRORPERCENT")!=null? appData.get("ERRORPERCENT"): "-");
            data.put("throughput", appData.get("THROUGHPUT")!= null ? appData.get("THROUGHPUT") : "-");
            appsInGroup.add(data);
        }

        return appsInGroup;
    }

    /**
     * @param applicationIds application IDs in a group
     * @param requestInfo req info object
     * @return top 5 transactions of a group based on response time
     */
    public static List<Object> getGroupsTopTransactions(List<Long> applicationIds, RequestInfo requestInfo) {
        // Rows from every app are collected before sorting, because the group's top five can come
        // from any mix of apps.
        List<Object> topGroupTransactions = new ArrayList<>();
        int limitSize = 3;
        try {
            // Loaded once and used both for each app's instance ids and to label the final rows;
            // an app id absent from this map throws and ends in the catch.
            Map<Long, ApplicationInfo> allAppInfo = APMInsightDBUtil.getAllApplicationInfo();
            for(Long appId:applicationIds){
                PartitionContext context = new PartitionContext(appId);
                requestInfo.setPartitionContext(context);
                requestInfo.setApplicationId(appId);
                requestInfo.setResourceType(ResourceType.TRANSACTION);
                // The table type is derived from the TRANSACTION resource type set just above, so
                // these set calls must keep this order.
                requestInfo.getPartitionContext().setDataTableType(getDataTableType(requestInfo.getResourceType(), "apdex"));
                requestInfo.setResourceId(appId);
                requestInfo.setViewType("list");
                requestInfo.setListSize(5);
                requestInfo.setAttribute("avgrt");
                requestInfo.setGroup(true);
                requestInfo.setSubResources(allAppInfo.get(appId).getInstanceIdsAsList());
                List<Object> appTopTransactions = TxnDataHelper.getSortedTransactionsList(requestInfo,limitSize);
                topGroupTransactions.addAll(appTopTransactions);
            }
            Comparator<Object> compareByValue = new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    // Reading o2 first and o1 second sorts descending by "value", with a missing
                    // value counted as 0; for example 120, 450 and 80 come out as 450, 120, 80.
                    Double value1 = ((JSONObject) o2).get("value")!=null ? StringUtils.getAsDouble(((JSONObject) o2).get("value")) : 0;
                    Double value2 =  ((JSONObject) o1).get("value")!=null ? StringUtils.getAsDouble(((JSONObject) o1).get("value")) : 0;
                    return value1.compareTo(StringUtils.getAsDouble(value2));
                }
            };
            Collections.sort(topGroupTransactions, compareByValue);
            if (topGroupTransactions.size()>5){
                // subList gives a view of the sorted list, and the loop below edits the
                // JSONObjects inside it in place.
                topGroupTransactions = topGroupTransactions.subList(0,5);
            }
            Iterator<Object> iter = topGroupTransactions.iterator();
            while(iter.hasNext()){
                Object eachData = iter.next();
                // Each row's nested "info" object must hold a Long application_id found in
                // allAppInfo, otherwise the cast or lookup throws and the catch runs.
                String appName = allAppInfo.get((Long)((JSONObject)((JSONObject)eachData).get("info")).get("application_id")).getApplicationName();
                ((JSONObject)eachData).put("application_name",appName);
            }

        }
        catch (Exception e){
            // On failure the rows gathered so far are returned, possibly unsorted or unnamed,
            // rather than an empty list.
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "unable to get group top transactions.", e);
        }
        return topGroupTransactions;
    }
    /**
     * @param applicationIds application IDs in a group
     * @param requestInfo req info object
     * @return top 5 exceptions of a group based on exception count, or the error data
     */
    public static List<Object> getExceptionOrErrorData(List<Long> applicationIds, RequestInfo requestInfo, boolean isException){
        // Defaults isGraph to false, giving the sorted top-five list for exceptions or the wrapped
        // raw rows for errors.
        return getExceptionOrErrorData(applicationIds, requestInfo, isException, false);
    }
    public static List<Object> getExceptionOrErrorData(List<Long> applicationIds, RequestInfo requestInfo, boolean isException, boolean isGraph){
        try {
            String queryKey;
            int isHttpError;
            if(isException) {
                requestInfo.setResourceType(ResourceType.EXCEPTION);
                queryKey = "get.group.topexceptions.list";
                // isHttpError is 0 for exceptions and 1 for HTTP errors; only the app-logs branch
                // receives it, while the SQL branch differs by query key.
                isHttpError = 0;
            } else{
                requestInfo.setResourceType(ResourceType.HTTP);
                queryKey = "get.group.toperrors.list";
                isHttpError = 1;
            }
            List<Object[]> topExceptions = new ArrayList<>();
            // The flag is unboxed, so a request without "applogs_data" throws, and through the
            // catch the method returns an empty list.
            if((Boolean) requestInfo.getCustom("applogs_data")){
                topExceptions = ExceptionDataHelper.getExceptionDataForGroups(requestInfo, applicationIds, isHttpError);
            } else {
                List<String> queryList = getQueryList(queryKey, requestInfo, applicationIds);
                String unionQuery = getUnionQuery(queryList, queryKey + ".union");
                // The row cap is the request's list size when positive, else 50, and it applies to
                // the unioned query as a whole.
                topExceptions = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(unionQuery, requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50, new DefaultRSHandlers.ListOfFillableArrayHandler(-1, false), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            }
            if(isException) {
                List<Object> excErrorData;
                if(isGraph){
                    // Graph data is returned as built, without the count sort or the cut to five.
                    excErrorData = ExceptionDataHelper.addGroupExceptionInfoGraph(topExceptions, requestInfo, applicationIds);
                    return excErrorData;
                }
                excErrorData = ExceptionDataHelper.addGroupExceptionInfo(topExceptions, requestInfo, applicationIds);
                // Sorted by count, highest first, then cut to the first five.
                excErrorData = sortExceptionBasedOnCount(excErrorData);
                if(excErrorData.size()>5){
                    excErrorData = excErrorData.subList(0,5);
                }
                return excErrorData;
            }else{
                // For errors the result always has exactly one element: the graph data, or the raw
                // rows list itself.
                List<Object> excErrorData = new ArrayList<>();
                if(isGraph){
                    excErrorData.add(ExceptionDataHelper.addGroupErrorInfo(topExceptions, requestInfo, applicationIds));
                } else{
                    excErrorData.add(topExceptions);
                }
                return excErrorData;
            }
        }catch (Exception e){
            // Any failure, a failing query included, yields an empty list.
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while getting top exception data ", e);
            return new ArrayList<>();
        }
    }
    /**
     * @param exceptionData exception data to sort
     * @return sorts the exception data based on count in descending order
     */
    public static List<Object> sortExceptionBasedOnCount(List<Object> exceptionData) {
        Comparator<Object> compareByValue = new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                // Comparing o2 to o1 orders entries by count, descending; every entry needs a
                // "count" that StringUtils.getAsDouble can read.
                return StringUtils.getAsDouble(((JSONObject) o2).get("count")).compareTo(StringUtils.getAsDouble(((JSONObject) o1).get("count")));
            }
        };
        // Sorts the given list in place and returns that same list.
        Collections.sort(exceptionData, compareByValue);
        return exceptionData;
    }
    /**
     * @param applicationIds application IDs of a group
     * @param groupThreshold groupThreshold for group availability
     * @return availability state of the group in numerical form
     */
    public static Integer getGroupStatus(List<Long> applicationIds, Integer groupThreshold) {
        // Apps in AVAILABLE or any other state add to none of these counts.
        int downCount = 0, troubleCount = 0, totalCount = applicationIds.size(), criticalCount = 0;

        for (Long appId : applicationIds) {
            AvailabilityHealthInfo availabilityHealthInfo = new AvailabilityHealthInfo(appId, ResourceType.APPLICATION);
            if (availabilityHealthInfo.getAvailability().equals(AvailabilityState.NOTAVAILABLE)) {
                downCount++;
            }
            else if(availabilityHealthInfo.getAvailability().equals(AvailabilityState.TROUBLE)){
                troubleCount++;
            }
            else if(availabilityHealthInfo.getAvailability().equals(AvailabilityState.CRITICAL)){
                criticalCount++;
            }
        }
        // A threshold out of range means all apps: with 4 apps, a threshold of 0 or 7 becomes 4.
        // With an empty list the threshold becomes 0, so the first check below returns
        // NOTAVAILABLE.
        if(groupThreshold>totalCount || groupThreshold<=0){
            groupThreshold = totalCount;
        }

        // Checks run from worst to best, and down apps count toward every level. For example, with
        // 4 apps, threshold 2, one down and one critical: 1 < 2, then 1 + 1 >= 2 gives CRITICAL.
        if(downCount>=groupThreshold){
            return AvailabilityState.NOTAVAILABLE.getNumericalForm();
        }
        else if(downCount + criticalCount >= groupThreshold) {
            return AvailabilityState.CRITICAL.getNumericalForm();
        }
        else if(downCount + troubleCount>=groupThreshold){
            return AvailabilityState.TROUBLE.getNumericalForm();
        }
        return AvailabilityState.AVAILABLE.getNumericalForm();
    }

    /**
     * @param applicationIds application IDs of a group
     * @return count of apps down, in trouble or critical
     */

    public static Integer getDownCount(List<Long> applicationIds) {
        int downCount = 0;
        for (Long appId : applicationIds) {
            AvailabilityState availability = new AvailabilityHealthInfo(appId, ResourceType.APPLICATION).getAvailability();
            // Unlike getGroupStatus, the three non-available states are counted together here.
            if(availability.equals(AvailabilityState.NOTAVAILABLE) || availability.equals(AvailabilityState.TROUBLE) || availability.equals(AvailabilityState.CRITICAL)){
                downCount++;
            }
        }
        return downCount;
    }

    /**
     * Builds one exception, error or component query per app that has partition tables in the
     * request's time pair. Apps without tables are left out, so the list can be shorter than
     * applicationIds, or empty.
     */
    public static List<String> getQueryList(String queryKey, RequestInfo requestInfo, List<Long> applicationIds) throws Exception{
        String query = null;
        List<String> queryList = new ArrayList<>();
        Map<Long, ApplicationInfo> allAppInfo = APMInsightDBUtil.getAllApplicationInfo();
        Long[] time = requestInfo.getTimePair();
        List<PartitionContext> partContexts = BaseDataHelper.getAllPartitionContexts(requestInfo, applicationIds, time);
        // Partition tables for all apps are resolved in one call for the time pair, then looked up
        // by app id inside the loop.
        Map<Long, List<String>> allPartitionInfo = DefaultPartitionHandler.getPartitionTablesForAllApps(applicationIds, partContexts, time[0], time[1]);
        for(Long appId:applicationIds) {
            PartitionContext context = new PartitionContext(appId);
            requestInfo.setPartitionContext(context);
            requestInfo.setApplicationId(appId);
            // Uses the resource type currently on the request; after a component query it is
            // COMPONENT, so later apps derive their table type from that.
            requestInfo.getPartitionContext().setDataTableType(BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "exc"));
            requestInfo.setSubResources(allAppInfo.get(appId).getInstanceIdsAsList());
            if(allPartitionInfo.get(appId) != null && !allPartitionInfo.get(appId).isEmpty()) {
                if(queryKey.contains("component")){
                    if(queryKey.equals("get.distinct.componentids.webtxn")) {
                        query = ComponentDataHelper.getDistinctComponentsQuery(requestInfo, null, true, allPartitionInfo);
                    } else if (queryKey.equals("get.componentdetails.byid")) {
                        query = ServiceMapHelper.getComponentsQueryString(requestInfo, allPartitionInfo);
                    } else {
                        query = ComponentDataHelper.getComponentSplitupForTransactionQuery(requestInfo, allPartitionInfo);
                    }
                    requestInfo.setResourceType(ResourceType.COMPONENT);
                } else if (queryKey.contains("topexceptions") || queryKey.contains("toperrors")){
                    // Exception and error queries are scoped to the whole application.
                    requestInfo.setScope(ResourceType.APPLICATION);
                    query = ExceptionDataHelper.getExceptionsListQuery(requestInfo, queryKey, null, "exceptionid", allPartitionInfo);
                }
                queryList.add(query);
            }
        }
        return queryList;
    }
    /**
     * Wraps each query in parentheses joined by UNION ALL, so [A, B] gives "(A)UNION ALL(B)". That
     * text becomes the only argument of the SQL template named by queryKey, and an empty list
     * substitutes an empty string.
     */
    public static String getUnionQuery(List<String> queryList, String queryKey) throws Exception {
        StringBuilder subQuery = new StringBuilder();
        for (int i = 0; i < queryList.size(); i++) {
            subQuery.append("(").append(queryList.get(i)).append(")");
            if (i < queryList.size() - 1) {
                subQuery.append("UNION ALL");
            }
        }
        return SQLQueryAPI.getSQLString(queryKey, new Object[]{subQuery.toString()});
    }
}
