/*
 * Gathers the JVM data shown for an application instance: the instance list, JVM info, startup
 * environment, memory pools, general metrics, garbage collection and thread statistics. Most
 * methods pick a CommonDataTableType and set it on the request's partition context. They then
 * build a query through constructQuery, which reads that context to find the partitioned tables
 * covering the request's time pair. This makes setting the table type a required step before each
 * query is built. Every fetch method catches its own failures, logs them and returns an empty
 * collection, so callers receive no exception.
 */
package com.calvodex.apminsight.client.struts.actionhelpers;

import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.common.util.Utils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.CommonDataTableType;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.sql.Clob;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JvmActionHelper extends APMinsightBaseActionHelper {
    
    /**
     * Reuses requestInfo and appInfo from request attributes when present, and builds them from
     * the request otherwise. The application info is stored back on the request so later steps can
     * read it. The list holds each instance's info in the order of the application's instance ids.
     */
    public static List<InstanceInfo> setAttributesForJvmInsSplitUp(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        RequestInfo requestInfo = (RequestInfo) request.getAttribute("requestInfo");
        ApplicationInfo appInfo = (ApplicationInfo) request.getAttribute("appInfo");
        if (requestInfo == null) {
            requestInfo = getRequestInfo(request, null);
        }
        if (appInfo == null) {
            try {
                appInfo = getApplicationInfo(requestInfo, request);
            } catch (Exception e) {
                APMInsightLogger.getClientLogger().log(Level.WARNING, "Exception occured while fetching application info from the request");
            }
        }
        List<InstanceInfo> instanceInfoList = new ArrayList<>();
        Long[] ids = appInfo.getInstanceIds();
        for(Long id : ids) {
            InstanceInfo insInfo = appInfo.getInstanceInfoById(id);
            instanceInfoList.add(insInfo);
        }
        request.setAttribute("appInfo", appInfo);
        return instanceInfoList;
    }
    
    /**
     * The resource's own id is used when its type equals the scope, and its parent id otherwise.
     * Instance scope maps that id to its application, and application scope uses it directly. Any
     * other scope leaves the application id at 0. The application info is then narrowed to the
     * current user by getUserSpecificAppInfo.
     */
    public static ApplicationInfo getApplicationInfo(RequestInfo rInfo, HttpServletRequest request) throws Exception {
        long id = rInfo.getResourceType().equals(rInfo.getScope()) ? rInfo.getResourceId() : rInfo.getParentId();
        ResourceType scope = rInfo.getScope();
        long applicationId = 0;
        if (scope.equals(ResourceType.INSTANCE)) {
            applicationId = APMInsightDBUtil.getAppIdForInsId(id);
        }
        else if (scope.equals(ResourceType.APPLICATION)) {
            applicationId = id;
        }
        return APMInsightClientUtilAPI.getUserSpecificAppInfo(rInfo, APMInsightDBUtil.getApplicationInfo(applicationId));
    }

    public static List<Object[]> getJvmInfo(RequestInfo requestInfo) {
        List<Object[]> jvmInfoValues = null;
        try {
            requestInfo.getResourceId();
            String query = "";
            query = SQLQueryAPI.getSQLString("get.jvminfo.byins", new Object[] { getParentIdParam(requestInfo) });
            jvmInfoValues = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            return jvmInfoValues;
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to fetch jvm info values", ex);
            jvmInfoValues = new ArrayList<Object[]>();
            return jvmInfoValues;
        }
    }

    /**
     * Returns the instance's stored environment as a flat map of strings, or an empty map on any
     * failure.
     */
    public static HashMap getJvmEnvironment(long resourceId) {
        try {
            String query = SQLQueryAPI.getSQLString("get.appenvironment.byins", new Object[] { resourceId });
            String jvmConfig = "";
            Object jvmConfigObject = SQLQueryAPI.getResultFromColumn(query, 1, null, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            // The column may come back as a Clob or a String. A Clob is read whole, starting at
            // position 1 as JDBC requires, for its full length.
            if(jvmConfigObject instanceof Clob) {
            jvmConfig = ((Clob) jvmConfigObject).getSubString(1, new Long(((Clob) jvmConfigObject).length()).intValue());
            }
            else {
            jvmConfig = (String) jvmConfigObject;
            }
            // The stored text is decrypted before parsing. The agent entry is then cut out of the
            // JSON text so it does not appear in the map.
            jvmConfig = InsightUtilApi.getDecryptedValue(resourceId, jvmConfig);
            JSONObject jvmConfigInfo = null;
            HashMap<String, Object> jvmConfigHashMap = new HashMap<String, Object>();
            jvmConfig = removeAgentInfo(jvmConfig);
            jvmConfigInfo = (JSONObject) new JSONParser().parse(jvmConfig.trim());
            if (!jvmConfigInfo.keySet().isEmpty()) {
                Iterator<String> jvmConfigIterator = jvmConfigInfo.keySet().iterator();
                String configKey;
                while (jvmConfigIterator.hasNext()) {
                    configKey = (String) jvmConfigIterator.next();
                    // Spaces and hyphens are removed from keys, so "Java Arguments" becomes
                    // "JavaArguments", and values are kept as their toString text. Keys that
                    // differ only by those characters collapse into one entry, and the last one
                    // iterated wins.
                    jvmConfigHashMap.put(configKey.replaceAll("[ -]", ""), jvmConfigInfo.get(configKey).toString());
                }
            }
            return jvmConfigHashMap;
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to fetch jvm environment info", e);
            return new HashMap<>();
        }
    }

    /**
     * Cuts the first ,"Agent..." pair out of the JSON text, from its leading comma through the
     * closing quote of its value. The first indexOf finds the quote that opens the key. Three more
     * quotes close the key, open the value and close the value. Example: {"a":"1","Agent":"v"}
     * becomes {"a":"1"}. Text without that pair is returned unchanged.
     */
    private static String removeAgentInfo(String jvmConfig) {
        int startIndex = jvmConfig.indexOf(",\"Agent");
        if (startIndex < 0) {
            return jvmConfig;
        }
        int endIndex = jvmConfig.indexOf("\"", startIndex);
        for(int i=0; i<3; i++) {
            endIndex = jvmConfig.indexOf("\"", endIndex+1);
        }
        String modifiedJvmConfig = jvmConfig.substring(0, startIndex);
        modifiedJvmConfig = modifiedJvmConfig.concat(jvmConfig.substring(endIndex+1));
        return modifiedJvmConfig;
    }

    public static List getJavaArgsAsList(HashMap<String, Object> jvmConfigHashMap) {
        String JAVA_ARGS = "JavaArguments";
        if (jvmConfigHashMap.containsKey(JAVA_ARGS)) {
            String javaArgs = (String) jvmConfigHashMap.get(JAVA_ARGS);
            // Expects the array text form, such as ["-Xmx1g","-Dx=y"]. Dropping two characters
            // from each end leaves -Xmx1g","-Dx=y, which splitting on "," turns into [-Xmx1g,
            // -Dx=y].
            javaArgs = javaArgs.substring(2, javaArgs.length() - 2);
            String[] javaArgList = javaArgs.split("\",\"");
            return Arrays.asList(javaArgList);
        }
        return new ArrayList<>();
    }
    
    public static List getPathAsList(HashMap<String, Object> jvmConfigHashMap, String configKey) {
        if (jvmConfigHashMap.containsKey(configKey)) {
            String classPath = (String) jvmConfigHashMap.get(configKey);
            // Entries are split on colons. The returned list comes from Arrays.asList, so it is
            // fixed-size, and absent keys give an empty list.
            String[] classPathList = classPath.split(":");
            return Arrays.asList(classPathList);
        }
        return new ArrayList<>();
    }

    /**
     * Any type other than "heap" (case-insensitive) selects the non-heap pools. On failure a
     * one-element array holding null is returned.
     */
    public static Object[] getMemoryPoolDetails(RequestInfo requestInfo, String type) {
        try {
            String queryKey = "";
            Long[] timePair = requestInfo.getTimePair();
            // Slot 0 is left null, matching the table-name index 0 passed to constructQuery. The
            // remaining slots hold the parent id and the time range.
            Object[] params = new Object[] { null, getParentIdParam(requestInfo), timePair[0], timePair[1] };

            if (type.equalsIgnoreCase("heap")) {
                queryKey = "get.jvmHeapMemoryPools.forins";
            }
            else {
                queryKey = "get.jvmNonHeapMemoryPools.forins";
            }

            CommonDataTableType cdtType = CommonDataTableType.JVM_MEMORY_METRIC_DATA;
            requestInfo.getPartitionContext().setCommonDataTableType(cdtType);
            String query = constructQuery(queryKey, params, requestInfo, 0);
            return SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured while fetching Memory Details for table view.", ex);
            return new Object[1];
        }
    }

    public static Map getJvmMetrics(RequestInfo requestInfo) {
        try {
            String queryKey = "get.jvmMetrics.forins";
            Long[] timePair = requestInfo.getTimePair();
            CommonDataTableType cdtType = CommonDataTableType.JVM_METRIC_DATA;
            requestInfo.getPartitionContext().setCommonDataTableType(cdtType);
            Object[] params = new Object[] { null, getParentIdParam(requestInfo), timePair[0], timePair[1] };
            String query = constructQuery(queryKey, params, requestInfo, 0);
            Map resultMap = new HashMap();
            SQLQueryAPI.fillFirstResultInMap(query, resultMap, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            // Column names are lowercased so callers can look metrics up by lowercase keys.
            return APMInsightClientUtilAPI.convertMapKeysToLowerCase(resultMap);
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured while fetching jvm Details for table view.", ex);
            return new HashMap<>();
        }
    }

    public static List<Object[]> getSortedGCList(String sortByAttribute, String view, RequestInfo requestInfo) {
        try {
            String queryKey = "";
            Long[] timePair = requestInfo.getTimePair();
            Object[] params = new Object[] { null, getParentIdParam(requestInfo), timePair[0], timePair[1] };
            CommonDataTableType cdtType = CommonDataTableType.JVM_GC_DATA;
            requestInfo.getPartitionContext().setCommonDataTableType(cdtType);
            
            // The table view merges two queries. The per-collector rows come first, then totals
            // from a query built around the max-count subquery are added into columns 3 and 4.
            if (!StringUtils.isEmptyString(view) && view.equalsIgnoreCase("TableView")) {
                String query = constructQuery("get.gc.metrics", Utils.mergeArrays(params, new Object[] { sortByAttribute }), requestInfo, 0);
                List<Object[]> currentDataList = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
                // A LinkedHashMap keeps collectors in the order the sorted query returned them,
                // while letting totals be looked up by name.
                Map<String, Object[]> gcDataMap = new LinkedHashMap<>();
                for(Object[] eachObj : currentDataList) {
                    gcDataMap.put((String) eachObj[0], new Object[] {eachObj[0], eachObj[1], eachObj[2], 0, 0});
                }
                String ctQuery = constructQuery("get.gc.max.ct", params, requestInfo, 0);
                query = constructQuery("get.gc.total.metrics", new Object[] {null, ctQuery} , requestInfo, 0);
                List<Object[]> totalDataList = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
                for(Object[] eachObj : totalDataList) {
                    String gcname = (String) eachObj[0];
                    Object[] gcData = gcDataMap.get(gcname);
                    // Totals are summed, so several total rows for the same collector accumulate
                    // into one entry.
                    gcData[3] = StringUtils.getAsLong(gcData[3]) + StringUtils.getAsLong(eachObj[3]);
                    gcData[4] = StringUtils.getAsLong(gcData[4]) + StringUtils.getAsLong(eachObj[4]);
                    gcDataMap.put(gcname, gcData);
                }
                return new ArrayList<>(gcDataMap.values());
            }
            // Outside the table view the sort attribute picks the query. Any value not matched
            // here falls through to sorting by current collection time.
            if (sortByAttribute.equalsIgnoreCase("TotalCollections")) {
                queryKey = "get.gctotalcount.byins";
            }
            else if (sortByAttribute.equalsIgnoreCase("TotalTime")) {
                queryKey = "get.gctotaltime.byins";
            }
            else if (sortByAttribute.equalsIgnoreCase("CurrentCollections")) {
                queryKey = "get.gccurrentcollectioncount.byins";
            }
            else {
                queryKey = "get.gccurrentcollectiontime.byins";
            }
            String query = constructQuery(queryKey, params, requestInfo, 0);
            return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured while fetching GC metrics in sorted order.", ex);
            return new ArrayList<>();
        }
    }

    public static List<Object[]> getGCRawDataList(String gcName, RequestInfo requestInfo) {
        try {
            String queryKey = "get.gc.rawdata.forins";
            Long[] timePair = requestInfo.getTimePair();
            // The collector name takes slot 1. The time range comes after the parent id.
            Object[] queryParams = new Object[] { null, gcName,  getParentIdParam(requestInfo), timePair[0], timePair[1]};
            CommonDataTableType cdtType = CommonDataTableType.JVM_GC_DATA;
            requestInfo.getPartitionContext().setCommonDataTableType(cdtType);
            String query = constructQuery(queryKey, queryParams, requestInfo, 0);
            List<Object[]> data = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            return data;
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured while fetching GC raw data list.", ex);
            return new ArrayList<>();
        }
    }

    public static List<Object[]> getThreadDetails(RequestInfo requestInfo) {
        try {
            String queryKey = "get.threads.rawdata.forins";
            Long[] timePair = requestInfo.getTimePair();
            CommonDataTableType cdtType = CommonDataTableType.JVM_METRIC_DATA;
            requestInfo.getPartitionContext().setCommonDataTableType(cdtType);
            Object[] queryParams = new Object[] { null, getParentIdParam(requestInfo), timePair[0], timePair[1]};
            String query = constructQuery(queryKey, queryParams, requestInfo, 0);
            List<Object[]> data = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            return data;
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured while fetching thread details.", ex);
            return new ArrayList<>();
        }
    }

    public static List<Object[]> getDlThreadDetails(RequestInfo requestInfo) {
        try {
            String queryKey = "get.threads.dl.forins";
            Long[] timePair = requestInfo.getTimePair();
            CommonDataTableType cdtType = CommonDataTableType.JVM_DLT_DATA;
            requestInfo.getPartitionContext().setCommonDataTableType(cdtType);
            Object[] queryParams = new Object[] { null, getParentIdParam(requestInfo), timePair[0], timePair[1]};
            String query = constructQuery(queryKey, queryParams, requestInfo, 0);
            List<Object[]> data = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            return data;
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured while fetching deadlock thread details.", ex);
            return new ArrayList<>();
        }
    }

    /**
     * Builds SQL for a query key against every partitioned table that the request's time pair
     * spans. It works on a clone of the request's partition context, which carries the table type
     * the caller set beforehand.
     */
    public static String constructQuery(String queryKey, Object[] queryParams, RequestInfo requestInfo, int tableNameIndex) throws Exception {
        PartitionContext context = (PartitionContext) requestInfo.getPartitionContext().clone();
        InsightUtilApi.getActualUserId();
        context.getCommonDataTableType();
        Long[] time = requestInfo.getTimePair();
        String[] tableNames = DefaultPartitionHandler.getTables(context, time[0], time[1]);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context, time);
        String query;
        // When the GC table-view query spans more than one table, the union parameters carry the
        // sort attribute, the last query parameter, in slot 1. Other queries, and single-table
        // ranges, get no union parameters.
        if(tableNames.length > 1 && queryKey.equalsIgnoreCase("get.gc.metrics")) {
            Object[] unionQueryParams = new Object[2];
            unionQueryParams[1] = queryParams[queryParams.length-1];
            query = qC.constructQuery(queryKey, tableNames, queryParams, tableNameIndex, unionQueryParams);
        }
        else {
            query = qC.constructQuery(queryKey, tableNames, queryParams, tableNameIndex, null);
        }
        return query;
    }
}
