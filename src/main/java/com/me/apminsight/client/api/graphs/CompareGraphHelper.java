/*
 * Builds comparison graph data by running one metric query once per day offset, or once per
 * milestone start time, and returning one result map per run in input order. It also produces
 * matching label lists and shifted time pairs. The main method picks the data table type and base
 * query parameters from the metric, and changes the parameters, table-name position and query name
 * for throughput queries. It then runs each query through the inherited addAdditionalParams,
 * constructQuery and getResultAsMap. It writes its data table type to the caller's RequestInfo
 * partition context, so the caller sees that change afterwards.
 */
package com.me.apminsight.client.api.graphs;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.ArrayUtils;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.me.apminsight.client.api.data.helpers.BaseDataHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.json.simple.JSONArray;

public class CompareGraphHelper extends GraphDataHelper
{
    public static final String TODAY = "TODAY";
    public static final String SELECTED = "SELECTED DAY";
    public static final String YESTERDAY = "ONE DAY BEFORE";
    public static final String LASTWEEK = "ONE WEEK BEFORE";

    /**
     * Three offsets: the current window and shifts of one and seven days, in the same order as the
     * three default labels getDisplayName returns.
     */
    public static final Integer[] DEFAULT_COMPARE = {0, 1, 7};

    public static List<Map> getCompareGraphData(RequestInfo requestInfo, String queryName, String metric) throws Exception
    {
        return getCompareGraphData(requestInfo, queryName, metric, DEFAULT_COMPARE, null);
    }

    public static List<Map> getCompareGraphData(RequestInfo requestInfo, String queryName, String metric, Integer compareWith) throws Exception
    {
        // A null compareWith falls back to all three default offsets; otherwise the current window
        // is paired with the one offset, so 7 gives {0, 7}.
        Integer[] compareWithDays = compareWith != null ? new Integer[]{0, compareWith} : DEFAULT_COMPARE;
        return getCompareGraphData(requestInfo, queryName, metric, compareWithDays, null);
    }

