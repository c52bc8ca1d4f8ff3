/*
 * Fetches apdex and response-time figures for an application or its instances and shapes them into
 * rows for display. The request's partition context is pointed at the instance apdex table, and
 * one query covers all instances in the selected time window. The result is keyed by id. The loop
 * then emits one row per id in scope: a single application id, or each instance id. A placeholder
 * row is added where the query returned nothing.
 */
package com.calvodex.apminsight.client.struts.actionhelpers;

import com.calvodex.apminsight.client.struts.bean.ApdexInfo;
import com.calvodex.apminsight.client.struts.bean.RTInfo;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.common.util.Utils;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class HomeActionHelper extends APMinsightBaseActionHelper {
    
    /**
     * The result list has one entry per id in scope, in the order of those ids. With data, an
     * application-scope entry holds [apdex, rtInfo] and an instance-scope entry holds [apdex,
     * rtInfo, id]. Without data, every entry is [null, null, id].
     */
    public static List<Object[]> getApdexAndRTValues(ApplicationInfo appInfo, RequestInfo requestInfo, String queryName) throws Exception {
        
        // The table type must be set before the context is read, because the lookup on the next
        // lines resolves the raw table name from it.
        requestInfo.getPartitionContext().setDataTableType(APMDataTableType.INS_APDEX_DATA);
        PartitionContext context = requestInfo.getPartitionContext();
        String apdexTable = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
        Long[] time = requestInfo.getTimePair();
        int timeInterval = requestInfo.getTimeWindow().getTimeIntervalInMinutes();
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(apdexTable, time);
        Long[] instanceIds = appInfo.getInstanceIds();
        Map rows = new HashMap();
        // With no instances the query is skipped and rows stays empty, so every id later gets a
        // placeholder row.
        if (instanceIds != null && instanceIds.length > 0) {
            // Parameters are the interval in minutes, an unset slot, the instance ids as CSV, the
            // application id, and the start and end of the time pair.
            Object[] queryParams = new Object[] { timeInterval, null, StringUtils.getAsCSV(instanceIds, false), appInfo.getApplicationId(), time[0], time[1] };
            String query = qC.constructQuery(queryName, context, queryParams, 1);
            APMInsightLogger.getClientLogger().log(Level.FINER, "Query to fetch ApdexAndRTValues is \n" + query);
            // The map is keyed by the value in column 1 of each result row, which is matched
            // against the ids below.
            rows = SQLQueryAPI.getAsMapForColumnKey(query, 1, true, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            APMInsightLogger.getClientLogger().log(Level.FINE, "Fetched ApdexAndRTValue rows are " + rows);
        }
        List<Object[]> resultValues = new ArrayList<>();
        // ApdexInfo receives the slice starting at column 1, and RTInfo receives the slice
        // starting at column 5, each with the count passed to spliceArray.
        int apdexIndex = 1, rtIndex = 5;
        Long[] ids = requestInfo.getScope().equals(ResourceType.APPLICATION) ? new Long[] { Long.valueOf(appInfo.getApplicationId()) } : instanceIds;
        for (Long id : ids) {
            Object[] row = (Object[]) rows.get(id);
            if (row != null) {
                ApdexInfo apdexInfo = new ApdexInfo(Utils.spliceArray(row, apdexIndex, 4));
                RTInfo rtInfo = new RTInfo(Utils.spliceArray(row, rtIndex, 6));
                if (requestInfo.getScope().equals(ResourceType.INSTANCE)) {
                    resultValues.add(new Object[] { processApdex(apdexInfo), rtInfo, id });
                } else {
                    resultValues.add(new Object[] { processApdex(apdexInfo), rtInfo });
                }
            } else {
                resultValues.add(new Object[] { null, null, id });
            }
        }
        return resultValues;
    }
}
