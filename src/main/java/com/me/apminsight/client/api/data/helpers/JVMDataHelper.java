/*
 * Reads JVM monitoring data for a request: static instance details, the stored JVM environment,
 * memory pools, metrics, garbage collection, threads, deadlocks and per-instance CPU use. Most
 * readers set the data table type on the request's partition context, then call constructQuery
 * with a query key and positional parameters, and run the SQL on the raw-data adapter.
 * constructQuery clones that context, so the table type must be set before it is called. Each
 * reader logs failures and returns an empty list or map instead of throwing, except
 * getDeadLockThreadTraceInfo, which also returns null when no positive trace id is given.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.metric.MetricConstants;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.common.util.Utils;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.util.InsightUtil;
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

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Static helpers only; the parent-id parameter that scopes each query comes from
 * BaseDataHelper.getParentIdParam.
 */
public class JVMDataHelper extends BaseDataHelper
{
    public static List<Object[]> getJvmInfo(RequestInfo requestInfo)
    {
        try
        {
            // Unlike the partitioned readers, this query is looked up directly by key, with the
            // parent id as its only argument, and it skips constructQuery and the partition
            // context.
            String query = SQLQueryAPI.getSQLString("get.jvminfo.byins", new Object[]{getParentIdParam(requestInfo)});

            List<Object[]> jvmInfoValues = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());

            return jvmInfoValues;
        }
        catch (Exception ex)
        {
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to fetch jvm info values", ex);
        }
        return new ArrayList<>();
    }

    public static HashMap getJvmEnvironment(long resourceId)
    {
        try
        {
            String query = SQLQueryAPI.getSQLString("get.appenvironment.byins", new Object[]{resourceId});

            String jvmConfig="";
            // Reads column 1 of the first row through the default adapter, not the raw-data
            // adapter that the other queries use.
            Object jvmConfigObject = SQLQueryAPI.getResultFromColumn(query,1,null, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());

            if(jvmConfigObject instanceof Clob)
            {
                // Clob positions start at 1, so getSubString(1, length) reads the whole value as
                // one string.
                jvmConfig = (((Clob) jvmConfigObject).getSubString(1,new Long(((Clob) jvmConfigObject).length()).intValue()));
            }
            else
            {
                jvmConfig = (String) jvmConfigObject;
            }

            // The stored config is decrypted with the instance's resource id before it is parsed.
            jvmConfig = InsightUtilApi.getDecryptedValue(resourceId,jvmConfig);
            JSONObject jvmConfigInfo = null;

            HashMap<String,Object> jvmConfigHashMap = new HashMap<>();
            // The Agent entry is cut out of the raw text before parsing, so it never reaches the
            // map.
            jvmConfig = removeAgentInfo(jvmConfig);
            jvmConfigInfo = (JSONObject)new JSONParser().parse(jvmConfig.trim());

            if(!jvmConfigInfo.keySet().isEmpty())
            {
                Iterator <String> jvmConfigIterator = jvmConfigInfo.keySet().iterator();
                while(jvmConfigIterator.hasNext())
                {
                    String configKey = jvmConfigIterator.next();
                    // Spaces and hyphens are removed from each key, so a key such as "Java
                    // Arguments" is stored as "JavaArguments", and values are stored as their
                    // toString text. Two keys that differ only in those characters collapse into
                    // one entry, and the later one wins.
                    jvmConfigHashMap.put(configKey.replaceAll("[ -]",""), jvmConfigInfo.get(configKey).toString());
                }
            }

            return jvmConfigHashMap;
        }
        catch (Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to fetch jvm environment info", e);
        }
        return new HashMap<>();
    }

    /**
     * Removes the entry that begins at the first ",\"Agent" by counting quote marks, so it assumes
     * the value is a quoted string with no quotes inside. For {"a":"b","Agent":"x"}, startIndex
     * points at the comma; the first search finds the quote that opens the key, and three more
     * find the quote that closes the key, then the two around x. Cutting from the comma through
     * that last quote leaves {"a":"b"}.
     */
    private static String removeAgentInfo(String jvmConfig)
    {
        int startIndex=jvmConfig.indexOf(",\"Agent");
        if(startIndex<0)
        {
            return jvmConfig;
        }
        // Starts at the quote that opens the key; the loop then steps past the three quotes that
        // follow it.
        int endIndex=jvmConfig.indexOf("\"",startIndex);
        for (int i=0;i<3;i++)
        {
            endIndex=jvmConfig.indexOf("\"",endIndex+1);
        }
        String modifiedJvmConfig=jvmConfig.substring(0,startIndex);
        modifiedJvmConfig=modifiedJvmConfig.concat(jvmConfig.substring(endIndex+1));
        return modifiedJvmConfig;
    }


    /**
     * Expects the value as the JSON array text that the parser's toString produces.
     */
    public static List getJavaArgsAsList(HashMap<String,Object> jvmConfigHashMap)
	{
        String JAVA_ARGS="JavaArguments";

        if(jvmConfigHashMap.containsKey(JAVA_ARGS))
        {
            String javaArgs= (String)jvmConfigHashMap.get(JAVA_ARGS);
            // For ["-Xmx1g","-Dx=y"], taking off two characters at each end leaves -Xmx1g","-Dx=y,
            // and splitting on "," then gives -Xmx1g and -Dx=y.
            javaArgs=javaArgs.substring(2,javaArgs.length()-2); //remove the two enclosing characters at each end
            String [] javaArgList = javaArgs.split("\",\"");
            // Arrays.asList returns a fixed-size list, so callers cannot add to or remove from the
            // result.
            return Arrays.asList(javaArgList);
        }
        return new ArrayList<>();
	}

	/**
	 * Splits a path-style value on ':'. For "a.jar:b.jar" this gives [a.jar, b.jar]. A missing key
	 * gives an empty list.
	 */
	public static List getPathAsList(HashMap<String,Object> jvmConfigHashMap,String configKey)
    {
        if(jvmConfigHashMap.containsKey(configKey))
        {
            String classPath=(String)jvmConfigHashMap.get(configKey);
            String[] classPathList=classPath.split(":");
            return Arrays.asList(classPathList);
        }
        return new ArrayList<>();
    }

    public static List<Object[]> getMemoryPoolDetails(RequestInfo requestInfo,String queryKey,boolean isLastPollData)
    {
        try
        {
            Long[] timePair = requestInfo.getTimePair();
            // The last-poll variant repeats the null and parent-id pair, so its query key must
            // take six positional parameters; the other variant takes four.
            Object[] params = (isLastPollData)?(new Object[] {null, getParentIdParam(requestInfo), null, getParentIdParam(requestInfo), timePair[0], timePair[1]}) : (new Object[] {null, getParentIdParam(requestInfo), timePair[0], timePair[1]});

            requestInfo.getPartitionContext().setDataTableType(APMDataTableType.JVM_MEMORY_METRIC_DATA);
            String query = constructQuery(queryKey, params,requestInfo,0);

            List<Object[]> memPoolData = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            for(Object[] eachPoolDataInNew : memPoolData)
            {
                // Replaces the integer pool code in column 0 of each row with its pool name, in
                // place, so callers get names rather than codes.
                eachPoolDataInNew[0] = MetricConstants.MemoryPool.getPoolNameForValue((Integer)eachPoolDataInNew[0]);
            }
            return memPoolData;
        }
        catch(Exception ex)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception occurred while fetching Memory Details for table view.",ex);
        }
        return new ArrayList<>();
    }

    public static Map getJvmMetrics(RequestInfo requestInfo)
    {
        try
        {

            String queryKey = "get.jvmMetrics.forins";
            Long[] timePair = requestInfo.getTimePair();
            DataTableType cdtType = APMDataTableType.JVM_METRIC_DATA;

            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Object[] params = new Object[] {null, getParentIdParam(requestInfo), timePair[0], timePair[1]};

            String query = constructQuery(queryKey, params,requestInfo,0);

            Map resultMap = new HashMap();
            // Only the first result row is kept. Its column names are then lower-cased, so callers
            // read keys in lower case.
            SQLQueryAPI.fillFirstResultInMap(query, resultMap, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            return APMInsightClientUtilAPI.convertMapKeysToLowerCase(resultMap);
        }
        catch(Exception ex)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception occured while fetching jvm Details for table view.",ex);
        }
        return new HashMap();
    }

    public static List<Object[]> getSortedGCList(RequestInfo requestInfo)
    {
        try
        {
            DataTableType cdtType = APMDataTableType.JVM_GC_DATA;
            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Long[] timePair = requestInfo.getTimePair();

            Object[] params =  new Object[] {null, getParentIdParam(requestInfo), timePair[0], timePair[1]};

            // The sort column defaults to "currenttime" and is passed as the last query parameter,
            // where constructQuery looks for it when the query spans several tables.
            String sortByAttribute = requestInfo.getAttribute() == null ? "currenttime" : requestInfo.getAttribute();
            String query = constructQuery("get.gc.metrics",Utils.mergeArrays(params, new Object[] {sortByAttribute}),requestInfo,0);

            List<Object[]> currentDataList = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());

            // A LinkedHashMap keeps the row order of the sorted query. If a GC name appears twice,
            // the later row replaces the earlier one but stays in the earlier position.
            Map<String, Object[]> gcDataMap = new LinkedHashMap<>();
            for(Object[] eachObj : currentDataList)
            {
                // Each entry has five slots: the three columns from the sorted query, then two
                // totals that start at 0 and are filled in from the totals query.
                gcDataMap.put((String)eachObj[0], new Object[] {eachObj[0], eachObj[1], eachObj[2], 0, 0});
            }

            String ctQuery= constructQuery("get.gc.max.ct",params,requestInfo,0);

            // The max-time query text is passed in as a parameter, so the totals query runs it as
            // a subquery over the same tables and time range.
            query = constructQuery("get.gc.total.metrics", new Object[]
                    {
                            null,
                            ctQuery,
                    },requestInfo,0);

            List<Object[]> totalDataList = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            // Every GC name in the totals result must already be in gcDataMap, because its entry
            // is read and updated without a check.
            for(Object[] eachObj : totalDataList)
            {
                String gcname = (String)eachObj[0];
                Object[] gcData = gcDataMap.get(gcname);
                // Totals for the same name add up. For two total rows with 3 and 5 in column 3,
                // slot 3 ends at 8.
                gcData[3] = StringUtils.getAsLong(gcData[3]) + StringUtils.getAsLong(eachObj[3]);
                gcData[4] = StringUtils.getAsLong(gcData[4]) + StringUtils.getAsLong(eachObj[4]);
                gcDataMap.put(gcname, gcData);
            }

            return new ArrayList<>(gcDataMap.values());
        }
        catch(Exception ex)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception occured while fetching GC metrics in sorted order.",ex);
        }
        return new ArrayList<>();
    }

    public static List<Object[]> getGCRawDataList(String gcName, RequestInfo requestInfo)
    {
        try
        {

            String queryKey = "get.gc.rawdata.forins";
            Long[] timePair = requestInfo.getTimePair();

            // Filters by one GC name, which comes before the parent id in the parameter order.
            Object[] queryParams = new Object[] {null, gcName, getParentIdParam(requestInfo), timePair[0], timePair[1]};
            DataTableType cdtType = APMDataTableType.JVM_GC_DATA;

            requestInfo.getPartitionContext().setDataTableType(cdtType);

            String query = constructQuery(queryKey, queryParams,requestInfo,0);

            List<Object[]> data = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            return data;
        }
        catch(Exception ex)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception occured while fetching GC raw data list.",ex);
        }
        return new ArrayList<>();
    }



    public static List<Object[]> getThreadDetails(RequestInfo requestInfo)
    {
        try
        {
            String queryKey = "get.threads.rawdata.forins";
            Long[] timePair = requestInfo.getTimePair();
            DataTableType cdtType = APMDataTableType.JVM_METRIC_DATA;

            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Object[] queryParams = new Object[] {null, getParentIdParam(requestInfo), timePair[0], timePair[1]};

            String query = constructQuery(queryKey, queryParams,requestInfo,0);

            List<Object[]> data = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());

            return data;
        }
        catch(Exception ex)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception occured while fetching thread details.",ex);
        }
        return new ArrayList<>();
    }

    public static List<Object[]> getDeadLockThreads(RequestInfo requestInfo)
    {
        try
        {
            String queryKey = "get.threads.dl.forins";
            Long[] timePair = requestInfo.getTimePair();
            DataTableType cdtType = APMDataTableType.JVM_DLT_DATA;

            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Object[] queryParams = new Object[] {null, getParentIdParam(requestInfo), timePair[0], timePair[1]};

            String query = constructQuery(queryKey, queryParams,requestInfo,0);

            List<Object[]> data = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());

            return data;
        }
        catch(Exception ex)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception occured while fetching deadlock thread details.",ex);
        }
        return new ArrayList<>();
    }

    public static Map getDeadLockThreadTraceInfo(RequestInfo requestInfo)
    {
        // The trace id comes from the custom request value "subCategoryId". A missing or
        // non-positive value skips the query and returns null, which callers can tell apart from
        // an empty map after a failed query.
        String resourceToLoadId = (String) requestInfo.getCustom("subCategoryId");
        long stackTraceId = StringUtils.getAsLong(resourceToLoadId);

        if(stackTraceId > 0L)
        {
            String queryKey = "get.dl.thread.traceinfo";
            DataTableType cdtType = APMDataTableType.JVM_DLT_DATA;
            requestInfo.getPartitionContext().setDataTableType(cdtType);

            Object[] queryParams = new Object[]{null,getParentIdParam(requestInfo), stackTraceId};
            Map traceInfoDetails = new HashMap();

            try
            {
                String query = constructQuery(queryKey, queryParams,requestInfo,0);

                // On failure the map is still returned, possibly empty, because the exception is
                // caught inside this branch.
                SQLQueryAPI.fillFirstResultInMap(query, traceInfoDetails, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());

            }
            catch(Exception e)
            {
                APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception occured while fetching deadlock thread traceinfo details.",e);
            }
            return traceInfoDetails;
        }
        return null;
    }

    /**
     * Works on a clone of the partition context, so changes made while building the query do not
     * touch the request's own context. The table names come from the request's time range.
     */
    private static String constructQuery(String queryKey, Object[] queryParams,RequestInfo requestInfo,int tableNameIndex) throws Exception
    {
        PartitionContext context = (PartitionContext)requestInfo.getPartitionContext().clone();
        Long[] time= requestInfo.getTimePair();
        String[] tableNames = InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7) ? DefaultPartitionHandler.getTables(context, time[0], time[1]) : DefaultPartitionHandler.getTables(context, time[0], time[1]) ;
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context,time);
        String query ;

        // When the GC metrics query spans more than one table it is built as a union. The sort
        // attribute, which is the last element of queryParams, goes into slot 1 of the union
        // parameters, and slot 0 stays null.
        if(tableNames.length>1 && queryKey.equalsIgnoreCase("get.gc.metrics"))
        {
            // union over several tables: the sort attribute is passed again for the outer query
            Object[] unionQueryParams = new Object[2];
            unionQueryParams[1] = queryParams[queryParams.length-1];

            query = qC.constructQuery(queryKey, tableNames, queryParams, tableNameIndex, unionQueryParams);
        }
        else
        {
            query = qC.constructQuery(queryKey, tableNames, queryParams, tableNameIndex, null);
        }
        return query;
    }

    public static Map getCPUUtilForInstanceSplitup(RequestInfo reqInfo, ApplicationInfo appInfo)
    {
        // With no instances, an empty map is returned at once.
        List<Long> instanceIdList = appInfo.getInstanceIdsAsList();
        Map<Long, String> emptyValueMap = new HashMap<>();
        if(instanceIdList.isEmpty())
        {
            return emptyValueMap;
        }

        // Only the first instance's type is checked; the whole list is queried as Java instances
        // when that one is Java.
        InstanceInfo instanceInfo = appInfo.getInstanceInfoById(instanceIdList.get(0));
        String instanceType = instanceInfo.getiType().name();
        if("Java".equalsIgnoreCase(instanceType))
        {
            reqInfo.getPartitionContext().setDataTableType(APMDataTableType.JVM_METRIC_DATA);
            Long timePair[]=reqInfo.getTimePair();

            // All instance ids go into a single query as a comma-separated list, not one query per
            // instance.
            Object[] queryParams = {null,StringUtils.getAsCSV(instanceIdList, false),timePair[0],timePair[1]};
            try
            {
                String query = constructQuery("get.cpuutil.forins", queryParams, reqInfo,0);
                // Returns the map keyed on column 1 only when the query succeeds; any other
                // outcome falls through to the placeholder map below.
                return SQLQueryAPI.getAsMapForColumnKey(query,1,false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            }
            catch (Exception e)
            {
                APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception occured while fetching CPU usage for instance splitup.",e);
            }
        }

        // When the first instance is not Java, or the query fails, each instance id maps to "-",
        // so callers still get one entry per instance.
        String emptyValue = String.valueOf('-');
        for(Long instanceId : instanceIdList)
        {
            emptyValueMap.put(instanceId, emptyValue);
        }
        return emptyValueMap;
    }
}