    /**
     * Returns one map per milestoneList entry when it is non-null and ignores days; otherwise it
     * returns one map per days entry.
     */
    public static List<Map> getCompareGraphData(RequestInfo requestInfo, String queryName, String metric, Integer[] days, JSONArray milestoneList) throws Exception
    {
        List<Map> compareData = new ArrayList<>();

        int rangeIndex = 0;
        // This position is passed to constructQuery as tableNameIndex; it starts at 3 and becomes
        // 0 for appparam and 4 for throughput queries.
        int tableNameIndex = 3;

        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), metric);
        requestInfo.getPartitionContext().setDataTableType(dtType);
        Object[] params = null;
        // The exc match ignores case, while appparam must match exactly.
        if(metric.equalsIgnoreCase("exc"))
        {
            String txnPattern = (String) requestInfo.getCustom("txnPattern");
            params = getQueryParamsForException(requestInfo, txnPattern);
        }
        else if (metric.equals("appparam"))
        {
            // The null first slot is rangeIndex, which the days loop overwrites with each offset.
            params = new Object[]{null, requestInfo.getResourceId(), requestInfo.getScopeId()};
            tableNameIndex = 0;
        }
        else
        {
            //for all other normal graphs
            params = getQueryParamsForQueryConstructor(requestInfo, true, 0l);
        }


        // The check uses the lowercased literal, so only a query name containing lowercase
        // "throughput" takes this branch; the "rate" check below works the same way.
        if(queryName.contains("Throughput".toLowerCase()))
        {
            params = getQueryParamsForThroughput(params, requestInfo, 3);
            tableNameIndex = 4;

            String txnType = (String) requestInfo.getCustom("txnType");
            if (txnType != null)
            {
                // With a transaction type set, the query name is replaced outright and the data
                // table type is recomputed from the transaction's resource type, not the
                // request's.
                ResourceType resourceType = BaseDataHelper.getResourceTypeWithTxnType(txnType);
                queryName = resourceType.equals(ResourceType.BG_TRANSACTION) ? "get.bgtxn.throughput.byresid" : "get.txn.throughput.byresid";

                DataTableType dataTableType = BaseDataHelper.getDataTableType(resourceType, metric);
                requestInfo.getPartitionContext().setDataTableType(dataTableType);

                params = ArrayUtils.removeElement(params, 5);
                // This removal works on the array returned by the first one, so the two calls must
                // stay in this order.
                params = ArrayUtils.removeElement(params, 6);


            }
        }


        // Rate queries keep their name and parameters; only the data table type follows the
        // transaction type, when one is set.
        if(queryName.contains("Rate".toLowerCase()))
        {
            String txnType = (String) requestInfo.getCustom("txnType");
            if (txnType != null) {
                ResourceType resourceType = BaseDataHelper.getResourceTypeWithTxnType(txnType);
                DataTableType dataTableType = BaseDataHelper.getDataTableType(resourceType, metric);
                requestInfo.getPartitionContext().setDataTableType(dataTableType);
            }
        }


        String query = null;
        if (milestoneList != null)
        {
            // The time pairs below are set on the clone, not on the caller's requestInfo.
            RequestInfo info = (RequestInfo) requestInfo.clone();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(I18NHandlerApi.getAndSetTimeZone());
            for(Object milestone : milestoneList)
            {
                // A non-string milestone throws ClassCastException and a badly formed one throws
                // ParseException, and either ends the whole call; the window then runs from that
                // instant for the time window's value.
                Date milestoneDate = sdf.parse((String) milestone);
                info.setTimePair(new Long[] {milestoneDate.getTime(), milestoneDate.getTime() + info.getTimeWindow().getValue()});

                // The offset is 0 because the milestone shift already sits in the time pair.
                Object[] queryParams = addAdditionalParams(params, info, 0L);
                query = constructQuery(queryName, queryParams, info, tableNameIndex, 0L);
                compareData.add(getResultAsMap(query, metric));
            }
        }
        else
        {
            // params is one shared array: slot 0 is overwritten before each run reads it, so after
            // the loop it holds the last offset.
            for (Integer each : days)
            {
                // For example, 7 gives 604,800,000 ms.
                long millisDiff = getDayDiffInMillis(each);
                params[rangeIndex] = millisDiff;

                Object[] queryParams = addAdditionalParams(params, requestInfo, millisDiff);

                query = constructQuery(queryName, queryParams, requestInfo, tableNameIndex, millisDiff);

                compareData.add(getResultAsMap(query, metric));
            }
        }

        return compareData;
    }

    private static long getDayDiffInMillis(int days)
    {
        return TimeUnit.DAYS.toMillis(days);
    }

    public static List<String> getDisplayName(RequestInfo rInfo, Integer compareWith)
    {
        List<String> displayNames = new ArrayList<>();
        TimeWindow tw = rInfo.getTimeWindow();
        if (tw.equals(TimeWindow.SELECTED_DAY))
        {
            try
            {
                Date selectedDayDate = new Date(rInfo.getStartTime());
                // Any failure in this block, including this cast, is caught below.
                SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
                sdf.setTimeZone(I18NHandlerApi.getAndSetTimeZone());
                displayNames.add(sdf.format(selectedDayDate));
                if (compareWith != null)
                {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(selectedDayDate);
                    // The second label is the selected date moved forward by compareWith calendar
                    // days, and the method returns with exactly two labels.
                    cal.add(Calendar.DATE, compareWith);
                    displayNames.add(sdf.format(cal.getTime()));
                    return displayNames;
                }
            } catch (Exception e)
            {
                APMInsightLogger.getClientLogger().log(Level.WARNING, "Exception while parsing the day to MM/dd/yyyy format", e);
                // After this fallback, control reaches the two default labels below, giving three
                // entries.
                displayNames.add(SELECTED);
            }
        }
        else
        {
            displayNames.add(TODAY);
            if (compareWith != null)
            {
                // Only a value equal to 7 gets LASTWEEK; any other value, such as 3, gets
                // YESTERDAY.
                displayNames.add(compareWith.equals(DEFAULT_COMPARE[2]) ? LASTWEEK : YESTERDAY);
                return displayNames;
            }
        }
        // Reached when no single comparison day is given or after the fallback, giving three
        // labels in DEFAULT_COMPARE's order.
        displayNames.add(YESTERDAY);
        displayNames.add(LASTWEEK);
        return displayNames;
    }

    /**
     * Returns one Long[] pair per days entry, made by moving both ends of the request's pair by
     * that many days: days {0, 1} give [start, end] and [start + 86,400,000, end + 86,400,000].
     */
    public static ArrayList<Object> getCompareDate(RequestInfo requestInfo, Integer[] days, Integer compareWith)
    {
        ArrayList<Object> result = new  ArrayList<>();
        for (Integer each : days)
        {
            long millisDiff = getDayDiffInMillis(each);
            Long[] time = requestInfo.getTimePair();
            Long[] pair = {time[0] + millisDiff, time[1] + millisDiff};
            result.add(pair);
        }
        return result;
    }

}
