/*
 * Builds SQL over the raw component-detail tables for a request's time window, runs it through
 * SQLQueryAPI on the raw-data adapter, and turns the returned component-id rows into per-name
 * totals or ranked summary rows using component metadata. Each query builder takes its tables
 * either from a cloned partition context or, when partitionInfos is given, from the table names
 * listed there for the request's application id. getDistinctComponents merges rows that share a
 * name (or host:port), derives average response time and a per-minute rate, sorts by a column
 * picked from the request URL, and returns at most ten rows unless the isBgn custom value is set.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class ComponentDataHelper extends BaseDataHelper {

    /**
     * Builds the split-up query against the partition context, runs it, and sums response time per
     * component name.
     */
    public static Map getComponentSplitupForTransaction(RequestInfo requestInfo) throws Exception {
        String sql = getComponentSplitupForTransactionQuery(requestInfo, null);
        List<Object[]> componentsRt = SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return appendComponentsConfigurationInfo(componentsRt, requestInfo.getPartitionContext().getApplicationId(), false);
    }

    public static String getComponentSplitupForTransactionQuery(RequestInfo requestInfo, Map<Long,List<String>> partitionInfos) throws Exception {
        // Group and background-group transactions read the group table; every other resource type
        // reads the plain component table.
        boolean isGroupData = requestInfo.getResourceType().equals(ResourceType.GROUP_TRANSACTION) || requestInfo.getResourceType().equals(ResourceType.BGT_GROUP_TRANSACTION);
        DataTableType dataTableType = isGroupData ? APMDataTableType.COMPONENTDETAILS_GROUP_DATA : APMDataTableType.COMPONENTDETAILS_DATA;
        // The context is cloned so that the data table type set on the next line is applied to the
        // copy that builds the query.
        PartitionContext cxt = (PartitionContext) requestInfo.getPartitionContext().clone();
        cxt.setDataTableType(dataTableType);
        String lookUpInfo = dataTableType.getLookupInfo(DataType.RAW, requestInfo.getPartitionContext().getApplicationId());
        Long timeWindow[] = requestInfo.getTimePair();

        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo, timeWindow);

        // The transaction id is the resource id for group, transaction and background-transaction
        // resources. Any other resource type, such as an application-level request, gives 0.
        long transactionId = !isGroupData && !(requestInfo.getResourceType().equals(ResourceType.TRANSACTION) || requestInfo.getResourceType().equals(ResourceType.BG_TRANSACTION)) ? 0 : requestInfo.getResourceId();

        // This changes the caller's own requestInfo, not a clone, so its resource type is still
        // TRANSACTION after the method returns. The change happens before the request is passed to
        // getParentIdParam.
        if(transactionId == 0){
            requestInfo.setResourceType(ResourceType.TRANSACTION);
        }

        // The named query binds these by position: a null first slot, the parent id, the
        // transaction id, then the window start and end.
        Object[] queryParams = {null, getParentIdParam(requestInfo), transactionId, timeWindow[0], timeWindow[1]};
        Object[] unionQueryParams = new String[]{null};

        // When partitionInfos is given, it must hold an entry for this application id, because the
        // list is used directly to name the tables.
        if(partitionInfos != null){
            List <String> tableNames = partitionInfos.get(requestInfo.getApplicationId());
            return  qC.constructQuery("get.componentdetails.splitup.bytxn", tableNames.toArray(new String[tableNames.size()]), queryParams, 0, unionQueryParams);
        }else{
            return qC.constructQuery("get.componentdetails.splitup.bytxn", cxt, queryParams, 0, unionQueryParams);
        }
    }

    /**
     * Each row holds the component id at index 0, response time at index 1 and a count at index 2.
     * With isCount, the count of the last row seen for a name is kept. Otherwise response times of
     * ids that share a name are summed; for example, two ids both named JDBC with 120 and 80 give
     * JDBC→200. Rows whose id has no metadata are dropped.
     */
    public static Map appendComponentsConfigurationInfo(List<Object[]> rows, Long applicationId, boolean isCount) {
        ResourceType rType = ResourceType.COMPONENT;
        Map resultMap = new HashMap();
        Map allCompInfo = rType.getMetaInfoMap(applicationId);
        for (Object[] eachRow : rows) {
            long compId = StringUtils.getAsLong(eachRow[0]);
            ComponentInfo compInfo = (ComponentInfo) rType.getMetaInfo(allCompInfo, compId, applicationId);
            if (compInfo != null) {
                if (isCount) {
                    resultMap.put(compInfo.getComponentName(), StringUtils.getAsLong(eachRow[2]));
                } else {
                    String compName = compInfo.getComponentName();
                    Long respTime = StringUtils.getAsLong(eachRow[1]) + (resultMap.containsKey(compName) ? StringUtils.getAsLong(resultMap.get(compName)) : 0L);
                    resultMap.put(compName, respTime);
                }
            }
        }
        return resultMap;
    }
	
	
	/**
	 * Passes a null compType and allComp set to true, so every component that has metadata is kept
	 * and keyed by its name.
	 */
	public static List getDistinctComponents(RequestInfo requestInfo, Map partitionInfos) throws Exception {
	    return getDistinctComponentsWebTxns(requestInfo, null, true, partitionInfos);
    }

    public static String getDistinctComponentsQuery(RequestInfo requestInfo, String compType, Boolean allComp, Map<Long,List<String>> partitionInfos) throws Exception {
        RequestInfo clonedRequestInfo = (RequestInfo) requestInfo.clone();
        PartitionContext cxt = clonedRequestInfo.getPartitionContext();
        DataTableType dtType = APMDataTableType.COMPONENTDETAILS_DATA;
        cxt.setDataTableType(dtType);
        String lookUpInfo = dtType.getLookupInfo(DataType.RAW, cxt.getApplicationId());
        Long[] timeWindow = clonedRequestInfo.getTimePair();
        // The transaction id is the resource id for transaction types. Otherwise it is -1 when the
        // custom isBgn value is true, and 0 when that value is absent or false.
        long transactionId = (clonedRequestInfo.getResourceType().equals(ResourceType.TRANSACTION) || clonedRequestInfo.getResourceType().equals(ResourceType.BG_TRANSACTION)) ? clonedRequestInfo.getResourceId() : (clonedRequestInfo.getCustom("isBgn") != null && (Boolean) clonedRequestInfo.getCustom("isBgn")) ? -1 : 0;

        // Both sentinel values switch only the clone to TRANSACTION; the caller's request keeps
        // its resource type.
        if(transactionId == 0 ||transactionId == -1){
            clonedRequestInfo.setResourceType(ResourceType.TRANSACTION);
        }
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo, timeWindow);

        Object[] queryParams = {null, getParentIdParam(clonedRequestInfo), transactionId, timeWindow[0], timeWindow[1]};

        String sql;
        if(partitionInfos != null){
            // The table names are looked up by the original request's application id.
            List <String> tableNames = partitionInfos.get(requestInfo.getApplicationId());
            sql = qC.constructQuery("get.distinct.componentids.webtxn", tableNames.toArray(new String[tableNames.size()]),queryParams, 0, null);
        }else{
            sql = qC.constructQuery("get.distinct.componentids.webtxn", cxt, queryParams, 0, null);

        }
        return sql;
    }

	
	
	public static List getDistinctComponentsWebTxns(RequestInfo requestInfo, String compType, Boolean allComp, Map<Long,List<String>> partitionInfos) throws Exception {

        String sql = getDistinctComponentsQuery(requestInfo, compType, allComp, partitionInfos);

        List<Object[]> componentDetails = SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return getDistinctComponents(requestInfo, componentDetails, compType, allComp);
    }
	
	
	/**
	 * Ignores partition tables and always queries through the cloned context. The computed
	 * transaction id only decides whether the clone's resource type is changed; it is never bound
	 * as a query parameter.
	 */
	public static List getDistinctComponentsTxns(RequestInfo requestInfo, String compType, Boolean allComp) throws Exception {
        RequestInfo clonedRequestInfo = (RequestInfo) requestInfo.clone();
        PartitionContext cxt = clonedRequestInfo.getPartitionContext();
        DataTableType dtType = APMDataTableType.COMPONENTDETAILS_DATA;
        cxt.setDataTableType(dtType);
        String lookUpInfo = dtType.getLookupInfo(DataType.RAW, cxt.getApplicationId());
        Long[] timeWindow = clonedRequestInfo.getTimePair();
        long transactionId = (clonedRequestInfo.getResourceType().equals(ResourceType.TRANSACTION) || clonedRequestInfo.getResourceType().equals(ResourceType.BG_TRANSACTION)) ? clonedRequestInfo.getResourceId() : 0;

        if(transactionId == 0){
            clonedRequestInfo.setResourceType(ResourceType.TRANSACTION);
        }
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo, timeWindow);

        Object[] queryParams = {null, getParentIdParam(clonedRequestInfo), timeWindow[0], timeWindow[1]};
        String query = "get.distinct.componentids.txn";
        // For a positive resource id that differs from the scope id, the .level query is used and
        // the resource id is bound third. Otherwise no id parameter is bound.
        if(requestInfo.getResourceId() > 0 && requestInfo.getResourceId()!=requestInfo.getScopeId()) {
            query = "get.distinct.componentids.txn.level";
            queryParams = new Object[] {null,getParentIdParam(clonedRequestInfo), requestInfo.getResourceId(), timeWindow[0], timeWindow[1]};
        }
        String sql = qC.constructQuery(query, cxt, queryParams, 0, null);

        List<Object[]> componentDetails = SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return getDistinctComponents(requestInfo, componentDetails, compType, allComp);
    }

    /**
     * Input columns: 0 component id, 2 total response time, 3 count, 4 a further total. Output
     * columns: 0 key, 1 average response time to two places, 2 total time, 3 count, 4 count per
     * minute, 5 the first id seen for the key, 6 the summed input column 4.
     */
    public static List<Object[]> getDistinctComponents(RequestInfo requestInfo, List<Object[]> componentDetails, String compType, Boolean allComp) {

        Map<String, Integer> componentTypes = new HashMap();
        List<Object[]> result = new ArrayList<>();
        Long applicationId = requestInfo.getApplicationId();
        String requestUrl = requestInfo.getRequestUrl();
        // The URL substrings are checked in order and the first match wins. Both the fc and fr
        // forms sort on column 6, and any other URL sorts on column 1, the average.
        int sortId = requestUrl.contains("tpbyextcomp") ? 4 : requestUrl.contains("rcbyextcomp") ? 3 : requestUrl.contains("trtbyextcomp") ? 2: requestUrl.contains("fcbyextcomp")? 6: requestUrl.contains("frbyextcomp") ? 6 : 1;
        Map<String, String> compInfoMap = APMInsightDBUtil.getAllComponentsInfoByApp(applicationId, "APPLICATION_COMP_LIST_ID_VS_OBJECT");
        for (int index = 0; index < componentDetails.size(); index++) {
            Object[] component = componentDetails.get(index);
            Long compId = StringUtils.getAsLong(component[0]);
            // The metadata map holds each component as JSON text keyed by the id written as a
            // string.
            ComponentInfo compInfo = (ComponentInfo) JSONConverter.getDataAsObject(compInfoMap.get(String.valueOf(compId)), ComponentInfo.class);

            if (compInfo != null) {
                String compName = compInfo.getComponentName();
                // With a compType, only components of that name are kept, and each is keyed by its
                // decrypted host and port, so separate endpoints of one component type stay apart.
                if(compType == null || compName.equals(compType)) {
                    String componentName = (compType == null) ? compName : InsightUtilApi.getDecryptedValue(applicationId, compInfo.getHost())+":"+compInfo.getPort();
                    // A key equal to ":-1" is skipped. Unless allComp is true, only external
                    // components are kept.
                    if(!componentName.equals(":-1") && (allComp || compInfo.isExtComponent())) {
                        // componentTypes maps each key to the index of its row in result.
                        if (componentTypes.containsKey(componentName)) {
                            int componentIndex = componentTypes.get(componentName);
                            Object[] compDetails = result.get(componentIndex);
                            // The row is removed and reinserted at the same index, so rows keep
                            // the order in which their keys were first seen.
                            result.remove(componentIndex);
                            compDetails[2] = StringUtils.getAsLong(component[2]) + StringUtils.getAsLong(compDetails[2]);
                            compDetails[3] = StringUtils.getAsLong(component[3]) + StringUtils.getAsLong(compDetails[3]);
                            compDetails[6] = StringUtils.getAsLong(component[4]) + StringUtils.getAsLong(compDetails[6]);
                            // Count per minute adds up per row; for example, 300 calls over a
                            // 60-minute interval add 5.0.
                            compDetails[4] = StringUtils.getAsDouble(component[3]) / requestInfo.getTimeWindow().getTimeIntervalInMinutes() + StringUtils.getAsDouble(compDetails[4]);
                            // The average is recomputed from the running totals rather than
                            // averaged from earlier averages. For example, 900 ms over 3 calls
                            // gives 300.0. It is null when the count is 0.
                            compDetails[1] = StringUtils.getAsLong(compDetails[3]) > 0 ? roundOff(((StringUtils.getAsDouble(compDetails[2])) / (StringUtils.getAsDouble(compDetails[3]))), 2) : null;
                            result.add(componentIndex, compDetails);

                        } else {
                            Object[] compDetails = new Object[7];
                            compDetails[0] = componentName;
                            compDetails[5] = component[0];
                            compDetails[2] = component[2];
                            compDetails[3] = component[3];
                            compDetails[6] = component[4];
                            compDetails[4] = StringUtils.getAsDouble(component[3]) / requestInfo.getTimeWindow().getTimeIntervalInMinutes();
                            compDetails[1] = StringUtils.getAsLong(component[3]) > 0 ? roundOff(((StringUtils.getAsDouble(component[2])) / (StringUtils.getAsDouble(component[3]))), 2) : null;
                            result.add(result.size(), compDetails);
                            // The map size read before the put equals the index of the row just
                            // appended.
                            componentTypes.put(componentName, componentTypes.size());
                        }
                    }
                }
            } else {
                APMInsightLogger.getLogger().log(Level.WARNING, "DEBUG : Component Info is null for id - {0}; application id - {1}", new Object[]{component[0], applicationId});
            }
        }

        // Sorting runs only after all merging, so merged totals decide the order.
        ApplogsQueryAPI.sortResultJson(result, sortId);
        // Background requests get the full sorted list; all other requests get the first ten rows.
        if (requestInfo.getCustom("isBgn")!=null) {
            return result;
        }
        return (result.size() > 10 ? result.subList(0, 10) : result);
    }

    /**
     * Rounding goes through the value's decimal string, so HALF_UP acts on the digits as printed.
     * For example, 2.675 becomes 2.68 instead of the 2.67 that the exact binary value would give.
     */
    public static double roundOff(Double value, int decimalPlaces) {
        BigDecimal bd = new BigDecimal(value.toString());
        bd = bd.setScale(decimalPlaces, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
}
