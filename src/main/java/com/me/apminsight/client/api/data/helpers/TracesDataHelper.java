/*
 * Fetches, shapes and deletes transaction traces from two stores. One is partitioned database
 * tables, queried through named SQL templates and APMInsightQueryConstructor. The other is app-log
 * records, queried with text conditions assembled here from request filters. List methods turn
 * RequestInfo settings (attribute, sortKey, sortOrder, threshold, list size, page) into query
 * parameters and Object[] rows, then join those rows with transaction configuration and
 * request-attribute values. Detail methods load one trace, walk its spans to build SQL, exception,
 * component and remote-call summaries, and nest spans into a parent-child tree. The stored-trace
 * tree path keeps its spans in static fields, so those steps run under the class lock.
 */
package com.me.apminsight.client.api.data.helpers;
import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.common.util.Utils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.DefaultRSHandlers;
import com.calvodex.apminsight.framework.db.QueryEnvironment;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.framework.request.attribute.RequestAttributesConstants;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.DBOperationInfo;
import com.calvodex.apminsight.server.dao.ExceptionInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.dao.TxnTraceInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.apminsight.server.util.TransactionTraceFileAPI;
import com.me.apminsight.client.api.APMInsightAPIConstants;
import com.me.apminsight.client.api.AlltracesApplogQueryAPI;
import com.me.apminsight.client.api.GraphsAPI;
import com.me.apminsight.client.api.TracesAPI;
import com.me.apminsight.client.api.data.helpers.dao.SpanData;
import com.me.apminsight.client.api.graphs.GraphDataHelper;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/*
 * Builds and runs the queries that fetch lists of traces for a request.
 */
@SuppressWarnings("unchecked")
public class TracesDataHelper extends BaseDataHelper{

	/**
	 * Flat span list of the stored trace being nested. In this file it is assigned only inside the
	 * synchronized block of getNestedJSONTraceFormat, where getChildren and the no-argument
	 * getTraceMetaData read it.
	 */
	public static List<SpanData> traceList;
	/**
	 * Root copy rebuilt on each getNestedJSONTraceFormat call. Its first-level children come from
	 * getChildren, and constructTraceJSON expands the deeper levels before the tree is serialized.
	 */
	public static SpanData rootSpan;

	/**
	 * Trace kinds a list query can ask for. TRACE_TYPE_MAP turns each kind into the code string
	 * placed in the query parameters.
	 */
	public static enum TraceType {
		ALL,
		SLOW_TRANSACTION,
		ERRORS;
	}

	/**
	 * Trace attributes for the all-traces data log type. The first constructor argument names the
	 * field used in threshold conditions, the second the column used for ordering, and the third
	 * the app-log key used when sorting log queries. Constants are resolved with Enum.valueOf from
	 * the request's attribute and sortKey values, so those must equal a constant name such as
	 * "avgrt" exactly, or IllegalArgumentException is thrown.
	 */
	public static enum AllTraceAttribute {
		/**
		 * Threshold names here are the raw all-traces field names without any table alias, e.g.
		 * "dur" for avgrt and "bout" for bytesout.
		 */
		avgrt("dur","rt",APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DURATION.getValue()),		
		cpu("cpu","cpu",APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CPU.getValue()),
		ext("extcompcount","extcount",APMInsightConstants.APM_APPLOG_KEYS.externalcomponentcount.name()),
		exc("exccount","exccount",APMInsightConstants.APM_APPLOG_KEYS.exceptioncount.name()),
		sql("sqltime","sqltime",APMInsightConstants.APM_APPLOG_KEYS.sqltime.name()),
		bytesout("bout","bytesout",APMInsightConstants.ALLTRACES_APPLOGS_KEYS.BYTES_OUT.getValue()),
		mem("memalloc","memalloc",APMInsightConstants.APM_APPLOG_KEYS.memoryallocated.name()),
		bytesin("bin","bytesin",APMInsightConstants.ALLTRACES_APPLOGS_KEYS.BYTES_IN.getValue()),
		dtcount("distributedtracecount","distributedtracecount",APMInsightConstants.APM_APPLOG_KEYS.distributedtracecount.name()),
		ct("ct","ct",APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue());

		private String queryThresholdName = null;
		private String queryOrderBy = null;
		private String applogKey = null;

		AllTraceAttribute(String queryThresholdName, String orderBy,String key) {
			this.queryThresholdName = queryThresholdName;
			queryOrderBy = orderBy;
			this.applogKey=key;
		}

		public String getQueryThresholdName () {
			return queryThresholdName;
		}

		public String getQueryOrderBy () {
			return queryOrderBy;
		}
		
		public String getApplogKey(){
			return applogKey;
		}
	}

	/**
	 * Same three roles as AllTraceAttribute, for the database trace tables and the per-transaction
	 * trace log type. The threshold name is qualified with the table alias in the constructor, so
	 * avgrt yields "st.responsetime" for SQL. The order-by column stays unqualified, as "rt".
	 */
	public static enum Attribute {
		/**
		 * Each constant pairs a SQL column with an order key and an app-log key, e.g. cpu gives
		 * threshold "st.cputime", order key "cpu" and the app-log cputime key.
		 */
		avgrt("responsetime","rt",APMInsightConstants.APM_APPLOG_KEYS.responsetime.name()),
		cpu("cputime","cpu",APMInsightConstants.APM_APPLOG_KEYS.cputime.name()),
		ext("extcompcount","extcount",APMInsightConstants.APM_APPLOG_KEYS.externalcomponentcount.name()),
		exc("exccount","exccount",APMInsightConstants.APM_APPLOG_KEYS.exceptioncount.name()),
		sql("sqltime","sqltime",APMInsightConstants.APM_APPLOG_KEYS.sqltime.name()),
		bytesout("bytesout","bytesout",APMInsightConstants.APM_APPLOG_KEYS.bytesout.name()),
		mem("memalloc","memalloc",APMInsightConstants.APM_APPLOG_KEYS.memoryallocated.name()),
		bytesin("bytesin","bytesin",APMInsightConstants.APM_APPLOG_KEYS.bytesin.name()),
		dtcount("distributedtracecount","distributedtracecount",APMInsightConstants.APM_APPLOG_KEYS.distributedtracecount.name()),
		ct("collectiontime","ct",APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime.name());


		/**
		 * Prefixed onto every threshold column name in the constructor, giving the qualified form
		 * such as "st.sqltime".
		 */
		public static final String TABLEALIAS = "st";
		public static final String DELIMITER = ".";

		private String queryThresholdName = null;
		private String queryOrderBy = null;
		private String applogKey = null;

		Attribute(String queryThresholdName, String orderBy,String key) {
			this.queryThresholdName = TABLEALIAS+DELIMITER+queryThresholdName;
			queryOrderBy = orderBy;
			this.applogKey=key;
		}

		public String getQueryThresholdName () {
			return queryThresholdName;
		}

		public String getQueryOrderBy () {
			return queryOrderBy;
		}
		
		public String getApplogKey(){
			return applogKey;
		}
	}

	/**
	 * Counter for synthetic ids of placeholder spans. Each placeholder takes the next lower value,
	 * so after a reset to -1 the first placeholder gets -2, the next -3, and so on.
	 * getNestedJSONTraceFormat resets it at the end of each tree, and constructAllTraceJSON
	 * decrements it as well.
	 */
	public static Long dtIndex = -1L;

	/**
	 * Immutable map from TraceType to the code string handed to query templates. ALL maps to
	 * "0,1", the codes of the other two kinds joined by a comma.
	 */
	private static final Map<TraceType,String> TRACE_TYPE_MAP;
	static {
		EnumMap<TraceType,String> tempTraceTypeMap = new EnumMap<TracesDataHelper.TraceType,String>(TraceType.class);
		tempTraceTypeMap.put(TraceType.ALL, "0,1");
		tempTraceTypeMap.put(TraceType.SLOW_TRANSACTION, "0");
		tempTraceTypeMap.put(TraceType.ERRORS,"1");
		// Wrapped unmodifiable so the shared static map cannot be changed after class
		// initialization.
		TRACE_TYPE_MAP = Collections.unmodifiableMap(tempTraceTypeMap);
	}

	/**
	 * Delegates with TraceType.ALL, so the type code sent to the query is "0,1". txnIds is passed
	 * through as the match parameter, and page selects the row offset.
	 */
	public static List<Object[]> getSlowTransactionTraces(long parentId, RequestInfo requestInfo, String txnIds,int page) throws Exception{
		return getTraces(parentId, requestInfo, TraceType.ALL, txnIds,page);
	}

	/**
	 * Sets the list size on the caller's RequestInfo before delegating, so the change stays
	 * visible to the caller afterwards. The request's scope id becomes the parent id, and page 0
	 * is used.
	 */
	public static List<Object[]> getOtherTraces(RequestInfo requestInfo,Long txnId,int limit) throws Exception{
		requestInfo.setListSize(limit);
		return getOtherTraces(txnId, requestInfo.getScopeId(), requestInfo, TraceType.ALL);
	}

	/**
	 * Same pattern as the other getOtherTraces convenience method: it mutates the caller's list
	 * size, uses the scope id as parent and fetches the first page of traces carrying excId.
	 */
	public static List<Object[]>  getOtherExcTraces(RequestInfo requestInfo,Long excId,Long txnId,int limit) throws Exception{
		requestInfo.setListSize(limit);
		return getOtherExcTraces(excId,txnId, requestInfo.getScopeId(), requestInfo, TraceType.ALL);
	}

	/**
	 * Same path as getSlowTransactionTraces but with TraceType.ERRORS, so only the "1" code is
	 * requested.
	 */
	public static List<Object[]> getErrorTraces(long parentId, RequestInfo requestInfo, String txnIds,int page) throws Exception{
		return getTraces(parentId, requestInfo, TraceType.ERRORS, txnIds,page);
	}

	/**
	 * Routes to the get.all.distributedtraces template with TraceType.ALL.
	 */
	public static List<Object[]> getDistributedTraces(long parentId,RequestInfo requestInfo,String txnIds,int page) throws Exception{
		return getDistributedTraces(parentId, requestInfo, TraceType.ALL, txnIds, page);
	}

	/**
	 * Builds and runs the paged trace-list query. The request attribute picks the threshold column
	 * and defaults to response time. sortKey picks the ORDER BY column and defaults to the same
	 * attribute. Serverless scope, group views (custom "isGroup") and the plain case each use
	 * their own template. The custom threshold comes from ATTRIBUTE_TH through getAsLong.
	 */
	private static List<Object[]> getTraces(long parentId, RequestInfo requestInfo, TraceType traceType,String matchTxnIds,int page) throws Exception{
		Attribute traceAttribute = (requestInfo.getAttribute() != null) ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;		 
		Attribute sortAttribute = (requestInfo.getCustom("sortKey") != null) ? Enum.valueOf(Attribute.class, (String)requestInfo.getCustom("sortKey")) : traceAttribute;
		String sortOrder = getSortOrder(requestInfo);
		// Cloned so that setting the table and data type here does not alter the partition context
		// held by the request.
		PartitionContext context = (PartitionContext) requestInfo.getPartitionContext().clone();
		context.setDataTableType(APMDataTableType.TRACE_INFO);
		context.setDataType(DataType.META);
		int limit = requestInfo.getListSize();
		Long[] timeWindow = requestInfo.getTimePair();

		String parentIdParam = processParamsForApp(parentId, requestInfo);
		String attribute = traceAttribute.getQueryThresholdName();
		long threshold = StringUtils.getAsLong((Object) requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
		String orderBy = sortAttribute.getQueryOrderBy();
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context,timeWindow);
		// Positional parameters: a leading null slot, parent id, transaction match, window start
		// and end, type code, attribute column, threshold, order column and direction. The group
		// branch below rebuilds the array with the key transaction id in the second slot and no
		// match value, so the two layouts differ.
		Object[] queryParams = { null, parentIdParam,matchTxnIds, timeWindow[0],timeWindow[1],TRACE_TYPE_MAP.get(traceType), attribute, threshold, orderBy, sortOrder};		
		String query = "";
		// Serverless scope uses the alltraces.withparams template. Group views first resolve
		// matchTxnIds to its TransactionInfo so the key transaction id can be queried. Everything
		// else uses get.alltraces.
		if(requestInfo.getScope().equals(ResourceType.SERVERLESS)) {
			query = qC.constructQuery("get.alltraces.withparams", context, queryParams,new Object[] {null,orderBy,sortOrder});
		}else if (StringUtils.getAsBoolean((Object) requestInfo.getCustom("isGroup"))){
			TransactionInfo txnInfo=APMInsightDBUtil.getTxnInfoById(matchTxnIds, requestInfo.getApplicationId());
			 queryParams = new Object[]{null, txnInfo.getKeyTransactionId(), parentIdParam, timeWindow[0], timeWindow[1], TRACE_TYPE_MAP.get(traceType), attribute, threshold, orderBy, sortOrder};
			query=qC.constructQuery("get.traces.in.group", context, queryParams,new Object[] {null,orderBy,sortOrder});
		}else {
			query = qC.constructQuery("get.alltraces", context, queryParams,new Object[] {null,orderBy,sortOrder});
		}
		
		APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch all traces is " + query);

		// The row cap is the list size, or 50 when that is zero or less, and page*limit is passed
		// as the starting row. For example, list size 20 and page 2 give a cap of 20 starting at
		// row 40. Rows come back as Object[] through ListOfFillableArrayHandler on the raw-data
		// adapter.
		return (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, ((limit > 0) ? limit : 50), (page*limit), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE.booleanValue()), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
	}

	/**
	 * Same flow as the paged getTraces but for distributed traces through one template. The
	 * parameter array has an extra 0 after the type code, so the attribute, threshold and order
	 * values sit one slot later than in getTraces.
	 */
	private static List<Object[]> getDistributedTraces(long parentId,RequestInfo requestInfo,TraceType traceType,String matchTxnIds,int page)throws Exception{
		PartitionContext context = (PartitionContext) requestInfo.getPartitionContext().clone();
		context.setDataTableType(APMDataTableType.TRACE_INFO);
		context.setDataType(DataType.META);
		int limit = requestInfo.getListSize();
		Long[] timeWindow = requestInfo.getTimePair();
		String parentIdParam = processParamsForApp(parentId, requestInfo);
		Attribute traceAttribute = (requestInfo.getAttribute() != null) ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;
		Attribute sortAttribute = (requestInfo.getCustom("sortKey") != null) ? Enum.valueOf(Attribute.class, (String)requestInfo.getCustom("sortKey")) : traceAttribute;
		String sortOrder = getSortOrder(requestInfo);
		String attribute = traceAttribute.getQueryThresholdName();
		long threshold = StringUtils.getAsLong((Object) requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
		String orderBy = sortAttribute.getQueryOrderBy();
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context,timeWindow);
		Object[] queryParams = {null,parentIdParam,matchTxnIds, timeWindow[0],timeWindow[1],TRACE_TYPE_MAP.get(traceType), 0, attribute, threshold, orderBy, sortOrder};
		String query = qC.constructQuery("get.all.distributedtraces", context, queryParams,new Object[] {null,orderBy,sortOrder});
		APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch all traces is " + query);
		return (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, ((limit > 0) ? limit : 50), (page*limit), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE.booleanValue()), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());

	}

	/**
	 * Unpaged variant. It passes the list size into the get.alltraces.bytxnlimit template as a
	 * query parameter instead of limiting rows in the call, then reads every returned row with
	 * getAsListOfArray.
	 */
	private static List<Object[]> getTraces(RequestInfo requestInfo, TraceType traceType,String matchTxnIds) throws Exception{
		Long parentId = requestInfo.getScopeId();
		PartitionContext context = (PartitionContext) requestInfo.getPartitionContext().clone();
		context.setDataTableType(APMDataTableType.TRACE_INFO);
		context.setDataType(DataType.META);
		int limit = requestInfo.getListSize();
		Long[] timeWindow = requestInfo.getTimePair();
		String parentIdParam = processParamsForApp(parentId, requestInfo);
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context,timeWindow);
		Object[] queryParams = {null, parentIdParam,matchTxnIds, timeWindow[0],timeWindow[1], TRACE_TYPE_MAP.get(traceType), limit};		
		String query = qC.constructQuery("get.alltraces.bytxnlimit", context, queryParams);
		APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch all traces is " + query);

		return (List<Object[]>) SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
	}

	/**
	 * First-page convenience overload.
	 */
	public static List<Object[]> getOtherTraces(long traceId, long parentId,RequestInfo requestInfo,TraceType traceType) throws Exception {
		return getOtherTraces(traceId, parentId, requestInfo, traceType, 0);
	}

	/**
	 * Lists other traces of the same transaction, ordered by sortKey or, when none is given, by
	 * collection time (Attribute.ct). Group and background-group resources use the group template,
	 * keyed by the resource's key transaction id, and get no traceId. Every other resource uses
	 * the trace-id template, with traceId in the third slot.
	 */
	public static List<Object[]> getOtherTraces(long traceId, long parentId,RequestInfo requestInfo,TraceType traceType,int page) throws Exception{

		PartitionContext context = (PartitionContext) requestInfo.getPartitionContext().clone();
		context.setDataTableType(APMDataTableType.TRACE_INFO);
		context.setDataType(DataType.META);
		Attribute sortAttribute = (requestInfo.getCustom("sortKey") != null) ? Enum.valueOf(Attribute.class, (String)requestInfo.getCustom("sortKey")) : Attribute.ct;
		String sortOrder = getSortOrder(requestInfo);
		int limit = requestInfo.getListSize();
		Long[] timeWindow = requestInfo.getTimePair();
		long rtThreshold = StringUtils.getAsLong((Object) requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));

		String queryString = null;
		Object[] queryParams = null;
		// Covers exactly the two group resource types; any other type takes the trace-id branch.
		Boolean isGroupData = requestInfo.getResourceType().equals(ResourceType.GROUP_TRANSACTION) || requestInfo.getResourceType().equals(ResourceType.BGT_GROUP_TRANSACTION);
		if(isGroupData) {
			TransactionInfo txnInfo=APMInsightDBUtil.getTxnInfoById(requestInfo.getResourceId(), requestInfo.getApplicationId());
			queryString = "get.grouptxn.othertraces.bytraceid";
			queryParams = new Object[]{null, txnInfo.getKeyTransactionId(), processParamsForApp(parentId, requestInfo), timeWindow[0],timeWindow[1], TRACE_TYPE_MAP.get(traceType), rtThreshold, sortAttribute.getQueryOrderBy(), sortOrder};

		} else {
			queryString = "get.othertraces.bytraceid";
			queryParams = new Object[]{null, processParamsForApp(parentId, requestInfo), traceId,timeWindow[0],timeWindow[1], TRACE_TYPE_MAP.get(traceType), rtThreshold, sortAttribute.getQueryOrderBy(), sortOrder};
		}

		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context,timeWindow);

		String query = qC.constructQuery(queryString, context, queryParams,new Object[] {null,sortAttribute.getQueryOrderBy(),sortOrder});

		APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch other traces of the transaction is " + query);

		// Same paging rule as getTraces: cap of list size or 50, starting at page*limit.
		List<Object[]> tracesList = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, ((limit > 0) ? limit : 50), (page*limit), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE.booleanValue()), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		APMInsightLogger.getClientLogger().log(Level.FINE, "Other traces of the transaction are " + tracesList.toArray().toString());
		return tracesList;
	}

	public static List<Object[]> getOtherExcTraces(long excId,long txnId,long parentId,RequestInfo requestInfo,TraceType traceType) throws Exception {
		return getOtherExcTraces(excId, txnId, parentId, requestInfo, traceType, 0);
	}

	/**
	 * Lists a transaction's traces that carry a given exception. excId sits in the eighth slot,
	 * after the threshold, and ordering defaults to collection time when no sortKey is sent.
	 */
	public static List<Object[]> getOtherExcTraces(long excId,long txnId,long parentId,RequestInfo requestInfo,TraceType traceType,int page) throws Exception{

		PartitionContext context = (PartitionContext) requestInfo.getPartitionContext().clone();
		context.setDataTableType(APMDataTableType.TRACE_INFO);
		context.setDataType(DataType.META);
		Attribute sortAttribute = (requestInfo.getCustom("sortKey") != null) ? Enum.valueOf(Attribute.class, (String)requestInfo.getCustom("sortKey")) : Attribute.ct;
		String sortOrder = getSortOrder(requestInfo);
		int limit = requestInfo.getListSize();
		Long[] timeWindow = requestInfo.getTimePair();
		long rtThreshold = StringUtils.getAsLong((Object) requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context,timeWindow);
		Object[] queryParams = {null, processParamsForApp(parentId, requestInfo),txnId,timeWindow[0],timeWindow[1], TRACE_TYPE_MAP.get(traceType),rtThreshold,excId, sortAttribute.getQueryOrderBy(), sortOrder};
		String query = qC.constructQuery("get.exctraces.bytxnid", context, queryParams,new Object[] {null,sortAttribute.getQueryOrderBy(),sortOrder});

		APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch other exc traces of the transaction is " + query);

		List<Object[]> tracesList = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, ((limit > 0) ? limit : 50), (page*limit), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE.booleanValue()), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		APMInsightLogger.getClientLogger().log(Level.FINE, "Other Exc traces of the transaction are " + tracesList.toArray().toString());
		return tracesList;
	}

	public static List<Object[]> getSlowTraces(long traceId, long parentId,RequestInfo requestInfo,TraceType traceType) throws Exception {
		return getSlowTraces(traceId, parentId, requestInfo, traceType, 0);
	}

	/**
	 * Like getOtherTraces, but ordering defaults to response time (Attribute.avgrt) and the
	 * non-group case uses get.slowtraces.bytraceid. The query constructor is built from the
	 * TRACE_INFO META lookup info for the application, while the cloned context is still passed to
	 * constructQuery.
	 */
	public static List<Object[]> getSlowTraces(long traceId, long parentId,RequestInfo requestInfo,TraceType traceType,int page) throws Exception{

		PartitionContext context = (PartitionContext) requestInfo.getPartitionContext().clone();
		context.setDataTableType(APMDataTableType.TRACE_INFO);
		context.setDataType(DataType.META);
		Attribute sortAttribute = (requestInfo.getCustom("sortKey") != null) ? Enum.valueOf(Attribute.class, (String)requestInfo.getCustom("sortKey")) : Attribute.avgrt;
		String sortOrder = getSortOrder(requestInfo);
		int limit = requestInfo.getListSize();
		Long[] timeWindow = requestInfo.getTimePair();
		long rtThreshold = StringUtils.getAsLong((Object) requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
		String queryString = null;
		Object[] queryParams = null;
		Boolean isGroupData = requestInfo.getResourceType().equals(ResourceType.GROUP_TRANSACTION) || requestInfo.getResourceType().equals(ResourceType.BGT_GROUP_TRANSACTION);
		if(isGroupData) {
			TransactionInfo txnInfo=APMInsightDBUtil.getTxnInfoById(requestInfo.getResourceId(), requestInfo.getApplicationId());
			queryString = "get.grouptxn.othertraces.bytraceid";
			queryParams = new Object[]{null, txnInfo.getKeyTransactionId(), processParamsForApp(parentId, requestInfo), timeWindow[0],timeWindow[1], TRACE_TYPE_MAP.get(traceType), rtThreshold, sortAttribute.getQueryOrderBy(), sortOrder};

		} else {
			queryString = "get.slowtraces.bytraceid";
			queryParams = new Object[]{null, processParamsForApp(parentId, requestInfo), traceId,timeWindow[0],timeWindow[1], TRACE_TYPE_MAP.get(traceType), rtThreshold, sortAttribute.getQueryOrderBy(), sortOrder};
		}
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(APMDataTableType.TRACE_INFO.getLookupInfo(DataType.META, context.getApplicationId()),timeWindow);
		String query = qC.constructQuery(queryString, context, queryParams,new Object[] {null,sortAttribute.getQueryOrderBy(),sortOrder});

		APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch other traces of the transaction is " + query);

		List<Object[]> tracesList = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, ((limit > 0) ? limit : 50), (page*limit), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE.booleanValue()), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		APMInsightLogger.getClientLogger().log(Level.FINE, "slow traces of the transaction are " + tracesList.toArray().toString());
		return tracesList;
	}

	/**
	 * Normalizes the sortOrder custom value. Only "asc" in any letter case, optionally surrounded
	 * by spaces, gives "ASC". Null, "desc" or any other text gives "DESC". Because one of two
	 * fixed literals is always returned, the raw request text never reaches the ORDER BY position.
	 */
	private static String getSortOrder(RequestInfo requestInfo) {
		String sortOrder = (String) requestInfo.getCustom("sortOrder");
		if (sortOrder != null && "ASC".equalsIgnoreCase(sortOrder.trim())) {
			return "ASC";
		}
		return "DESC";
	}


    /**
     * Queries distinct slow transactions across the raw web, background and both group time tables
     * whose partitions cover the window. Callers read column 0 of each row as the transaction id
     * and column 1 as its average response time. The cap is a fixed 50 rows, independent of the
     * request's list size.
     */
    public static List getDistinctSlowTransactions(long parentId, RequestInfo requestInfo, String matchIds) throws Exception {
        PartitionContext context = (PartitionContext) requestInfo.getPartitionContext().clone();
        Long[] timeWindow = requestInfo.getTimePair();
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context, timeWindow);

        Object parentIdParam = processParamsForApp(parentId, requestInfo);

        Object[] queryParams = {null, parentIdParam, matchIds, timeWindow[0], timeWindow[1]};

        // Each getTables call returns the partition tables of one raw data type that cover the
        // window. The four lists are merged so that one query can span all of them.
        String[] wtTableNames = DefaultPartitionHandler.getTables(APMDataTableType.WT_APDEX_DATA, DataType.RAW, context.getApplicationId(), timeWindow[0], timeWindow[1]);
        String[] bgtTableNames = DefaultPartitionHandler.getTables(APMDataTableType.BGT_TIME_DATA, DataType.RAW, context.getApplicationId(), timeWindow[0], timeWindow[1]);
        String[] wtGroupTableNames = DefaultPartitionHandler.getTables(APMDataTableType.WT_GROUP_APDEX_DATA, DataType.RAW, context.getApplicationId(), timeWindow[0], timeWindow[1]);
        String[] bgtGroupTableNames = DefaultPartitionHandler.getTables(APMDataTableType.BGT_GROUP_TIME_DATA, DataType.RAW, context.getApplicationId(), timeWindow[0], timeWindow[1]);

        Object[] arrays = Utils.mergeArrays(Utils.mergeArrays(wtTableNames, bgtTableNames), Utils.mergeArrays(wtGroupTableNames, bgtGroupTableNames));
        // The CSV round trip turns the merged Object[] into the String[] that constructQuery
        // takes.
        String[] tablesNames = StringUtils.getAsArrayFromCSV(StringUtils.getAsCSV(arrays, false));

        String query = qC.constructQuery("get.distinct.slowtransactionids", tablesNames, queryParams, 0, null);
        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch distinct slow transactions is " + query);
        return (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, 50, new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }

    /**
     * Joins each trace row with its transaction's configuration and average response time. An
     * empty traces list returns at once. When transactionAvgRts is null, every row is left out and
     * the result is empty. Rows with a non-positive id, or with no stored TransactionInfo, are
     * skipped; the missing-info case is logged.
     */
    public static List<Object[]> appendConfigInfoandAvgrt(List<Object[]> traces, List<Object[]> transactionAvgRts, long applicationId) throws Exception {
        List<Object[]> rowsWithConfigData = new ArrayList<>();
        JSONParser parser = new JSONParser();
        if (traces.size() < 1) {
            return rowsWithConfigData;
        }

        // Map keyed by transaction id as a string, holding JSON text that JSONConverter turns back
        // into TransactionInfo.
        Map configData = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
        Map<Object, Object> transAvgRtsMap = new HashMap<>();
        if (transactionAvgRts != null) {
            for (Object[] transRow : transactionAvgRts) {
                // Averages are keyed by the raw column-0 value, and lookups below use trace[0]
                // unconverted, so both must be the same Java type for HashMap equality to match.
                transAvgRtsMap.put(transRow[0], transRow[1]);
            }

            for (Object[] trace : traces) {
                Long id = StringUtils.getAsLong(trace[0]);
                if (id > 0) {
                    String jsonString = (String) configData.get(id.toString());
                    TransactionInfo txnInfo = (TransactionInfo) JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
                    if (txnInfo != null) {
                        // The output row is one slot longer than the input. With a 16-element
                        // trace, slot 0 gets the transaction JSON instead of the id, trace[1..14]
                        // fill slots 1..14, slot 15 gets the average, and slot 16 gets the parsed
                        // trace[15].
                        Object[] filledData = new Object[trace.length + 1];
                        filledData[0] = txnInfo.getDataAsJSON(true);
                        System.arraycopy(trace, 1, filledData, 1, trace.length - 2);
                        filledData[filledData.length - 2] = transAvgRtsMap.get(trace[0]);
                        // Slots 12, 13 and 14 are converted to Double, so the row needs at least
                        // 15 slots, meaning an input row of 14 or more elements.
                        filledData[12] = StringUtils.getAsDouble(filledData[12]);
                        filledData[13] = StringUtils.getAsDouble(filledData[13]);
                        filledData[14] = StringUtils.getAsDouble(filledData[14]);
                        try {
                            // The last trace element is formatted by castAndFormatParameterString
                            // and parsed as JSON. Text that fails to parse becomes an empty
                            // JSONObject, so the row is still kept.
                            filledData[filledData.length - 1] = parser.parse(castAndFormatParameterString(trace[trace.length - 1]));
                        } catch (ParseException e) {
                            filledData[filledData.length - 1] = new JSONObject();
                        }
                        rowsWithConfigData.add(filledData);
                    } else {
                        APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to find txnInfo for :: " + id);
                    }
                }
            }
        }
        return rowsWithConfigData;
    }

    /**
     * Expands the tree depth-first. Each span gets its children from the static traceList by
     * parent id, except distributed-trace spans, which get one "LOAD-SPAN" placeholder child.
     * Placeholders carry an empty child list, so the recursion stops at them. This method reads
     * and writes static state and is only called from inside getNestedJSONTraceFormat's
     * synchronized block.
     */
    private static void constructTraceJSON(List<SpanData> children) {
        if (children.size() == 0) {
            return;
        }
        for (SpanData span : children) {
            if (span.isDtTrace() != null && span.isDtTrace()) {
                // The placeholder has parent -1 and a loading label. Its id is produced by
                // decrementing dtIndex inside the argument list, so the first placeholder after a
                // reset gets -2.
                SpanData sd = new SpanData(-1L, null, dtIndex = dtIndex - 1, "LOAD-SPAN", "Fetching Trace Data ....", null, null, new ArrayList<>(), null, null, null, null, null, null, null, null, null, null, null, null);
                // The double-brace initializer creates an anonymous ArrayList holding just the
                // placeholder. sd is effectively final, so the initializer can capture it.
                span.setChildren(new ArrayList<SpanData>() {{
                    add(sd);
                }});
            } else {
                span.setChildren(getChildren(span.getId()));
            }
            constructTraceJSON(span.getChildren());
        }
    }

    /**
     * Linear scan of traceList for spans whose parent id equals metricId, keeping list order.
     * Building a whole tree this way costs on the order of n squared comparisons for n spans.
     */
    private static List<SpanData> getChildren(long metricId) {
        return traceList.stream().filter(spanData -> spanData.getParentId() == metricId).collect(Collectors.toList());
    }

    /**
     * Computes timeline bounds and filter options over the static traceList. The start is the
     * earliest span time and the end is the largest time plus total. The eight x-axis ticks start
     * at the minimum and step by a floor-divided eighth of the range: min 1000 and max 1803 give a
     * step of 100 and ticks 1000 through 1700. Components are listed once each in first-seen
     * order.
     */
    private static JSONObject getTraceMetaData() {
        JSONObject metaData = new JSONObject();
        JSONArray tickValuesForXaxis = new JSONArray();
        JSONArray filterOptions = new JSONArray();
        // get(0) requires at least one span; an empty list throws IndexOutOfBoundsException here.
        SpanData firstNode = traceList.get(0);
        long minStartTime = firstNode.getTime();
        long maxEndTime = 0;
        int index = 0;
        boolean isUninstrumentCodePresent = false;
        for (SpanData span : traceList) {
            if (span.getTime() < minStartTime) {
                minStartTime = span.getTime();
            }
            if (span.getTime() + span.getTotal() > maxEndTime) {
                maxEndTime = span.getTime() + span.getTotal();
            }
            if (!span.getComponent().isEmpty() && !filterOptions.contains(span.getComponent())) {
                filterOptions.add(span.getComponent());
            }
            // An empty component on any span after the root marks uninstrumented code; the root
            // itself is excluded by the index check.
            if (span.getComponent().isEmpty() && index != 0) {
                isUninstrumentCodePresent = true;
            }
            index++;
        }
        long difference = (maxEndTime - minStartTime) / 8;
        for (int i = 0; i < 8; i++) {
            tickValuesForXaxis.add(minStartTime + (i * difference));
        }
        metaData.put("min_starttime", minStartTime);
        metaData.put("max_endtime", maxEndTime);
        metaData.put("span_count", traceList.size());
        metaData.put("tick_values_for_xaxis", tickValuesForXaxis);
        metaData.put("component_filter_options", filterOptions);
        metaData.put("uninstrumented_code", isUninstrumentCodePresent);
        return metaData;
    }

    /**
     * Builds the nested span tree for a stored trace. The custom applogs_data flag chooses between
     * app-log and database lookup of the trace details. The stored trace file for that instance is
     * read, and its first element is parsed into spans. Exceptions inside the try are logged, and
     * the JSON built so far, possibly empty, is returned.
     */
    public static JSONObject getNestedJSONTraceFormat(RequestInfo rInfo) {
        // Read before the try, so a missing traceInfoId throws NullPointerException to the caller
        // instead of being logged.
        String traceInfoId = rInfo.getCustom("traceInfoId").toString();
        JSONObject json = new JSONObject();


        try {
            long applicationId = rInfo.getApplicationId();
            // applogs_data is unboxed, so it must be present as a Boolean; a missing value throws
            // NullPointerException, which the catch below logs.
            Map traceDetails = (Boolean) rInfo.getCustom("applogs_data") ? getTraceDetailsFromAppLogs(traceInfoId, applicationId) : getTraceDetails(traceInfoId, applicationId, rInfo.getTimePair());
            long instanceId = StringUtils.getAsLong(traceDetails.get("instanceid"));

            // The stored trace must be a List whose first element is the span array; any other
            // shape throws a ClassCastException, which is logged.
            JSONArray traceData = (JSONArray) ((List<?>) TransactionTraceFileAPI.getStoredTraceInfo(instanceId, traceDetails)).get(0);
            // The class lock guards traceList, rootSpan and dtIndex for the whole sequence, from
            // parsing spans to resetting the counter, so two concurrent requests cannot interleave
            // their span lists.
            synchronized (TracesDataHelper.class) {
            traceList = SpanData.fromJSON(traceData);
            SpanData root = traceList.get(0);
            // The root is copied with its first-level children attached and with span id, peer
            // instance id and dt time left null. Deeper levels are filled by constructTraceJSON on
            // that child list.
            rootSpan = new SpanData(root.getParentId(), root.getExclusive(), root.getId(), root.getComponent(), root.getName(), root.getTotal(), root.getTime(), getChildren(root.getId()), root.isHasSQL(), root.isHasSqlTrace(), root.getSqlIdx(), root.isHasExcTrace(), root.getExcIdx(), root.isHasExtInfo(), root.getExtInfoIdx(), root.isDtTrace(), root.getDtIdx(), null, null, null);
            constructTraceJSON(rootSpan.getChildren());
            json.put("meta_data", getTraceMetaData());
            json.put("nested_trace", JSONConverter.getDataAsJSONExcludingNull(rootSpan));
            // Resets the placeholder counter so the next tree again starts placeholders at -2.
            dtIndex = -1L;
            }
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to fetch nested trace details.", e);
        }
        return json;
    }

    /**
     * Returns full details of one trace. A non-null trace_id takes the all-traces app-log path in
     * getAllTraceDetails. Otherwise the traceInfoId custom value locates the trace details, and
     * the stored trace file supplies the trace body, SQL list, component summaries and optional
     * extras. Failures inside the try are logged, and whatever was already put into json is
     * returned.
     */
    public static JSONObject getTraceDetails(RequestInfo rInfo, String trace_id, String sid, String resourceId) throws Exception {
        if (trace_id != null) {
            return getAllTraceDetails(rInfo, trace_id, sid, resourceId);
        }

        JSONObject json = new JSONObject();

        String traceInfoId = rInfo.getCustom("traceInfoId").toString();
        try {
            long applicationId = rInfo.getApplicationId();
            int lastIndex = traceInfoId.lastIndexOf("_");
            // traceInfoId ends with the collection time after its last underscore: "7_42_90000"
            // gives 90000. The same instance_transaction_time form is rebuilt below for
            // distributed traces.
            long collectionTime = StringUtils.getAsLong(traceInfoId.substring(lastIndex + 1));

            Map traceDetails = null;
            // App logs are used when the request asks for them or when the collection time is
            // older than the META retention period, measured back from now. If that yields
            // nothing, the database lookup runs as a fallback.
            boolean useAppLogs = (Boolean) rInfo.getCustom("applogs_data") || collectionTime < System.currentTimeMillis() - DataType.META.getRetentionPeriod();
            if (useAppLogs) {
                traceDetails = getTraceDetailsFromAppLogs(traceInfoId, applicationId);
            }
            if (!useAppLogs || traceDetails == null || traceDetails.isEmpty()) {
                traceDetails = getTraceDetails(traceInfoId, applicationId, rInfo.getTimePair());
            }
            long instanceId = StringUtils.getAsLong(traceDetails.get("instanceid"));


            Object traceDataObj = TransactionTraceFileAPI.getStoredTraceInfo(instanceId, traceDetails);
            // Transaction info is looked up from the transactionid in the trace details and is
            // always added; instance info is added only for application or instance scope.
            TransactionInfo transactionInfoData = APMInsightDBUtil.getTransactionInfo(StringUtils.getAsLong(traceDetails.get("transactionid")), applicationId, null);

            if (rInfo.getScope().equals(ResourceType.APPLICATION) || rInfo.getScope().equals(ResourceType.INSTANCE)) {
                ApplicationInfo applicationInfoData = APMInsightDBUtil.getApplicationInfo(applicationId);
                json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.instance_info.name(), applicationInfoData.getInstanceInfoById(instanceId).getDataAsJSON(true));
            }
            json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.transaction_info.name(), transactionInfoData.getDataAsJSON(true));

            JSONObject traceData = new JSONObject();
            if (traceDataObj instanceof List) {
                List traceDataList = (List) traceDataObj;
                // Positions 0 to 3 hold the trace, sqls, slowest components and components
                // breakup. Positions 4 to 10 are optional and each one is guarded by its own size
                // check.
                if (traceDataList.size() >= 4) {
                    traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.trace.name(), traceDataList.get(0));
                    traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.sqls.name(), traceDataList.get(1));
                    // The SQL count is written back into traceDetails, which becomes trace_details
                    // through TxnTraceInfo at the end.
                    traceDetails.put(APMInsightAPIConstants.COMMON_DATA_KEYS.db_query_count.name(), ((List<?>) traceDataList.get(1)).size());
                    traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.slowest_components.name(), traceDataList.get(2));
                    traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.components_breakup.name(), traceDataList.get(3));
                    // The slowest-components chart is built from position 2, mapping each entry's
                    // metric to its exclusive time.
                    traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.slowest_components_graph.name(), GraphsAPI.getGraphInstance(rInfo).getSplitupChart(GraphDataHelper.constrMap((JSONArray) traceDataList.get(2), "metric", "exclusive"), GraphInterface.GraphType.RESPONSETIMESPLITUP));
                    if (traceDataList.size() > 4 && traceDataList.get(4) != null) {
                        traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.stack_trace.name(), traceDataList.get(4));
                    }
                    if (traceDataList.size() > 5 && traceDataList.get(5) != null) {
                        // Parameters that include a custom or header section pass through
                        // removeMatchedElements before being returned as http_args.
                        HashMap httpInputParam = (HashMap) traceDataList.get(5);
                        if (httpInputParam.containsKey("Custom Parameters") || httpInputParam.containsKey("http_headers")) {
                            httpInputParam = APMInsightClientUtilAPI.removeMatchedElements(httpInputParam);
                        }
                        traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.http_args.name(), httpInputParam);
                    }
                    // miData stays null when the list has fewer than seven entries, and
                    // additional_metrics is then put with a null value.
                    Map miData = null;
                    if (traceDataList.size() >= 7) {
                        miData = (Map) traceDataList.get(6);
                        // External-component names come from miData's ext_components: for a map
                        // value its keys are taken, otherwise the outer key itself. Position-3
                        // entries whose component is one of those names and whose exclusive time
                        // is not negative are summed per name, e.g. entries of 30 and 12 for one
                        // name give 42.
                        if (miData != null && miData.containsKey("ext_components")) {
                            JSONArray extComponentsArr = (JSONArray) traceDataList.get(3);
                            if (extComponentsArr != null && !extComponentsArr.isEmpty()) {
                                Set<String> extCompNames = new HashSet();
                                Map<String, Double> extComponents = new HashMap();
                                Map extComp = (Map) miData.get("ext_components");
                                for (Object key : extComp.keySet()) {
                                    Object value = extComp.get(key);
                                    if (value instanceof Map) {
                                        extCompNames.addAll(((Map) value).keySet());
                                    } else {
                                        extCompNames.add(String.valueOf(key));
                                    }
                                }
                                for (Object comp : extComponentsArr) {
                                    Map<String, Object> compMap = (Map<String, Object>) comp;
                                    String compName = (String) compMap.get("component");
                                    Double compRt = StringUtils.getAsDouble(compMap.get("exclusive"));
                                    if (extCompNames.contains(compName) && compRt >= 0.0) {
                                        extComponents.put(compName, compRt + (extComponents.containsKey(compName) ? extComponents.get(compName) : 0.0));
                                    }
                                }
                                traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.ext_components.name(), GraphsAPI.getGraphInstance(rInfo).getSplitupChart(extComponents, GraphInterface.GraphType.RESPONSETIMESPLITUP));
                            }
                        }
                    }
                    traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.additional_metrics.name(), miData);

                    Map remoteCalls = null;
                    if (traceDataList.size() >= 8) {
                        remoteCalls = (Map)traceDataList.get(7);
                        if (remoteCalls != null) {
                            traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.remote_calls.name(), remoteCalls);
                        }
                    }

                    if (traceDataList.size() >= 9) {
                        JSONArray excArray = (JSONArray) traceDataList.get(8);
                        if (excArray != null) {
                            traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.exceptions.name(), excArray);
                        }
                    }

                    if (traceDataList.size() >= 10) {
                        JSONArray dtArray = (JSONArray) traceDataList.get(9);
                        if (dtArray != null) {
                            // Skip-grouping keywords come from the application's agent
                            // configuration under transaction.keyword.skip.grouping; no
                            // configuration, or an empty value, means no keywords.
                            AgentConfigInfo agentConfig = APMInsightDBUtil.getAgentConfigForApplicationId(applicationId);
                            String skipGroupingTxnPattern="";
                            if(agentConfig!=null){
                                skipGroupingTxnPattern=(String)agentConfig.getAgentSpecificConfig().get("transaction.keyword.skip.grouping");
                            }

                            if (StringUtils.isEmptyString(skipGroupingTxnPattern)) {
                                skipGroupingTxnPattern="";
                            }else {
                                // Turns a comma list of keywords into a negative lookahead that
                                // rejects a path segment equal to any keyword: "a,b" becomes
                                // "(?!a(\/|\z)|b(\/|\z))". With no keywords the lookahead is an
                                // empty string.
                                skipGroupingTxnPattern=skipGroupingTxnPattern+"(\\/|\\z)";
                                skipGroupingTxnPattern="(?!"+skipGroupingTxnPattern.replaceAll(",","(\\\\/|\\\\z)|")+")";
                            }
                            int id = 0;
                            for(Object eachTrace : dtArray) {
                                JSONObject eachObj = (JSONObject) eachTrace;
                                // Stops the whole loop at the first entry that already has a
                                // txn_id or whose instance id is -1; entries after it are left
                                // unchanged.
                                if(eachObj.get("txn_id")!=null || StringUtils.getAsLong((Object)eachObj.get("instance_id"))==-1) {
                                    break;
                                }
                                id++;
                                String dtTransactionName = (String) eachObj.get("txn_name");
                                // start_time and instance_id must be Long values in the JSON, or
                                // the casts throw ClassCastException, which the outer catch logs,
                                // ending detail building.
                                long dtStartTime = (Long) eachObj.get("start_time");
                                long dtInsId = (Long) eachObj.get("instance_id");

                                long dtAppId = APMInsightDBUtil.getAppIdForInsId(dtInsId);
                                InstanceInfo instanceInfo = APMInsightDBUtil.getInstanceInfoForInsId(dtInsId);

                                // Each entry is enriched in place with the owning application id
                                // and instance info.
                                eachObj.put("application_id",dtAppId);
                                eachObj.put("ins_info",instanceInfo);
                                // The query string is cut off at the first "?" before the name is
                                // normalized.
                                if(dtTransactionName.indexOf("?")>-1){
                                    dtTransactionName = dtTransactionName.substring(0,dtTransactionName.indexOf("?"));
                                }

                                // Replace path segments containing digits with "*" unless they match a skip-grouping keyword
                                TransactionType tType=dtTransactionName.startsWith("transaction/bckgrnd/")?TransactionType.BGT:TransactionType.HTTP;
                                dtTransactionName=dtTransactionName.replaceAll("(?<!^)(\\/)"+skipGroupingTxnPattern+"[a-zA-Z$_+!*(),%-.:]*[0-9*]+[a-zA-Z0-9$_+!*(),%-.:]*(?=(\\/|\\z))","$1*");
                                // The type's name prefix is removed by its length, and names
                                // longer than 150 characters keep only their first 149.
                                dtTransactionName=dtTransactionName.substring(tType.getTxnNamePrefix().length());
                                dtTransactionName=dtTransactionName.length()>150?dtTransactionName.substring(0,149):dtTransactionName;

                                eachObj.put("txn_name",dtTransactionName);
                                long transactionId = -1;
                                Map allWebTxnsInfo=APMInsightDBUtil.getAllTransactionsByApp(dtAppId,TransactionType.HTTP,true);
                                Map allBGTxnsInfo=APMInsightDBUtil.getAllTransactionsByApp(dtAppId,TransactionType.BGT,true);
                                // The application's cached name maps are tried first, by
                                // transaction type. When that yields -1, the name is looked up in
                                // the database. If the id is still -1, resp_time is set to an
                                // empty string.
                                transactionId = tType.equals(TransactionType.HTTP)?StringUtils.getAsLong(allWebTxnsInfo.get(dtTransactionName)):StringUtils.getAsLong(allBGTxnsInfo.get(dtTransactionName));
                                if (transactionId == -1) {
                                    transactionId = APMInsightDBUtil.getTransactionIdByName(dtTransactionName, dtAppId, tType.name());
                                }
                                eachObj.put("txn_id", transactionId);
                                if(transactionId!=-1) {
                                    // Rebuilds a traceInfoId in the instance_transaction_start
                                    // form so that getTraceDetails can fetch the linked trace's
                                    // response time, passing a null time pair.
                                    String dtTraceInfoId = (dtInsId + "_" + transactionId + "_" + dtStartTime).toString();
                                    Map dtTraceDetails = getTraceDetails(dtTraceInfoId, dtAppId, null);
                                    eachObj.put("resp_time", dtTraceDetails.get("rt"));
                                } else {
                                    eachObj.put("resp_time", "");
                                }
                            }
                            traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.distributed_traces.name(), dtArray);
                        }
                    }

                    if (traceDataList.size() > 10) {
                        traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.ext_info.name(), traceDataList.get(10));
                    }
                }
                json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.trace_data.name(), traceData);
            } else {
                // When the stored trace is not a list it is returned as is, and the SQL count is
                // set to 0.
                traceDetails.put(APMInsightAPIConstants.COMMON_DATA_KEYS.db_query_count.name(), 0);
                json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.trace_data.name(), traceDataObj);
            }
            // TxnTraceInfo wraps the trace details map, which by now holds db_query_count.
            TxnTraceInfo txnTraceInfo = new TxnTraceInfo(traceDetails);
            json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.trace_details.name(), txnTraceInfo.getDataAsJSON(true));
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to fetch trace details.", e);
        }
        return json;
    }



	/**
	 * Deletes one trace. The stored file is removed first; only when that reports success is the
	 * matching row deleted from the TRACE_INFO partition covering its collection time, and the
	 * action audited. A false result yields a failure message with status "500" and leaves the row
	 * in place. Exceptions from the lookups propagate to the caller.
	 */
	public static JSONObject deleteTrace(RequestInfo requestInfo) throws Exception{
		JSONObject json = new JSONObject();

		String traceInfoId = requestInfo.getCustom("traceInfoId").toString();
		long applicationId = requestInfo.getApplicationId();

		Map traceDetails = getTraceDetails(traceInfoId, applicationId, requestInfo.getTimePair());
		long instanceId = StringUtils.getAsLong(traceDetails.get("instanceid"));
		long time = StringUtils.getAsLong(traceDetails.get("collectiontime"));

		if (TransactionTraceFileAPI.deleteStoredTraceInfo(instanceId, traceDetails)){
			// Passing the collection time as both bounds selects only the partition tables that
			// contain it.
			String[] tableNames = DefaultPartitionHandler.getTables(APMDataTableType.TRACE_INFO, DataType.META, applicationId, time, time);

			SQLQueryAPI.executeUpdate("delete.traceinfo", new Object[]{StringUtils.getAsCSV(tableNames,false),instanceId,traceDetails.get("transactionid"), time},SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());

			json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.success_message.name(), I18NHandlerApi.getString("apminsight.deletetrace.success"));
			json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.show_traces.name(), "yes");


			InsightUtilApi.auditData(requestInfo, "Trace deleted", "audit.ediscovery.delete");

			return json;
		}
		else{
			json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.failure_message.name(), I18NHandlerApi.getString("apminsight.deletetrace.failure"));
			json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.status.name(), "500");
		}

		return json;

	}

	/**
	 * Removes every TRACE_INFO META table of the application. The table list is read,
	 * swapPartition is called, and the listed tables are dropped in one statement. Their partition
	 * records are then removed on the default adapter. Any failure is logged and reported as a
	 * "500" failure message instead of being thrown.
	 */
	public static JSONObject deleteAllTrace(RequestInfo requestInfo) throws Exception
	{
		JSONObject json = new JSONObject();

		long applicationId = requestInfo.getApplicationId();

		try {
			DataType dType = DataType.META;
			APMDataTableType dtType = APMDataTableType.TRACE_INFO;
			// The list is read before swapPartition, so the drop targets the tables that existed
			// at that moment.
			String[] tableNames =  DefaultPartitionHandler.getTables(dtType, dType, applicationId);
			DefaultPartitionHandler.swapPartition(APMDataTableType.TRACE_INFO, applicationId);
			if(tableNames!= null && tableNames.length>0)
			{
				String dropQuery = "DROP TABLE "+StringUtils.getAsCSV(tableNames, false);

				SQLQueryAPI.executeUpdate(dropQuery,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
				SQLQueryAPI.executeUpdate("delete.partition.bytable",new Object[]{StringUtils.getAsCSV(tableNames, true)},SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());

			}

			json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.success_message.name(), I18NHandlerApi.getString("apminsight.deletetrace.success"));
			json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.show_traces.name(), "yes");

			InsightUtilApi.auditData(requestInfo, "All trace deleted", "audit.ediscovery.delete");
		}
		catch(Exception e)
		{
			APMInsightLogger.getClientLogger().log(Level.WARNING,"Unable to delete trace for applicationId ::"+applicationId,e);
			json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.failure_message.name(), I18NHandlerApi.getString("apminsight.deletetrace.failure"));
			json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.status.name(), "500");
		}

		return json;

	}


	


	/**
	 * HTTP resources match their status code directly through get.traces.byhttpcode. Other
	 * resources match the exception id inside a delimited column, using getLookUp's LIKE pattern.
	 */
	public static Object getExceptionTraces(RequestInfo requestInfo, Boolean txnInfo) throws Exception{

		ResourceType rType = requestInfo.getResourceType();
		Long excId = requestInfo.getResourceId();
		String sql = null;
		Object lookUp = null;
		if(rType.equals(ResourceType.HTTP)){
			sql = "get.traces.byhttpcode";
			lookUp = excId;
		}
		else{
			sql = "get.traces.byexc";
			lookUp = getLookUp(new Long[]{excId});
		}
		return getTracesByLookup(requestInfo, sql, lookUp, txnInfo);
	}

	public static Object getTracesByOpn(RequestInfo requestInfo, Boolean txnInfo) throws Exception{
		return getTracesByLookup(requestInfo, "get.traces.byopn", getLookUp(new Long[]{requestInfo.getResourceId()}), txnInfo);
	}

	/**
	 * Runs a lookup template over the TRACE_INFO tables for all trace kinds. The row handler's
	 * second argument is the inverse of txnInfo. With txnInfo true the rows are returned as merged
	 * JSON objects from addConfigData instead of arrays. The cap is the list size, or 50 when that
	 * is zero or less, and there is no paging.
	 */
	public static Object getTracesByLookup(RequestInfo requestInfo, String sql, Object lookUp, Boolean txnInfo) throws Exception{
		long applicationId = requestInfo.getPartitionContext().getApplicationId();//monitor id

		Long parentId = requestInfo.getScopeId();//trans scope id
		boolean info = txnInfo!=null?txnInfo:false;

		PartitionContext context = (PartitionContext)requestInfo.getPartitionContext().clone();
		context.setDataTableType(APMDataTableType.TRACE_INFO);
		context.setDataType(DataType.META);
		int limit = requestInfo.getListSize();
		Long[] timeWindow = requestInfo.getTimePair();
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(APMDataTableType.TRACE_INFO.getLookupInfo(DataType.META, context.getApplicationId()), timeWindow);
		Object[] queryParams = new Object[]{null, processParamsForApp(parentId, requestInfo), timeWindow[0], timeWindow[1], TRACE_TYPE_MAP.get(TraceType.ALL), lookUp};
		String query = qC.constructQuery(sql, context, queryParams);
		APMInsightLogger.getClientLogger().log(Level.FINE,"Query to fetch exception occured traces is "+query);
		List<Object[]> traces = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, limit>0?limit:50, new DefaultRSHandlers.ListOfFillableArrayHandler(-1, !info),null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		if(info){
			return addConfigData(traces, applicationId);
		}
		return traces;
	}

	/**
	 * Reads the transaction id from column 2 and merges the transaction's JSON with the row's
	 * TxnTraceInfo JSON; the trace fields win on shared keys. Rows with a non-positive id, or with
	 * no stored transaction, are dropped without logging.
	 */
	private static Object addConfigData(List<Object[]> traces, Long applicationId) {
		Map configData = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
		List<JSONObject> rowsWithConfigData = new ArrayList<>();
		for(Object[] trace : traces){
			Long txnId = StringUtils.getAsLong(trace[2]);
			if(txnId>0){
				String jsonString = (String) configData.get(txnId.toString());
				TransactionInfo transactionInfo = (TransactionInfo) JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
				if(transactionInfo!=null){
					TxnTraceInfo txnTraceInfo = new TxnTraceInfo(trace);
					JSONObject temp = transactionInfo.getDataAsJSON(true);
					temp.putAll(txnTraceInfo.getDataAsJSON(true));
					rowsWithConfigData.add(temp);
				}
			}
		}
		return rowsWithConfigData;
	}

	/**
	 * Replaces column 0 of each row, the transaction id, with the transaction's JSON. The passed
	 * arrays are changed in place. The returned list holds those same arrays, minus rows without a
	 * positive id or a stored transaction.
	 */
	private static Object addTxnInfo(List<Object[]> traceList, Long applicationId) {
		Map txnInfoMap = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
		TransactionInfo transactionInfo;
		String jsonString;
		Long txnId;
		List<Object[]> traceResult = new ArrayList<>();
		for(Object[] trace : traceList){
			txnId = StringUtils.getAsLong(trace[0]);
			if(txnId>0){
				jsonString = (String) txnInfoMap.get(txnId.toString());
				transactionInfo = (TransactionInfo) JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
				if(transactionInfo!=null){
					trace[0] = transactionInfo.getDataAsJSON();
					traceResult.add(trace);
				}
			}
		}
		return traceResult;
	}

	private static String getLookUp(Long[] excIds) {
		StringBuilder sb = new StringBuilder();
		sb.append("%");
		if(SQLQueryAPI.getQueryEnvironment().getDBType().equals(QueryEnvironment.DBType.MSSQL)){
			for(Long id : excIds){
				// MSSQL LIKE uses brackets to make "_" literal, so an id of 42 gives "%[_]42[_]%".
				// Other databases escape with a backslash and give "%\_42\_%". The pattern finds
				// the id wrapped in literal underscores inside a delimited column.
				sb.append("[").append("_").append("]").append(id).append("[").append("_").append("]").append("%");//No I18N
			}
		}
		else{
			for(Long id : excIds){
				sb.append("\\").append("_").append(id).append("\\").append("_%");//No I18N
			}
		}	
		// With no ids the pattern is "_%", which LIKE treats as any value of at least one
		// character.
		return excIds.length>0?sb.toString():"_%";//No I18N
	}

	/**
	 * Groups rows by the transaction id in column 2 into lists keyed by Long. Each list keeps the
	 * input order, and rows whose ids convert to the same Long share one list.
	 */
	private static Map groupTracesByTxnId(List<Object[]> traceList){
		Map txnTraces = new HashMap();
		List value;
		for(Object[] eachRow : traceList){
			Long txnId = StringUtils.getAsLong(eachRow[2]);
			value = (List) txnTraces.get(txnId);
			if(value == null){
				value = new ArrayList();
				txnTraces.put(txnId, value);
			}
			value.add(eachRow);
		}
		return txnTraces;
	}
	
	/**
	 * Copies request-attribute values from each raw app-log record into the parameters column,
	 * index 18, of the matching row. Records and rows are paired by position, so the row list must
	 * keep the record order. Only the shorter list's length is processed, and rows of 18 or fewer
	 * elements are skipped. Nothing happens when either list is empty or the application has no
	 * request attributes for the current user.
	 */
	public static void enrichTraceListFromAppLogs(org.json.simple.JSONArray traceJsonList, List<Object[]> traces,  RequestInfo requestInfo) {
		if(traceJsonList==null || traceJsonList.isEmpty() || traces==null || traces.isEmpty() || requestInfo==null) {
			return;
		}
		List<APMRequestAttribute> requestAttributes = InsightUtilApi.getRequestAttributesForApplication(requestInfo.getApplicationId(), InsightUtilApi.getActualUserId());
		if(requestAttributes == null || requestAttributes.isEmpty()) {
			return;
		}

		JSONParser parser = new JSONParser();
		int size = Math.min(traceJsonList.size(), traces.size());
		for(int i = 0; i < size; i++) {
			JSONObject eachTrace = (JSONObject) traceJsonList.get(i);
			Object[] trace = traces.get(i);
			if(trace.length <= 18) {
				continue;
			}

			// Per-row try: a parse failure on one row is logged, and the loop moves on to the next
			// row.
			try {
				JSONObject paramsJson = resolveTraceParamsJson(trace, parser);
				mergeRequestAttributesIntoParams(paramsJson, eachTrace, requestAttributes);
				trace[18] = paramsJson;
			} catch(Exception e) {
				APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while enriching trace with request attributes.", e);  //No I18N
			}
		}
	}
	
	/**
	 * Returns the index-18 value when it is already a JSONObject, and an empty object for null or
	 * empty text. Otherwise its string form is parsed; a JSON value that is not an object fails
	 * the cast with ClassCastException.
	 */
	private static JSONObject resolveTraceParamsJson(Object[] trace, JSONParser parser) throws ParseException {
		Object paramsObj = trace[18];
		if(paramsObj instanceof JSONObject) {
			return (JSONObject) paramsObj;
		}
		if(paramsObj == null || StringUtils.isEmptyString(String.valueOf(paramsObj))) {
			return new JSONObject();
		}
		return (JSONObject) parser.parse(paramsObj.toString());
	}
	
	/**
	 * Each configured attribute present in the record is stored under both its ES field and its
	 * display name. Then every record key carrying the string or numeric request-attribute prefix
	 * is copied, which also covers fields with no configured attribute. Null values are skipped in
	 * both passes.
	 */
	private static void mergeRequestAttributesIntoParams(JSONObject paramsJson, JSONObject eachTrace, List<APMRequestAttribute> requestAttributes) {
		for(APMRequestAttribute reqAttrObj : requestAttributes) {
			Object value = eachTrace.get(reqAttrObj.getEsField());
			if(value != null) {
				paramsJson.put(reqAttrObj.getEsField(), value);
				paramsJson.put(reqAttrObj.getAttributeName(), value);
			}
		}

		for(Object keyObj : eachTrace.keySet()) {
			String key = String.valueOf(keyObj);
			if(!key.startsWith(RequestAttributesConstants.FieldType.STRING.getEsFieldPrefix()) && !key.startsWith(RequestAttributesConstants.FieldType.NUMERIC.getEsFieldPrefix())) {
				continue;
			}
			Object value = eachTrace.get(key);
			if(value != null) {
				paramsJson.put(key, value);
			}
		}
	}

	/**
	 * Adds the sort clause, runs the query on the per-transaction trace log type with the limit
	 * given as a "start-end" string, and converts and enriches the records. A null or empty result
	 * gives an empty list.
	 */
	public static List<Object[]> executeTraceQueryWithSortAndRequestAttributes(String query, Long[] timeWindow, String limit, String sortByField, String orderBy, RequestInfo requestInfo) {
		query = ApplogsQueryAPI.getQueryWithSort(query, sortByField, orderBy);

		org.json.simple.JSONArray queryResult = InsightUtilApi.queryDataFromAppLogs("s247apmtraces", timeWindow, orderBy, limit, query);
		if(queryResult == null || queryResult.isEmpty()) {
			return new ArrayList<>();
		}

		List<Object[]> traces = ApplogsQueryAPI.processResultJson(queryResult);
		enrichTraceListFromAppLogs(queryResult, traces, requestInfo);
		return traces;
	}

	/**
	 * Same as the sorted variant, but runs through executeTraceQuery, so no sort clause is added
	 * here.
	 */
	public static List<Object[]> executeTraceQueryAndRequestAttributes(String query, Long[] timeWindow, String limit, RequestInfo requestInfo) {
		org.json.simple.JSONArray queryResult = ApplogsQueryAPI.executeTraceQuery(query, timeWindow, limit);
		if(queryResult == null || queryResult.isEmpty()) {
			return new ArrayList<>();
		}
		List<Object[]> traces = ApplogsQueryAPI.processResultJson(queryResult);
		enrichTraceListFromAppLogs(queryResult, traces, requestInfo);
		return traces;
	}
	
	/**
	 * Paged filter query that returns a JSONObject with rows under "traces" and the matched count
	 * renamed "total_count". A sort clause is added only when orderBy is non-empty and is not the
	 * collection-time key; collection-time ordering uses the query as given.
	 */
	public static JSONObject executeTraceFilterQueryWithRequestAttributes(String query, Long[] timeWindow, int startLimit, int endLimit, String orderBy, String sort, RequestInfo requestInfo) {
		
		if(!StringUtils.isEmptyString(orderBy) && !orderBy.equals(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime.name())) {
			query = ApplogsQueryAPI.getQueryWithSort(query, orderBy, sort);
		}
		
		org.json.simple.JSONObject queryResult = InsightUtilApi.queryDataFromAppLogsWithMatchedCount("s247apmtraces", timeWindow, sort, startLimit+"-"+endLimit, query);
		if(queryResult == null || queryResult.isEmpty()) {
			return new JSONObject();
		}
		
		// The raw records are removed from the result before conversion, so the returned object
		// carries rows and not records.
		org.json.simple.JSONArray tracesJson = (org.json.simple.JSONArray) queryResult.remove("values");
		List<Object[]> traces = ApplogsQueryAPI.processResultJson(tracesJson);
		enrichTraceListFromAppLogs(tracesJson, traces, requestInfo);
		
		queryResult.put("traces", traces);
		queryResult.put("total_count", queryResult.remove("matched_count"));
		
		return queryResult;
	}



	

	/**
	 * Like enrichTraceListFromAppLogs, but for all-traces rows. Here the parameters sit at index
	 * 19, and rows of 19 or fewer elements are skipped. A value that is not a JSONObject is
	 * replaced by a fresh empty object instead of being parsed.
	 */
	public static void enrichAllTraceListFromAppLogs(org.json.simple.JSONArray traceJsonList, JSONArray traces, RequestInfo requestInfo) {
		if(traceJsonList==null || traceJsonList.isEmpty() || traces==null || traces.isEmpty() || requestInfo==null) {
			return;
		}
		List<APMRequestAttribute> requestAttributes = InsightUtilApi.getRequestAttributesForApplication(requestInfo.getApplicationId(), InsightUtilApi.getActualUserId());
		if(requestAttributes == null || requestAttributes.isEmpty()) {
			return;
		}

		int size = Math.min(traceJsonList.size(), traces.size());
		for(int i = 0; i < size; i++) {
			
			JSONObject eachTrace = (JSONObject) traceJsonList.get(i);
			
			Object[] trace = (Object[]) traces.get(i);
			
			if(trace.length <= 19) {
				continue;
			}
			
			JSONObject paramsJson = trace[19] instanceof JSONObject ? (JSONObject) trace[19] : new JSONObject();
			mergeRequestAttributesIntoParams(paramsJson, eachTrace, requestAttributes);
			trace[19] = paramsJson;
		}
	}
	
	/**
	 * Same flow as executeTraceFilterQueryWithRequestAttributes, on the all-traces data log type.
	 * Rows come from processTraceList together with the average-response-time records. The
	 * collection-time key that skips sorting is the all-traces one.
	 */
	public static JSONObject executeTraceDataFilterQueryWithRequestAttributes(String query, Long[] timeWindow, int startLimit, int endLimit, String orderBy, String sort, Object avgrtList, RequestInfo requestInfo) throws Exception {
		
		if(!StringUtils.isEmptyString(orderBy) && !orderBy.equals(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue())) {
			query = ApplogsQueryAPI.getQueryWithSort(query, orderBy, sort);
		}
		
		org.json.simple.JSONObject queryResult = InsightUtilApi.queryDataFromAppLogsWithMatchedCount("s247apmtracedata", timeWindow, sort, startLimit+"-"+endLimit, query);
		if(queryResult == null || queryResult.isEmpty()) {
			return new JSONObject();
		}
		
		org.json.simple.JSONArray tracesJson = (org.json.simple.JSONArray) queryResult.remove("values");
		JSONArray traces = ApplogsQueryAPI.processTraceList(tracesJson, avgrtList);
		enrichAllTraceListFromAppLogs(tracesJson, traces, requestInfo);
		
		queryResult.put("traces", traces);
		queryResult.put("total_count", queryResult.remove("matched_count"));
		
		return queryResult;
	}

	/**
	 * Add configuration data for the app logs traces data
	 */
	public static List<Object[]> appendConfigInfoandAvgrtForLogsData(RequestInfo requestInfo, List<Object[]> traces, String matchTxnIds) throws Exception {
		// Fetches per-transaction averages first, then widens each log row by one slot. A
		// 25-element row becomes [transaction JSON, trace[1..17], average, trace[18..24]], with
		// slot 19 parsed from text into JSON. Rows need at least 25 elements for the seven-element
		// copy, and slot 19 must not be null. A null average list leaves the result empty.
		List<Object[]> transactionsWithAvgRts = getDistinctSlowTransactions(requestInfo.getScopeId(), requestInfo, matchTxnIds);

		List<Object[]> rowsWithConfigData = new ArrayList<Object[]>();
		if(traces.size() < 1)return rowsWithConfigData;
		Map configData = APMInsightDBUtil.getAllTransactionsByApp(requestInfo.getApplicationId());
		Map<Object, Object> transAvgRtsMap = new HashMap<Object, Object>();
		org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
		if(transactionsWithAvgRts != null){

			for(Object[] transRow : transactionsWithAvgRts){
				transAvgRtsMap.put(transRow[0], transRow[1]);
			}	
			for(Object[] trace : traces){
				Long id = StringUtils.getAsLong(trace[0]);
				if(id>0){
					String jsonString = (String) configData.get(id.toString());
					TransactionInfo txnInfo = (TransactionInfo) JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
					if(txnInfo!=null){
						Object filledData[] = new Object[trace.length+1];
						filledData[0] = txnInfo.getDataAsJSON(true);
						System.arraycopy(trace, 1, filledData, 1, trace.length-5);
						filledData[18] = transAvgRtsMap.get(trace[0]);
						System.arraycopy(trace, 18, filledData, 19, 7);
						filledData[19] = parser.parse(filledData[19].toString());
						rowsWithConfigData.add(filledData);
					}
					else {
						APMInsightLogger.getClientLogger().log(Level.WARNING,"Unable to find txnInfo for :: "+id);
					}
				}
			}
		}
		return rowsWithConfigData;
	}






    /**
     * Lists slow transaction traces from the per-transaction trace log. Page and list size become
     * a range string: page 2 with list size 50 gives "100-150". An empty pattern uses the plain
     * template; otherwise the pattern goes to the by-pattern template. sortOrder is taken as sent,
     * without getSortOrder's normalization.
     */
    public static List<Object[]> getSlowTxnTracesFromLogs(RequestInfo requestInfo, String pattern, int page)
            throws Exception {
        Attribute traceAttribute = requestInfo.getAttribute() != null ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;
        Attribute sortAttribute = requestInfo.getCustom("sortKey") != null ? Enum.valueOf(Attribute.class, (String) requestInfo.getCustom("sortKey")) : traceAttribute;
        String sortOrder = requestInfo.getCustom("sortOrder") != null ? (String) requestInfo.getCustom("sortOrder") : "DESC";
        long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
        int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
        String queryName = null;
        Object[] queryParams = null;
        int endLimit = (page + 1) * limit;
        int startLimit = endLimit - limit;
        if (StringUtils.isEmptyString(pattern)) {
            queryName = "logs.get.slow.txn.traces";
            queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), traceAttribute.getApplogKey(), threshold};
        } else {
            queryName = "logs.get.slow.txn.traces.by.pattern";
            queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), pattern, traceAttribute.getApplogKey(), threshold};
        }
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        // A groupId narrows the query to traces whose groupids contain the group's key transaction
        // monitor id; the clause is appended after the template text.
        if (requestInfo.getCustom("groupId") != null) {
            Long txnGroupId = APMInsightDBUtil.getKeyTxnMonIdForTxnId(StringUtils.getAsLong(requestInfo.getCustom("groupId")), requestInfo.getApplicationId());
            query = query.trim() + " and " + APMInsightConstants.APM_APPLOG_KEYS.groupids + " contains " + txnGroupId;
        }
        return executeTraceQueryWithSortAndRequestAttributes(query, requestInfo.getTimePair(), startLimit + "-" + endLimit, sortAttribute.getApplogKey(), sortOrder, requestInfo);
    }

    public static List<Object[]> getSlowTxnTracesFromLogsWithTxnIds(RequestInfo requestInfo, String matchIds, int page)
            throws Exception {
        Attribute traceAttribute = requestInfo.getAttribute() != null ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;
        Attribute sortAttribute = requestInfo.getCustom("sortKey") != null ? Enum.valueOf(Attribute.class, (String) requestInfo.getCustom("sortKey")) : traceAttribute;
        String sortOrder = requestInfo.getCustom("sortOrder") != null ? (String) requestInfo.getCustom("sortOrder") : "DESC";
        long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
        // Negative thresholds are clamped to 0 in this variant only.
        threshold = threshold < 0 ? 0 : threshold;
        int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
        String queryName = null;
        Object[] queryParams = null;
        int endLimit = (page + 1) * limit;
        int startLimit = endLimit - limit;
        if (StringUtils.isEmptyString(matchIds)) {
            queryName = "logs.get.slow.txn.traces";
            queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), traceAttribute.getApplogKey(), threshold};
        } else {
            queryName = "logs.get.slow.txn.traces.by.ids";
            queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), matchIds, traceAttribute.getApplogKey(), threshold};
        }
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        return executeTraceQueryWithSortAndRequestAttributes(query, requestInfo.getTimePair(), startLimit + "-" + endLimit, sortAttribute.getApplogKey(), sortOrder, requestInfo);
    }

    /**
     * Error-trace counterpart of getSlowTxnTracesFromLogs, with the same paging and sorting rules
     * and the error templates.
     */
    public static List<Object[]> getErrorTracesFromLogs(RequestInfo requestInfo, String pattern, int page)
            throws Exception {
        Attribute traceAttribute = requestInfo.getAttribute() != null ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;
        Attribute sortAttribute = requestInfo.getCustom("sortKey") != null ? Enum.valueOf(Attribute.class, (String) requestInfo.getCustom("sortKey")) : traceAttribute;
        String sortOrder = requestInfo.getCustom("sortOrder") != null ? (String) requestInfo.getCustom("sortOrder") : "DESC";
        long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
        int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
        String queryName = null;
        Object[] queryParams = null;
        int endLimit = (page + 1) * limit;
        int startLimit = endLimit - limit;
        if (StringUtils.isEmptyString(pattern)) {
            queryName = "logs.get.error.traces";
            queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), traceAttribute.getApplogKey(), threshold};
        } else {
            queryName = "logs.get.error.traces.by.pattern";
            queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), pattern, traceAttribute.getApplogKey(), threshold};
        }
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        return executeTraceQueryWithSortAndRequestAttributes(query, requestInfo.getTimePair(), startLimit + "-" + endLimit, sortAttribute.getApplogKey(), sortOrder, requestInfo);
    }

    /**
     * Works on a clone, so setting the resource id and list size does not change the caller's
     * request. Lists all trace kinds of that transaction from page 0, ordered by response time
     * unless sortKey is set.
     */
    public static List<Object[]> getTxnTracesFromLogs(RequestInfo requestInfo, Long txnId, int limit)
            throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        clonedReqInfo.setResourceId(txnId);
        clonedReqInfo.setListSize(limit);
        return getTxnTracesFromLogs(clonedReqInfo, TraceType.ALL, APMInsightConstants.APM_APPLOG_KEYS.responsetime.name(), 0);
    }

    /**
     * Group resource types, meaning any type name containing "GROUP", match on groupids containing
     * the key transaction monitor id; other types match on transactionid equality. TraceType.ALL
     * uses the by-id template without a type code, while other types add their TRACE_TYPE_MAP
     * code. The threshold always applies to response time.
     */
    public static List<Object[]> getTxnTracesFromLogs(RequestInfo requestInfo, TraceType traceType, String orderBy, int page) throws Exception {
        String traceAttribute = APMInsightConstants.APM_APPLOG_KEYS.responsetime.name();
        String sortAttribute = requestInfo.getCustom("sortKey") != null ? Enum.valueOf(Attribute.class, (String) requestInfo.getCustom("sortKey")).getApplogKey() : orderBy;
        String sortOrder = requestInfo.getCustom("sortOrder") != null ? (String) requestInfo.getCustom("sortOrder") : "DESC";
        long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
        int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
        String queryName = null;
        Object[] queryParams = null;
        int endLimit = (page + 1) * limit;
        int startLimit = endLimit - limit;
        String txnIdCondition;
        if ((requestInfo.getResourceType().name().contains("GROUP"))) {
            txnIdCondition = APMInsightConstants.APM_APPLOG_KEYS.groupids + " CONTAINS " + APMInsightDBUtil.getKeyTxnMonIdForTxnId(requestInfo.getResourceId(), requestInfo.getApplicationId());

        } else {
            txnIdCondition = APMInsightConstants.APM_APPLOG_KEYS.transactionid + "=" + requestInfo.getResourceId();
        }
        if (traceType.equals(TraceType.ALL)) {
            queryName = "logs.get.txn.traces.by.id";
            queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), txnIdCondition, traceAttribute, threshold};
        } else {
            queryName = "logs.get.txn.traces.by.type";
            queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), TRACE_TYPE_MAP.get(traceType), txnIdCondition, traceAttribute, threshold};
        }
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        return ApplogsQueryAPI.executeTxnTraceQueryWithSort(query, requestInfo.getTimePair(), startLimit + "-" + endLimit, sortAttribute, sortOrder, false);
    }

    /**
     * HTTP resources match traces by status code and order them by collection time. Other
     * resources resolve the exception name from the exception id and order by exception count.
     * With txnInfo true the rows go through addConfigData, which reads column 2 as the transaction
     * id.
     */
    public static Object getExceptionTracesFromLogs(RequestInfo requestInfo, Boolean txnInfo) throws Exception {
        Long resourceId = requestInfo.getResourceId();
        int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
        List<Object[]> traceList = null;

        if (requestInfo.getResourceType().equals(ResourceType.HTTP)) {
            Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), resourceId};
            String query = SQLQueryAPI.getSQLString("logs.get.traces.by.status", queryParams);
            traceList = ApplogsQueryAPI.executeTxnTraceQuery(query, requestInfo.getTimePair(), limit, APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime.name(), true);
        } else {
            String exceptionName = APMInsightDBUtil.getExceptionInfoById(resourceId, requestInfo.getApplicationId()).getExceptionName();
            Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), exceptionName};
            String query = SQLQueryAPI.getSQLString("logs.get.traces.by.excep", queryParams);
            traceList = ApplogsQueryAPI.executeTxnTraceQuery(query, requestInfo.getTimePair(), limit, APMInsightConstants.APM_APPLOG_KEYS.exceptioncount.name(), true);
        }
        if (txnInfo != null && txnInfo) {
            return addConfigData(traceList, requestInfo.getApplicationId());
        }
        return traceList;
    }

    /**
     * Traces are matched by "OPERATION-TABLE" built from the stored operation info, e.g.
     * "SELECT-orders", and ordered by SQL time.
     */
    public static Object getTracesByOpnFromLogs(RequestInfo requestInfo, Boolean txnInfo) throws Exception {
        Long dbOpnId = requestInfo.getResourceId();
        DBOperationInfo dbOpnInfo = APMInsightDBUtil.getDBOpnInfoById(dbOpnId, requestInfo.getApplicationId());
        int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
        Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), dbOpnInfo.getOperationName() + "-" + dbOpnInfo.getTableName()};
        String query = SQLQueryAPI.getSQLString("logs.get.traces.by.dbopn", queryParams);
        List<Object[]> traceList = ApplogsQueryAPI.executeTxnTraceQuery(query, requestInfo.getTimePair(), limit, APMInsightConstants.APM_APPLOG_KEYS.sqltime.name(), true);
        if (txnInfo != null && txnInfo) {
            return addConfigData(traceList, requestInfo.getApplicationId());
        }
        return traceList;
    }

    /**
     * Builds the component condition. With isFailed null: traces with any external component, or
     * with one of matchCompIds. With isFailed true: traces whose failed components are non-empty,
     * or include one of the ids. With isFailed false and no ids: traces with no failed components.
     * With isFailed false and ids: traces calling one of them where none of them failed. Errors
     * are logged and give an empty list.
     */
    public static Object getTracesByComponentFromLogs(RequestInfo requestInfo, String matchCompIds, Boolean isFailed,
                                                      String txnName) throws Exception {
        try {
            Attribute traceAttribute = requestInfo.getAttribute() != null ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;
            int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
            String componentsCheck = null;
            if (isFailed != null) {
                if (StringUtils.isEmptyString(matchCompIds)) {
                    componentsCheck = isFailed ? "IsNotEmpty(" + APMInsightConstants.APM_APPLOG_KEYS.failedcomponents + ")" : "IsEmpty(" + APMInsightConstants.APM_APPLOG_KEYS.failedcomponents + ")";
                } else {
                    componentsCheck = replaceINOperator(isFailed ? APMInsightConstants.APM_APPLOG_KEYS.failedcomponents.name() : APMInsightConstants.APM_APPLOG_KEYS.externalcomponents.name(), matchCompIds, " " + "contains" + " ", " or ");
                    if (!isFailed) {
                        componentsCheck += " and " + replaceINOperator(APMInsightConstants.APM_APPLOG_KEYS.failedcomponents.name(), matchCompIds, "!=", " and ");
                    }
                }
            } else {
                componentsCheck = StringUtils.isEmptyString(matchCompIds) ? "IsNotEmpty(" + APMInsightConstants.APM_APPLOG_KEYS.externalcomponents + ")" : replaceINOperator(APMInsightConstants.APM_APPLOG_KEYS.externalcomponents.name(), matchCompIds, " contains ", " or ");
            }
            Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), componentsCheck};
            String query = SQLQueryAPI.getSQLString("logs.get.traces.by.dynamic.condition", queryParams);
            // A transaction name wraps the built query in the by-txn-name template; an empty name
            // leaves the query unchanged.
            query = StringUtils.isEmptyString(txnName) ? query : SQLQueryAPI.getSQLString("logs.get.traces.by.txn.name", new Object[]{query, txnName});
            List<Object[]> traceList = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), limit, traceAttribute.getApplogKey());
            // addTxnInfo replaces column 0 with transaction JSON and drops rows without a known
            // transaction.
            return addTxnInfo(traceList, requestInfo.getApplicationId());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces based on components", e);
        }
        return new ArrayList<>();
    }

    /**
     * Operation names are upper-cased before matching; isEmptyString guards the call, so null
     * stays null. Both values give "OPERATION-table". One value alone is matched on its own
     * through the same template. Neither selects traces whose operations field is non-empty.
     * Ordering is by response time.
     */
    public static Object getTracesByDbOpnFromLogs(RequestInfo requestInfo, String tableName, String operationName,
                                                  String txnName) {
        try {
            operationName = StringUtils.isEmptyString(operationName) ? operationName : operationName.toUpperCase();
            int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
            String query = null;
            if (!StringUtils.isEmptyString(operationName) && !StringUtils.isEmptyString(tableName)) {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), operationName + "-" + tableName};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.dbopn", queryParams);
            } else if (!StringUtils.isEmptyString(tableName)) {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), tableName};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.dbopn", queryParams);
            } else if (!StringUtils.isEmptyString(operationName)) {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), operationName};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.dbopn", queryParams);
            } else {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), APMInsightConstants.APM_APPLOG_KEYS.operations};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.non.empty.field", queryParams);
            }
            query = StringUtils.isEmptyString(txnName) ? query : SQLQueryAPI.getSQLString("logs.get.traces.by.txn.name", new Object[]{query, txnName});
            List<Object[]> traceList = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), limit, Attribute.avgrt.getApplogKey());
            return addTxnInfo(traceList, requestInfo.getApplicationId());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces based on db operation.", e);
            return new ArrayList<>();
        }
    }

    /**
     * A pattern with a positive count fetches by pattern and then keeps only traces reaching that
     * count. A pattern alone fetches by pattern. A count above 1 alone uses the count template.
     * Anything else lists traces with any exceptions. Ordering is by exception count, and errors
     * are logged and give an empty list.
     */
    public static Object getTracesByExceptionFromLogs(RequestInfo requestInfo, String pattern, Integer count,
                                                      String txnName) {
        try {
            int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
            String query = null;
            boolean filterByCount = false;
            if (!StringUtils.isEmptyString(pattern) && (count != null && count > 0)) {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), pattern};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.excep", queryParams);
                filterByCount = true;
            } else if (!StringUtils.isEmptyString(pattern)) {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), pattern};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.excep", queryParams);
            } else if (count != null && count > 1) {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), count};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.excep.count", queryParams);
            } else {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), APMInsightConstants.APM_APPLOG_KEYS.exceptions};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.non.empty.field", queryParams);
            }
            query = StringUtils.isEmptyString(txnName) ? query : SQLQueryAPI.getSQLString("logs.get.traces.by.txn.name", new Object[]{query, txnName});
            List<Object[]> traceList = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), limit, Attribute.exc.getApplogKey());
            // The count filter runs on the fetched page only, so fewer rows than the list size can
            // come back.
            if (filterByCount) {
                traceList = filterTracesBasedOnExcepCount(traceList, pattern, count);
            }
            return addTxnInfo(traceList, requestInfo.getApplicationId());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces based on exception name.", e);
            return new ArrayList<>();
        }
    }

    /**
     * An empty pattern lists traces whose message field is non-empty; otherwise the method
     * template matches the pattern. Ordering is by response time.
     */
    public static Object getTracesByMethodCallFromLogs(RequestInfo requestInfo, String pattern, String txnName) {
        try {
            int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
            String query = null;
            if (StringUtils.isEmptyString(pattern)) {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), APMInsightConstants.APM_APPLOG_KEYS.message};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.non.empty.field", queryParams);
            } else {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), pattern};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.method", queryParams);
            }
            query = StringUtils.isEmptyString(txnName) ? query : SQLQueryAPI.getSQLString("logs.get.traces.by.txn.name", new Object[]{query, txnName});
            List<Object[]> traceList = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), limit, Attribute.avgrt.getApplogKey());
            return addTxnInfo(traceList, requestInfo.getApplicationId());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces based on given method name.", e);
        }
        return new ArrayList<>();
    }

    /**
     * Method and pattern together form the comma list "HTTP Method=<method>,<pattern>", passed to
     * replaceINOperator with " contains " and " and ". A method alone matches "HTTP
     * Method=<method>", and a pattern alone matches itself. Neither lists traces with any
     * parameters.
     */
    public static Object getTracesByParametersFromLogs(RequestInfo requestInfo, String method, String pattern, String txnName) {
        try {
            int limit = requestInfo.getListSize();
            limit = limit > 0 ? limit : 50;
            String query = null;
            if (!StringUtils.isEmptyString(method) && !StringUtils.isEmptyString(pattern)) {
                String condition = "HTTP Method=" + method + "," + pattern;
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), replaceINOperator(APMInsightConstants.APM_APPLOG_KEYS.parameters.name(), condition, " contains ", " and ")};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.dynamic.condition", queryParams);
            } else if (!StringUtils.isEmptyString(method)) {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), "HTTP Method=" + method};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.params", queryParams);
            } else if (!StringUtils.isEmptyString(pattern)) {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), pattern};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.params", queryParams);
            } else {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), APMInsightConstants.APM_APPLOG_KEYS.parameters};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.non.empty.field", queryParams);
            }
            query = StringUtils.isEmptyString(txnName) ? query : SQLQueryAPI.getSQLString("logs.get.traces.by.txn.name", new Object[]{query, txnName});
            List<Object[]> traces = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), limit, Attribute.avgrt.getApplogKey());
            return addTxnInfo(traces, requestInfo.getApplicationId());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces based on parameters.", e);
            return new ArrayList<>();
        }
    }

    /**
     * An empty pattern lists all traces in scope; otherwise the by-txn template matches the
     * pattern. Ordering is by response time, and the result goes through addTxnInfo.
     */
    public static Object getTracesByTxnNameFromLogs(RequestInfo requestInfo, String pattern) {
        try {
            int limit = requestInfo.getListSize();
            limit = limit > 0 ? limit : 50;
            String query = null;
            if (StringUtils.isEmptyString(pattern)) {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo)};
                query = SQLQueryAPI.getSQLString("logs.get.all.data", queryParams);
            } else {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), pattern};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.txn", queryParams);
            }
            List<Object[]> traces = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), limit, Attribute.avgrt.getApplogKey());
            return addTxnInfo(traces, requestInfo.getApplicationId());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces based on txn name.", e);
            return new ArrayList<>();
        }
    }

    /**
     * Index 17 holds a map from exception name to its list of stack entries. The method sums the
     * list sizes of keys containing pattern and keeps rows whose sum reaches count, appending the
     * sum as a new last element. Example: pattern "IO" with {"IOException":[a,b], "IOError":[c],
     * "NPE":[d]} gives 3, so with count 2 the row is kept.
     */
    public static List<Object[]> filterTracesBasedOnExcepCount(List<Object[]> traces, String pattern, Integer count) {
        List<Object[]> tracesList = new ArrayList<>();
        for (Object[] eachTrace : traces) {
            Map<String, List<Map<String, String>>> stackTraceMap = (Map<String, List<Map<String, String>>>) eachTrace[17];
            int stackTraceCount = 0;
            for (String eachExcep : stackTraceMap.keySet()) {
                if (eachExcep.contains(pattern)) {
                    stackTraceCount += stackTraceMap.get(eachExcep).size();
                }
            }
            if (stackTraceCount >= count) {
                Object[] resultTrace = new Object[eachTrace.length + 1];
                System.arraycopy(eachTrace, 0, resultTrace, 0, eachTrace.length);
                resultTrace[resultTrace.length - 1] = stackTraceCount;
                tracesList.add(resultTrace);
            }
        }
        // Index 18 is the appended count when the input rows have 18 elements.
        ApplogsQueryAPI.sortResultJson(tracesList, 18);
        return tracesList;
    }

    /**
     * Turns advanced-filter input into one app-log condition string of " and "-joined clauses,
     * runs it paged, and joins the rows with transaction data. User text passes through
     * toQueryLiteral inside quotes, comparisons through toQueryComparison and attribute keys
     * through toQueryKey. Those throw IllegalArgumentException on bad input, which is caught below
     * and yields an empty JSONObject.
     */
    public static JSONObject getTraceFilterResultFromLogs(RequestInfo requestInfo, JSONObject filterInput) {
        try {
            String andOpr = " and ";
            String dynamicCondition = "";
            JSONObject resultJson = new JSONObject();
            // serverless_sub_type is unboxed, so it must be present as a Boolean for serverless
            // scope. With no sub-resources, an empty result returns at once. A FUNCTION child type
            // excludes app-logic records; any other child type matches itself.
            if (requestInfo.getScope() == ResourceType.SERVERLESS && (Boolean) requestInfo.getCustom("serverless_sub_type")) {
                if (requestInfo.getSubResources() == null) {
                    resultJson.put("total_count", 0);
                    resultJson.put("traces", new ArrayList<>());
                    return resultJson;
                }
                String condition = "";
                if (requestInfo.getCustom("child_type").equals(ResourceType.FUNCTION.getShortName())) {
                    condition = " != \"" + ResourceType.APPLOGIC.getShortName() + "\"";
                } else {
                    condition = " = \"" + requestInfo.getCustom("child_type") + "\"";
                }
                dynamicCondition = andOpr + APMInsightConstants.APM_APPLOG_KEYS.childtype.toString() + condition;
            }
            if (filterInput.containsKey("groupId") && StringUtils.getAsBoolean(requestInfo.getCustom("isGroup"))) {
                Long txnGroupId = APMInsightDBUtil.getKeyTxnMonIdForTxnId(StringUtils.getAsLong(filterInput.get("groupId")), requestInfo.getApplicationId());
                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.groupids + " contains " + txnGroupId;
            }
            // ERROR resources restrict the condition to error traces, and DISTRIBUTED_TRACE
            // resources to traces with distributed calls.
            if (requestInfo.getResourceType().equals(ResourceType.ERROR)) {
                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.iserrortrace + "=1";
            } else if (requestInfo.getResourceType().equals(ResourceType.DISTRIBUTED_TRACE)) {
                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.distributedtracecount + ">0";
            }
            if (filterInput.containsKey("txn")) {
                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.transactionname + " contains \"" + toQueryLiteral(filterInput.get("txn")) + "\"";
            }
            if (filterInput.containsKey("excep")) {
                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.exceptions + " contains \"" + toQueryLiteral(filterInput.get("excep")) + "\"";
            }
            if (filterInput.containsKey("comp")) {
                String compIds = APMInsightDBUtil.getComponentIdsForType(requestInfo.getApplicationId(), (String) filterInput.get("comp"));
                dynamicCondition += andOpr + replaceINOperator(APMInsightConstants.APM_APPLOG_KEYS.externalcomponents.name(), compIds, " contains ", " or ");
            }
            if (filterInput.containsKey("db")) {
                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.operations + " contains \"" + toQueryLiteral(filterInput.get("db")) + "\"";
            }
            if (filterInput.containsKey("param")) {
                String paramValue = (String) filterInput.get("param");
                // Parameter text is split into pieces with 255 as the size argument. Each piece is
                // escaped and quoted, and every piece must be contained in the parameters field.
                List<String> params = StringUtils.splitContainsValue(paramValue, 255);
                params.replaceAll(p -> "\"" + toQueryLiteral(p) + "\"");
                dynamicCondition += andOpr + replaceINOperator(APMInsightConstants.APM_APPLOG_KEYS.parameters.name(), params, " contains ", " and ");
            }
            if (filterInput.containsKey("code")) {
                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.message + " contains \"" + toQueryLiteral(filterInput.get("code")) + "\"";
            }
            if (filterInput.containsKey("method")) {
                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.parameters + " contains \"HTTP Method=" + toQueryLiteral(filterInput.get("method")) + "\"";
            }
            if (filterInput.containsKey("rt")) {

                // rt and ext take a comparison such as ">500", appended directly after the field
                // name; anything else is rejected by toQueryComparison.
                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.responsetime + toQueryComparison(filterInput.get("rt"));
            }

            if (filterInput.containsKey("ext")) {
                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.externalcomponentcount + toQueryComparison(filterInput.get("ext"));
            }
            if (filterInput.containsKey("status_code")) {
                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.httpstatuscode + " contains \"" + toQueryLiteral(filterInput.get("status_code")) + "\"";
            }
            // Keys with the string request-attribute prefix become contains matches, and numeric
            // ones become equality matches. The key is written unquoted, so it must pass
            // toQueryKey.
            for (Object k : filterInput.keySet()) {
                String key = (String) k;
                if (key.startsWith(RequestAttributesConstants.FieldType.STRING.getEsFieldPrefix())) {
                    dynamicCondition += andOpr + toQueryKey(key) + " contains \"" + toQueryLiteral(filterInput.get(key)) + "\"";
                } else if (key.startsWith(RequestAttributesConstants.FieldType.NUMERIC.getEsFieldPrefix())) {
                    dynamicCondition += andOpr + toQueryKey(key) + " = \"" + toQueryLiteral(filterInput.get(key)) + "\"";
                }
            }
            Attribute traceAttribute = requestInfo.getAttribute() != null ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;
            Attribute sortAttribute = requestInfo.getCustom("sortKey") != null ? Enum.valueOf(Attribute.class, (String) requestInfo.getCustom("sortKey")) : traceAttribute;
            long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
            int limit = requestInfo.getListSize();
            limit = limit > 0 ? limit : 50;
            String query = "";
            // With no filters the plain slow-traces template is used; otherwise the condition is
            // passed without its leading " and ".
            if (StringUtils.isEmptyString(dynamicCondition)) {
                query = SQLQueryAPI.getSQLString("logs.get.slow.txn.traces", new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), traceAttribute.getApplogKey(), threshold});
            } else {
                query = SQLQueryAPI.getSQLString("logs.get.slow.traces.by.dynamic.condition", new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), traceAttribute.getApplogKey(), threshold, dynamicCondition.startsWith(andOpr) ? dynamicCondition.substring(andOpr.length()) : dynamicCondition});
            }
            // For collection time, the threshold comparison is flipped from ">=" to "<=" by text
            // replacement on the built query.
            if (Attribute.ct.equals(traceAttribute)) {
                query = query.replace(traceAttribute.getApplogKey() + ">=", traceAttribute.getApplogKey() + "<=");
            }
            String sortOrder = requestInfo.getCustom("sortOrder") != null ? (String) requestInfo.getCustom("sortOrder") : "DESC";
            // start_count and end_count take priority over page. Page p gives rows p*limit to
            // p*limit+limit, e.g. page 3 with limit 25 gives 75 to 100, and negative pages become
            // 0.
            if (filterInput.containsKey("start_count") && filterInput.containsKey("end_count")) {
                resultJson = executeTraceFilterQueryWithRequestAttributes(query, requestInfo.getTimePair(), StringUtils.getAsInteger((filterInput.get("start_count"))), StringUtils.getAsInteger((filterInput.get("end_count"))), sortAttribute.getApplogKey(), sortOrder, requestInfo);
            } else if (filterInput.containsKey("page")) {
                int page = StringUtils.getAsInteger((filterInput.get("page")));
                page = page < 0 ? 0 : page;
                resultJson = executeTraceFilterQueryWithRequestAttributes(query, requestInfo.getTimePair(), page * limit, page * limit + limit, sortAttribute.getApplogKey(), sortOrder, requestInfo);
            } else {
                resultJson = executeTraceFilterQueryWithRequestAttributes(query, requestInfo.getTimePair(), 0, limit, sortAttribute.getApplogKey(), sortOrder, requestInfo);
            }
            // Rows are joined with transaction data only when the count is positive; the
            // transactionid column name from RawTableSchema is passed as the match argument.
            // Otherwise total_count is 0 and traces is empty.
            if (!resultJson.isEmpty() && StringUtils.getAsLong(resultJson.get("total_count")) > 0) {
                resultJson.put("traces", appendConfigInfoandAvgrtForLogsData(requestInfo, (List<Object[]>) resultJson.remove("traces"), RawTableSchema.Column.transactionid.name()));
            } else {
                resultJson.put("total_count", 0);
                resultJson.put("traces", new ArrayList<>());
            }
            return resultJson;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in filtering trace based on user input.", e);
            return new JSONObject();
        }
    }

    /**
     * For one filter field, lists the distinct values seen in traces that match the scope and
     * threshold. Known field names map to log keys; any other name is used as the key directly,
     * which lets request-attribute fields through. Errors are logged and give an empty list.
     */
    public static List<JSONObject> getFilterOptionsFromLogs(RequestInfo requestInfo, String pattern, String keyTxnName) {
        try {
            // pattern is the field whose filter options are fetched, for example txn name, exception etc.
            String logKey = "";
            switch (pattern) {
                case "txn":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.transactionname.name();
                    break;
                case "excep":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.exceptions.name();
                    break;
                case "comp":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.externalcomponents.name();
                    break;
                case "db":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.operations.name();
                    break;
                case "param":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.parameters.name();
                    break;
                case "code":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.message.name();
                    break;
                case "method":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.parameters.name();
                    break;
                case "status_code":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.httpstatuscode.name();
                    break;
                default:
                    logKey = pattern;
                    break;
            }
            if (!StringUtils.isEmptyString(logKey)) {
                Attribute traceAttribute = requestInfo.getAttribute() != null ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;
                long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
                String dynamicCondition = "";
                // ERROR resources restrict to error traces, TRACE resources add nothing, and every
                // other type restricts to traces with distributed calls.
                if (requestInfo.getResourceType().equals(ResourceType.ERROR)) {
                    dynamicCondition = " and " + APMInsightConstants.APM_APPLOG_KEYS.iserrortrace + "=1";
                } else if (!requestInfo.getResourceType().equals(ResourceType.TRACE)) {
                    dynamicCondition = " and " + APMInsightConstants.APM_APPLOG_KEYS.distributedtracecount + ">0";
                }
                // A key transaction name replaces the condition above instead of adding to it.
                if (keyTxnName != null) {
                    dynamicCondition = " and transactionname contains \"" + toQueryLiteral(keyTxnName) + "\" ";
                }
                // Group-by query on the chosen log key, with the same attribute and threshold as
                // the list queries.
                String query = SQLQueryAPI.getSQLString("logs.get.groupby", new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), traceAttribute.getApplogKey(), threshold, dynamicCondition, logKey});
                JSONArray queryResult = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair());
                if (queryResult != null && !queryResult.isEmpty()) {
                    return getFilterOptionsFromLogResult(queryResult, logKey, requestInfo.getApplicationId(), pattern);
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting options for trace advanced filter.", e);
        }
        return new ArrayList<>();
    }

    /**
     * Collects distinct values into a HashSet, so option order is not defined, then numbers the
     * options from 1 in iteration order. Component ids become names and are deduplicated by name.
     * Message values keep the text up to and including the first "()", e.g. "com.Foo.bar() at 12"
     * gives "com.Foo.bar()", and values without "()" are dropped.
     */
    private static List<JSONObject> getFilterOptionsFromLogResult(JSONArray queryResult, String logKey, Long applicationId, String pattern) {
        List<JSONObject> optionsList = new ArrayList<>();
        Set<String> distinctValues = new HashSet<>();
        // HTTP methods stored inside the parameters JSON are parsed out per record. Records that
        // fail to parse are logged and skipped.
        if (pattern.equals("method") && logKey.equals("parameters")) {
            for (Object eachRecord : queryResult) {
                JSONObject recordJson = (JSONObject) eachRecord;
                String paramValue = (String) recordJson.get(logKey);
                if (!StringUtils.isEmptyString(paramValue)) {
                    if (paramValue.contains("HTTP Method")) {
                        try {
                            JSONObject paramJson = (JSONObject) new JSONParser().parse(paramValue);
                            if (paramJson.containsKey("HTTP Method")) {
                                distinctValues.add((String) paramJson.get("HTTP Method"));
                            }
                        } catch (Exception e) {
                            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in parsing the custom parameters.", e);
                        }
                    }
                }
            }
        } else if (pattern.equals("method") && logKey.equals("http_m")) {
            for (Object eachRecord : queryResult) {
                JSONObject recordJson = (JSONObject) eachRecord;
                String paramValue = (String) recordJson.get(logKey);
                if (!StringUtils.isEmptyString(paramValue)) {
                    distinctValues.add(paramValue);
                }
            }
        } else if (pattern.equals("param")) {
            for (Object eachRecord : queryResult) {
                JSONObject recordJson = (JSONObject) eachRecord;
                String paramValue = (String) recordJson.get(logKey);
                if (!StringUtils.isEmptyString(paramValue)) {
                    distinctValues.add(paramValue);
                }
            }
        } else if(pattern.equals("status_code")) {
            for (Object eachRecord : queryResult) {
                JSONObject recordJson = (JSONObject) eachRecord;
                // String.valueOf is used instead of a cast because the status value need not be a
                // String.
                String paramValue = String.valueOf(recordJson.get(logKey));
                if (!StringUtils.isEmptyString(paramValue)) {
                    distinctValues.add(paramValue);
                }
            }
        } else if (pattern.equals("txn") && logKey.equals("url")) {
            for (Object eachRecord : queryResult) {
                JSONObject recordJson = (JSONObject) eachRecord;
                String paramValue = (String) recordJson.get(logKey);
                if (!StringUtils.isEmptyString(paramValue)) {
                    // Comma-separated values are split into separate options.
                    distinctValues.addAll(Arrays.asList(paramValue.split(",")));
                }
            }
        } else if (logKey.contains("num_req")) {
            // A number whose string form contains "E", such as the Double 1.5E10, becomes the Long
            // 15000000000. Other values keep their own string form.
            for (Object eachRecord : queryResult) {
                JSONObject recordJson = (JSONObject) eachRecord;
                // numbers rendered in exponent notation are turned into plain long values
                Object numValue = (recordJson.get(logKey) instanceof Number) && ((String.valueOf(recordJson.get(logKey))).contains("E")) ? ((Number) recordJson.get(logKey)).longValue() : recordJson.get(logKey);
                if (numValue != null) {
                    String paramValue = String.valueOf(numValue);
                    if (!StringUtils.isEmptyString(paramValue)) {
                        distinctValues.add(paramValue);
                    }
                }
            }
        } else {
            for (Object eachRecord : queryResult) {
                JSONObject recordJson = (JSONObject) eachRecord;
                String paramValue = (String) recordJson.get(logKey);
                if (!StringUtils.isEmptyString(paramValue)) {
                    distinctValues.addAll(Arrays.asList(paramValue.split(",")));
                }
            }
        }
        if (logKey.equals(APMInsightConstants.APM_APPLOG_KEYS.externalcomponents.name())) {
            Map compsMap = ResourceType.COMPONENT.getMetaInfoMap(applicationId);
            Set compNameSet = new HashSet<>();
            for (String eachValue : distinctValues) {
                JSONObject filterOption = new JSONObject();
                // Ids that resolve to the same component name produce one option.
                String compName = ((ComponentInfo) ResourceType.COMPONENT.getMetaInfo(compsMap, StringUtils.getAsLong(eachValue), applicationId)).getComponentName();
                if (!compNameSet.contains(compName)) {
                    compNameSet.add(compName);
                    filterOption.put("id", optionsList.size() + 1);
                    filterOption.put("name", compName);
                    optionsList.add(filterOption);
                }
            }
        } else if (logKey.equals(APMInsightConstants.APM_APPLOG_KEYS.message.name())) {
            for (String eachValue : distinctValues) {
                if (eachValue.contains("()")) {
                    JSONObject filterOption = new JSONObject();
                    filterOption.put("id", optionsList.size() + 1);
                    filterOption.put("name", eachValue.substring(0, (eachValue.indexOf("()") + 2)));
                    optionsList.add(filterOption);
                }
            }
        } else {
            for (String eachValue : distinctValues) {
                JSONObject filterOption = new JSONObject();
                filterOption.put("id", optionsList.size() + 1);
                filterOption.put("name", eachValue);
                optionsList.add(filterOption);
            }
        }
        return optionsList;
    }


    /**
     * For EXCEPTION resources, each exception JSON gets a traces list added in place, and the same
     * list is returned. For ERROR resources, each [status, count] row becomes a new JSON object
     * with id, count and traces. A failed entry is logged: exception entries stay without traces,
     * and error entries are left out. Other resource types give an empty list.
     */
    public static Object getTracesForExceptionList(RequestInfo requestInfo, Object exceptionList, Integer traceCount) {
        if (requestInfo.getResourceType().equals(ResourceType.EXCEPTION)) {
            for (Object excObj : (List<Object>) exceptionList) {
                JSONObject excJson = (JSONObject) excObj;
                JSONObject excInfo = (JSONObject) excJson.get(APMInsightAPIConstants.COMMON_DATA_KEYS.exception_info.name());

                try {
                    // The exception name from each entry's exception_info selects its traces, up
                    // to traceCount.
                    String query = SQLQueryAPI.getSQLString("logs.get.traces.by.excep", new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), excInfo.get("exception_name")});
                    excJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.traces.name(), ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), traceCount, null));
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces for application (exception id) - " + requestInfo.getApplicationId() + " (" + excInfo.get("exception_id") + ")", e);
                }
            }

            return exceptionList;
        } else if (requestInfo.getResourceType().equals(ResourceType.ERROR)) {
            List<JSONObject> errorList = new ArrayList<>();
            for (Object[] errorArr : (List<Object[]>) exceptionList) {
                try {
                    JSONObject errorJson = new JSONObject();

                    String query = SQLQueryAPI.getSQLString("logs.get.traces.by.status", new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), errorArr[0]});
                    errorJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.id.name(), errorArr[0]);
                    errorJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.count.name(), errorArr[1]);
                    errorJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.traces.name(), ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), traceCount, null));

                    errorList.add(errorJson);
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces for application (error) - " + requestInfo.getApplicationId() + " (" + errorArr[0] + ")", e);
                }
            }

            return errorList;
        }

        return new ArrayList<Object>();
    }

    /**
     * Returns the first app-log record matching the application and trace id within the window, or
     * an empty map when none match.
     */
    public static Map getTxnIdForTraceIdFromLogs(Long[] timeWindow, String traceId, Long applicationId) throws Exception {

        PartitionContext context = new PartitionContext(applicationId);
        APMDataTableType tableType = APMDataTableType.TRACE_INFO;
        context.setDataTableType(tableType);
        context.setDataType(DataType.META);
        new APMInsightQueryConstructor(context, timeWindow);
        Object[] queryParams = {applicationId, traceId};
        Map traceInfoMap = new HashMap();
        String query = "";
        query = SQLQueryAPI.getSQLString("logs.get.trace.data.byid",queryParams);

        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch all traces is " + query);
        JSONArray result = ApplogsQueryAPI.executeTraceQuery(query, new Long[]{timeWindow[0], timeWindow[1]});
        if (result != null && result.size() > 0) {
            traceInfoMap = (Map) result.get(0);
            APMInsightLogger.getLogger().log(Level.FINE, "Trace info from applogs = " + traceInfoMap);
        }
        return traceInfoMap;
    }

    /**
     * Rebuilds the instance_transaction_collectiontime id from that record, then calls the
     * TracesAPI detail and nested-trace endpoints with a URL built from it.
     */
    private static JSONObject getTraceDetailsForTraceInfoFromLogs(Long[] timeWindow, String traceId, Long applicationId) throws Exception {
        Map traceInfoMap = getTxnIdForTraceIdFromLogs(timeWindow, traceId, applicationId);
        Long instanceId = (Long) traceInfoMap.get("instanceid");
        String trace_id = instanceId + "_" + traceInfoMap.get("transactionid") + "_" + traceInfoMap.get("collectiontime");

        String url = "/apminsight/ins/" + instanceId + "/tr/" + trace_id;

        JSONObject data = new JSONObject();
        data.put("trace", TracesAPI.getTraceDetails(url, null, null, null, null));
        data.put("nested_trace", TracesAPI.getNestedJSONTraceFormat(url + "/nested_trace", null, null, null));
        return data;
    }

    /**
     * Runs a user-written query against the per-transaction trace log type, paged like the other
     * log methods. Any failure, including an unbalanced query, is logged and gives an empty list.
     */
    public static List<Object[]> getTraceQueryResult(RequestInfo requestInfo, String query, Integer page) {
        try {
            int limit = requestInfo.getListSize();
            limit = limit > 0 ? limit : 50;
            int endLimit = (page + 1) * limit;
            int startLimit = endLimit - limit;
            String traceQuery = "logtype=\"s247apmtraces\"";

            if (!StringUtils.isEmptyString(query)) {
                // A leading logtype clause is dropped, the trace log type is already set above
                String filter = query.startsWith("logtype") ? query.substring(query.indexOf(' ') + 1) : query;
                // Example: 'logtype="x" status=500' keeps 'status=500'. The balance check stops a
                // filter such as 'a) or (b' from closing the wrapping parenthesis early.
                if (!hasBalancedGroups(filter)) {
                    throw new IllegalArgumentException("Unbalanced parentheses or quotes in trace query");
                }
                traceQuery += " and (" + filter + ")";
            }

            return executeTraceQueryAndRequestAttributes(traceQuery.trim(), requestInfo.getTimePair(), startLimit + "-" + endLimit, requestInfo);
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception in executing applogs query to fetch traces.", e);
        }

        return new ArrayList<>();
    }

    /**
     * Scans once, tracking parenthesis depth outside quotes and whether a quote is open; a
     * backslash inside quotes skips the next character. 'f("a)")' stays balanced because its ")"
     * is quoted, while 'a)(' fails at the first ")". The string must end at depth 0 with no quote
     * open.
     */
    private static boolean hasBalancedGroups(String query) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (quoted && c == '\\') {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth < 0) {
                return false;
            }
        }
        return depth == 0 && !quoted;
    }

    /**
     * Whole-string match: one operator followed by a number with an optional sign and decimals,
     * spaces allowed, e.g. ">= 250" or "<-1.5". Anything with extra words fails.
     */
    private static final Pattern QUERY_COMPARISON_PATTERN = Pattern.compile("\\s*(>=|<=|!=|=|>|<)\\s*-?\\d+(\\.\\d+)?\\s*");
    /**
     * Field names made only of letters, digits, underscores and dots, e.g. "str.region".
     */
    private static final Pattern QUERY_KEY_PATTERN = Pattern.compile("[\\w.]+");

    /**
     * Converts the value to text and delegates escaping to ExceptionDataHelper.escapeQueryValue;
     * callers wrap the result in double quotes.
     */
    private static String toQueryLiteral(Object value) {
        return ExceptionDataHelper.escapeQueryValue(String.valueOf(value));
    }

    /**
     * Returns the value unchanged only when it matches the comparison pattern. The value is
     * appended directly after a field name, so nothing else may pass.
     */
    private static String toQueryComparison(Object value) {
        String text = String.valueOf(value);
        if (!QUERY_COMPARISON_PATTERN.matcher(text).matches()) {
            throw new IllegalArgumentException("Invalid comparison value in trace filter");
        }
        return text;
    }

    /**
     * Returns the key unchanged only when it is a plain field name, since it is written unquoted
     * into the condition.
     */
    private static String toQueryKey(String key) {
        if (!QUERY_KEY_PATTERN.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid field name in trace filter");
        }
        return key;
    }

    /**
     * Prepends the log type and a scope condition to params. Application and serverless scopes
     * match the application name in svc and the first instance's ins_type in styp; other scopes
     * match ins_id against the scope id. Params [t, 9000] give [logType, condition, t, 9000]. An
     * application with no instances makes insIds[0] throw.
     */
    public static Object[] getQueryParam(RequestInfo requestInfo, Object[] params, String logType) {
        Object[] queryParams;
        if(requestInfo.getScope().equals(ResourceType.APPLICATION) || requestInfo.getScope().equals(ResourceType.SERVERLESS))
        {
            long applicationId=requestInfo.getApplicationId();
            ApplicationInfo applicationInfoData=APMInsightDBUtil.getApplicationInfo(applicationId);
            String applicationName=applicationInfoData.getApplicationName();
            Long[] insIds=applicationInfoData.getInstanceIds();
            JSONObject json=applicationInfoData.getInstanceInfoById(insIds[0]).getDataAsJSON(true);
            String type=(String)json.get("ins_type");
            queryParams=new Object[]{logType,"and svc CONTAINS \""+applicationName+"\" and styp CONTAINS \""+type+"\""};
        }
        else
        {
            queryParams=new Object[]{logType, "and ins_id CONTAINS " + "\"" + requestInfo.getScopeId()+"\""};
        }

        Object[] result = Stream.concat(Arrays.stream(queryParams), Arrays.stream(params))
        .toArray();

        return result;
    }

	/*
	 * Builds the full trace detail payload for a single transaction: the root
	 * trace record, the exception and stack data, distributed trace entries,
	 * internal and external component counts, and the slowest-component and
	 * remote-call summaries.
	 */
	public static JSONObject getAllTraceDetails(RequestInfo requestInfo, String id, String sid, String resourceId)  throws Exception  
    {
        JSONObject json = new JSONObject();
		// A non-empty resourceId selects the sampling log type and sampling template; otherwise
		// the trace-data ones are used.
		String logType = StringUtils.isEmptyString(resourceId) ? "s247apmtracedata" : "s247apmsamplingtrace";
		// id must have at least three underscore-separated parts: "5_abc_9000" gives trace id
		// "abc" and time 9000. A non-numeric third part throws NumberFormatException.
		String trace_id = id.split("_")[1];
		Long time = Long.parseLong(id.split("_")[2]);
		String queryName = StringUtils.isEmptyString(resourceId) ? "logs.get.alltraces.root.trace.data" : "logs.get.sampling.alltraces.root.trace.data";
		// quotes and backslashes are stripped so the span id cannot break out of the quoted value
		String spanIdCondition = sid != null ? "and " + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_ID.getValue() + " CONTAINS \"" + sid.replace("\\", "").replace("\"", "") + "\"" : "";
		Object[] queryParams = getQueryParam(requestInfo, new Object[]{trace_id, time, spanIdCondition}, logType);
		String query = SQLQueryAPI.getSQLString(queryName, queryParams);

		// The root lookup window runs from a month before to a minute after the trace time, newest
		// first. No record gives an empty JSONObject.
		JSONArray traceList = InsightUtilApi.queryDataFromAppLogs(logType, new Long[]{time - com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Month.getValue(), time + com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Minute.getValue()}, "DESC", query.trim());
		if (traceList.size() == 0) {
			return new JSONObject();
		}
		JSONObject eachObj = (JSONObject) traceList.get(0);
		long applicationId = requestInfo.getApplicationId();
		// ins_id arrives as text and is parsed. Request attributes are loaded only for application
		// or instance scope, so other scopes add none to appcode_params.
		long instanceId = Long.parseLong((String) eachObj.get("ins_id"));

		// Root duration, defaulting to 0.0, against which the slowest items are later measured for
		// the "others" slice.
		double duration = StringUtils.getAsDouble(eachObj.get("dur"), 0.0D);
		List<APMRequestAttribute> requestAttributes = null;
		if (requestInfo.getScope().equals(ResourceType.APPLICATION) || requestInfo.getScope().equals(ResourceType.INSTANCE)) {
			ApplicationInfo applicationInfoData = APMInsightDBUtil.getApplicationInfo(applicationId);
			requestAttributes = InsightUtilApi.getRequestAttributesForApplication(applicationId, InsightUtilApi.getActualUserId());
			json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.instance_info.name(), applicationInfoData.getInstanceInfoById(instanceId).getDataAsJSON(true));
		}
		// Root start time, subtracted from each SQL span's start to give its offset.
		long st_time = (Long) eachObj.get("s_time");

		JSONObject transaction_info = new JSONObject();
		transaction_info.put("name",  eachObj.get("org"));
		transaction_info.put("application_id",  applicationId);
		transaction_info.put("transaction_id", trace_id);
		transaction_info.put("transaction_name", eachObj.get("url")); 
		// Transaction type is HTTP when the root's "org" contains "/http/", otherwise bgtxn.
		transaction_info.put("txn_type", ((String) eachObj.get("org")).contains("/http/") ? "HTTP" : "bgtxn");
		
		json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.transaction_info.name(), transaction_info);

		JSONObject trace_details = new JSONObject();
		trace_details.put("collection_time", eachObj.get("ct"));
		trace_details.put("cpu_time", eachObj.get("cpu"));
		trace_details.put("response_code", eachObj.get("status")); 
		trace_details.put("instance_id",  instanceId);
		trace_details.put("response_time", eachObj.get("dur"));
		trace_details.put("trace_info", id); 
		trace_details.put("request_bytes", eachObj.get("bin"));
		trace_details.put("response_bytes", eachObj.get("bout"));
		// Memory defaults to 0 when mem_usg is absent.
		trace_details.put("memory_allocated", eachObj.get("mem_usg")!=null ? eachObj.get("mem_usg") : 0);

		JSONObject additional_metrics = new JSONObject();
		additional_metrics.put("thread_id",  eachObj.get("th_id")); 
		additional_metrics.put("thread_name", eachObj.get("th_name")); 
		additional_metrics.put("exact_url", eachObj.get("url")); 

		JSONArray arr, sqls = new JSONArray();
		// Spans come back arranged by getAllTracesArray, and the loop below visits them in that
		// order.
		JSONArray arrangedArr = TracesDataHelper.getAllTracesArray(requestInfo, id, null, logType);

		JSONObject trace_data = new JSONObject();
		JSONArray ret = new JSONArray();

		// Internal span counts by type, kept separately for spans with and without the error flag.
		HashMap<String,Long> int_success = new HashMap<String,Long>();
		HashMap<String,Long> int_fail = new HashMap<String,Long>();
		// External calls grouped by host, with ":port" added when present, from p_host or else
		// p_ip; then by type, each holding a count and summed exclusive time.
		HashMap<String,HashMap<String,JSONObject>> ext_success = new HashMap<String,HashMap<String,JSONObject>>();
		HashMap<String,HashMap<String,JSONObject>> ext_fail = new HashMap<String,HashMap<String,JSONObject>>();
		JSONObject disticntRemoteCalls = new JSONObject();
		String externalCallsRegex = TracesDataHelper.getExternalCallsRegex(applicationId);
		Map<String,Double> extComponents = new HashMap<String,Double>();
		JSONArray distributedTracesArray = new JSONArray();
		// Distributed trace entries are numbered from 1 in visit order.
		int dtcount = 1;
		JSONArray tracesArray = new JSONArray();
		JSONArray slowestItemsArray = new JSONArray();
		JSONArray componentsBreakupArray = new JSONArray();
		// Number of slowest items listed before the remainder is folded into "others".
		int slowestN = 5;
		Map componentsMap = new HashMap();
		HashMap<String, JSONObject> slowestItemMap = new HashMap<String, JSONObject>();
	   
		int level = -1;
		int sqlItemIdx = 1;
		int parent = 0;
		ArrayList pIds = new ArrayList(Arrays.asList(new Integer[] {0,-1}));
		JSONArray exceptions = new JSONArray();
		JSONArray exceptionstck = new JSONArray();
		int excIdx=0; 

		for(int index = 0; index < arrangedArr.size(); index++) {
			JSONObject eachTrace = (JSONObject)arrangedArr.get(index);
			// Each span's node gets id index-1, so the first span has id -1. Its level is written
			// as both level and parent, and the SQL flags are set further down.
			JSONObject jsonObject = formTraceObjectByLevel(index-1, eachTrace,0,false,0,false);

			// err must be the string "true". Spans of kind "internal" count in the internal maps,
			// and every other kind counts as an external call. Two failed http spans to host a:80
			// with exclusive 10 and 5 give ext_fail {a:80: {http: {count 2, excl 15}}}.
			if(eachTrace.get("err") != null && eachTrace.get("err").equals("true")) {
				if(eachTrace.get("knd").equals("internal")) {
					if(int_fail.containsKey(eachTrace.get("type"))) {
						int_fail.put((String)eachTrace.get("type"), int_fail.get((String)eachTrace.get("type"))+1);
					}
					else {
						int_fail.put((String)eachTrace.get("type"), (long)1);
					}
				}
				else {
					String extPort = (String)eachTrace.get("p_port");
					String extHost = eachTrace.get("p_host") != null ? (String)eachTrace.get("p_host")
							: (String)eachTrace.get("p_ip");
					if (!StringUtils.isEmptyString(extPort)) {
						extHost = extHost + ":" + eachTrace.get("p_port");
					}
					String extType = String.valueOf(eachTrace.get("type"));
					Long extExcl = StringUtils.getAsLong(eachTrace.get("excl"), 0L);
					// External spans with neither host nor IP are not counted.
					if(!StringUtils.isEmptyString(extHost)) {
						if (!ext_fail.containsKey(extHost)) {
							ext_fail.put(extHost, new HashMap<>());
						}
						HashMap<String, JSONObject> hostFailMap = ext_fail.get(extHost);
						if(hostFailMap.containsKey(extType))
						{
							JSONObject typeData = hostFailMap.get(extType);
							typeData.put("count", StringUtils.getAsLong(typeData.get("count"))+1);
							typeData.put("excl", StringUtils.getAsLong(typeData.get("excl"))+extExcl);
						}
						else
						{
							JSONObject typeData = new JSONObject();
							typeData.put("count", 1L);
							typeData.put("excl", extExcl);
							hostFailMap.put(extType, typeData);
						}
						
						if(extComponents.containsKey(eachTrace.get("type")))
						{
							extComponents.put((String)eachTrace.get("type"), StringUtils.getAsDouble(extComponents.get((String)eachTrace.get("type")))+1);
						}
						else
						{
							extComponents.put((String)eachTrace.get("type"), 1D);
						}
					}
				}
			}
			else {
				if(eachTrace.get("knd").equals("internal")) {
					if(int_success.containsKey(eachTrace.get("type"))) {
						int_success.put((String)eachTrace.get("type"), int_success.get((String)eachTrace.get("type"))+1);
					}
					else {
						int_success.put((String)eachTrace.get("type"), (long)1);
					}
				}
				else {
					String extPort = (String)eachTrace.get("p_port");
					String extHost = eachTrace.get("p_host") != null ? (String)eachTrace.get("p_host")
							: (String)eachTrace.get("p_ip");
					if (!StringUtils.isEmptyString(extPort)) {
						extHost = extHost + ":" + eachTrace.get("p_port");
					}
					String extType = String.valueOf(eachTrace.get("type"));
					Long extExcl = StringUtils.getAsLong(eachTrace.get("excl"), 0L);
					if(!StringUtils.isEmptyString(extHost)) {
						if (!ext_success.containsKey(extHost)) {
							ext_success.put(extHost, new HashMap<>());
						}
						HashMap<String, JSONObject> hostSuccessMap = ext_success.get(extHost);
						if(hostSuccessMap.containsKey(extType))
						{
							JSONObject typeData = hostSuccessMap.get(extType);
							typeData.put("count", StringUtils.getAsLong(typeData.get("count"))+1);
							typeData.put("excl", StringUtils.getAsLong(typeData.get("excl"))+extExcl);
						}
						else
						{
							JSONObject typeData = new JSONObject();
							typeData.put("count", 1L);
							typeData.put("excl", extExcl);
							hostSuccessMap.put(extType, typeData);
						}
						
						if(extComponents.containsKey(eachTrace.get("type")))
						{
							extComponents.put(String.valueOf(eachTrace.get("type")), StringUtils.getAsDouble(extComponents.get(String.valueOf(eachTrace.get("type"))))+1);
						}
						else
						{
							extComponents.put(String.valueOf(eachTrace.get("type")), 1D);
						}
					}
				}
			}

			// Each span with a statement becomes an SQL entry numbered from 1, with its offset
			// from the root start and any "<br/>" removed. The span's node gets the same sqlIdx.
			// The span's s_time must be a Long.
			if(!StringUtils.isEmptyString(String.valueOf(eachTrace.get("db_stmt")))) {
				JSONObject stmtObject = new JSONObject();
				String sqlquery=(String)eachTrace.get("db_stmt");
				long  timeStamp=(Long) eachTrace.get("s_time")-st_time;
				stmtObject.put("time",timeStamp);
				stmtObject.put("sqlIdx",sqlItemIdx);
				jsonObject.put("hasSQL",true);
				jsonObject.put("sqlIdx",sqlItemIdx);
				sqlquery=sqlquery.replace("<br/>","");
				stmtObject.put("query",sqlquery);
				stmtObject.put("exclusive", eachTrace.get("excl"));
				sqls.add(stmtObject);
				sqlItemIdx++;
			}
			if( eachTrace.get("exp")!=null && !  eachTrace.get("exp").equals("")) {
				JSONObject excepObject= new JSONObject();
				JSONObject exceptionDetails= new JSONObject();
				// exp holds an array whose first element is taken as the exception class. ERROR
				// wins over FATAL when both flags are set.
				String exception = (String) ((JSONArray)eachTrace.get("exp")).get(0);
				excepObject.put("err_clz",exception);
				if((eachTrace.get("err") !=null) &&  (eachTrace.get("err").equals("true")))
				{
					excepObject.put("level", "ERROR");
				}
				else if((eachTrace.get("fault") !=null) &&  (eachTrace.get("fault").equals("true")))
				{
					excepObject.put("level", "FATAL");
				}
				// text inside parentheses, allowing one nested pair
				Pattern pattern=Pattern.compile("\\(([^()]*\\([^()]*\\)[^()]*)\\)|\\(([^()]*)\\)");
				if(eachTrace.get("s_tr") !=null) {
					JSONArray stacktrace= (JSONArray) eachTrace.get("s_tr");
					// A stack trace sent as one string with line breaks is split into one entry
					// per line.
					if(((String)stacktrace.get(0)).contains("\n"))
					{
						String[] split = ((String) stacktrace.get(0)).split("\n");
						JSONArray jsonArray = new JSONArray();
						for (String s : split) {
							jsonArray.add(s);
						}
						stacktrace = jsonArray;
					}
					JSONArray stackLists= new JSONArray();
					// Each frame keeps the text inside its parentheses. When the last piece has a
					// colon, the part before it is inserted ahead and the part after appended:
					// ["Foo.java:42"] becomes ["Foo.java", "Foo.java:42", "42"]. A frame with no
					// parentheses leaves the list empty, and get(-1) then throws.
					for(int ind= 0;ind<stacktrace.size();ind++) {
						JSONArray stackList =new JSONArray();
						String stack=(String) stacktrace.get(ind);  
						Matcher matcher= pattern.matcher(stack);
						while(matcher.find()) {
							String value;
							if(matcher.group(1)!=null)
								value= matcher.group(1);
							else
								value=matcher.group(2);
							stackList.add(value);

						}
						int lastindex = stackList.size()-1;
						String classname = (String) stackList.get(lastindex);
						if(classname.contains(":")) {
							stackList.add(lastindex,classname.split(":")[0]);
							stackList.add(classname.split(":")[1]);
						}
						stackLists.add(stackList);

					}
					excepObject.put("st",stackLists);
					// stack_trace is overwritten per exception, so the last span with a stack
					// trace wins. excIdx counts, from 0, only the exceptions that had a stack
					// trace.
					trace_data.put("stack_trace", stackLists);
					exceptionDetails.put("excIdx", excIdx++);
					exceptionDetails.put("exctrace", stackLists);
				}
				// cause is a key/value list, and only its str and time entries are copied.
				if(eachTrace.get("cause")!=null) {
					JSONArray cause = new JSONArray();
					cause = (JSONArray) eachTrace.get("cause");	
					String key;
					for(int i=0;i<cause.size();i++) {
						key = (String) ((Map) cause.get(i)).get("key");
						if( key.equals("str")) {

							excepObject.put("str",((Map) cause.get(i)).get("value"));

						}
						else if(key.equals("time")) {

							excepObject.put("time", ((Map) cause.get(i)).get("value"));

						}
					}
				}
				exceptions.add(excepObject);
				exceptionstck.add(exceptionDetails);

			}
			// dt_data is a key/value list. instance_id is a mapped key resolved to an instance id,
			// t_name loses a leading "transaction/http/" (17 characters), and s_time gives the
			// start. An unresolved instance (-1) leaves the application id at -1 and no instance
			// info.
			if( eachTrace.get("dt_data")!=null) {
				String key,dt_insId="";
				Long start_time = 0L;
				String txnName = "";
				JSONObject dt_trace = new JSONObject();
				JSONArray dt_data = new JSONArray();
				dt_data = (JSONArray) eachTrace.get("dt_data");
				if(dt_data!=null &&  dt_data.size()>0) {
					for(int i=0;i<dt_data.size();i++) {
						key = (String) ((Map) dt_data.get(i)).get("key");
						if (key.equals("instance_id")) {
							dt_insId = (String) ((Map) dt_data.get(i)).get("value");
						}
						if ( key.equals("t_name")) {
							txnName = (String) ((Map) dt_data.get(i)).get("value");
							if (txnName.startsWith("transaction/http/")) {
								txnName = txnName.substring(17);
							}
						}
						if(key.equals("s_time")) {
							start_time = (Long) ((Map) dt_data.get(i)).get("value");
						}
					}
					dt_trace.put("start_time",start_time);
					dt_trace.put("resp_time",eachTrace.get("dur"));
					dt_trace.put("txn_name", txnName);
					dt_trace.put("txn_id", eachTrace.get("tr_id"));
					long insId = InsightUtilApi.getInstanceIdFromMappedKey(dt_insId);
					InstanceInfo instanceInfo = null;
					long dtAppId = -1;
					if(insId >-1){
						instanceInfo = APMInsightDBUtil.getInstanceInfoForInsId(insId);
						dtAppId = instanceInfo != null ? instanceInfo.getApplicationId() : APMInsightDBUtil.getAppIdForInsId(insId);
					}
					dt_trace.put("application_id", dtAppId);
					dt_trace.put("instance_id", insId);
					dt_trace.put("ins_info", instanceInfo);
					dt_trace.put("dtIdx", dtcount);
					dtcount++;
					distributedTracesArray.add(dt_trace);
				}
			}
			// Updates remote calls, slowest-item totals and per-component exclusive sums from this
			// span.
			TracesDataHelper.processBasedOnExclusive(disticntRemoteCalls, externalCallsRegex, eachTrace, slowestItemMap, jsonObject, componentsMap);
			tracesArray.add(jsonObject);
		}
		// Slowest items are ranked and measured against the root duration.
		TracesDataHelper.fillSlowestComponents(slowestItemMap, slowestN, duration, slowestItemsArray);

		TracesDataHelper.fillComponentTimeBreakup(componentsMap, componentsBreakupArray);
		Map<String, Double>  extComponentssplitup = new HashMap<String,Double>();

		// The external split-up keeps only components whose name fully matches the external-calls
		// regex and whose time is not negative; duplicate names are summed.
		for(Object comp : componentsBreakupArray)
		{
			Map<String, Object> compMap = (Map<String, Object>) comp;
			String compName = (String)compMap.get("component");
			Double compRt = StringUtils.getAsDouble(compMap.get("exclusive"));
			if(compRt >= 0.0){
				if(Pattern.matches(externalCallsRegex,compName)){
					extComponentssplitup.put(compName,compRt+(extComponentssplitup.containsKey(compName) ? extComponentssplitup.get(compName) : 0));
				}
			}
		}
		JSONObject int_components = new JSONObject();
		int_components.put("success", int_success);
		int_components.put("fail",int_fail);

		JSONObject ext_components = new JSONObject();
		ext_components.put("success", ext_success);
		ext_components.put("fail",ext_fail);

		additional_metrics.put("int_components",int_components);
		// ext_components always holds its two keys, so it is always added.
		if(ext_components != null && ext_components.size() > 0) {
			additional_metrics.put("ext_components", ext_components);
		}
		additional_metrics.put("loginfo", exceptions);

		JSONObject reqParams = new JSONObject();

		// HTTP Method is added only when present and non-empty.
		if(eachObj.get("http_m") != null && !eachObj.get("http_m").equals("")) {
			reqParams.put("HTTP Method", eachObj.get("http_m"));
		}
		arr = new JSONArray();
		// Headers arrive as a key/value list and are flattened into one object, a later duplicate
		// key overwriting an earlier one. The http_headers wrapper always has one key, so it is
		// always added, possibly holding an empty object.
		arr = (JSONArray) eachObj.get("http_hdr");
		JSONObject http = new JSONObject();
		if(arr != null && arr.size() > 0) {
			for(int i=0;i<arr.size();i++) {
				Map map = new HashMap();
				map.put(((Map) arr.get(i)).get("key"),((Map) arr.get(i)).get("value"));
				http.putAll(map);
			}
		}
		JSONObject http_headers= new JSONObject();
		http_headers.put("http_headers", http);
		if(http_headers.size() > 0) {
			reqParams.putAll(http_headers);
		}

		JSONArray custArr = new JSONArray();

		// Custom parameters are flattened the same way. The appcode_params and Custom Parameters
		// wrappers are likewise always added.
		custArr = (JSONArray) eachObj.get("c_param");
		JSONObject custom = new JSONObject();
		if(custArr != null && custArr.size() > 0) {
			for(int i=0;i<custArr.size();i++) {
				Map map = new HashMap();
				map.put(((Map) custArr.get(i)).get("key"),((Map) custArr.get(i)).get("value"));
				custom.putAll(map);
			}
		}
		// Request-attribute values on the root record are added to the custom parameters under
		// their display names.
		if(requestAttributes!=null && requestAttributes.size() > 0)
		{
			for (APMRequestAttribute reqAttrObj : requestAttributes)
			{
				Object value = eachObj.get(reqAttrObj.getEsField());
				if(value != null)
				{
					custom.put(reqAttrObj.getAttributeName(),value);
				}
			}
		}

		JSONObject appcode_params = new JSONObject();
		appcode_params.put("appcode_params", custom);
		if(appcode_params.size() > 0) {
			reqParams.putAll(appcode_params);
		}

		JSONArray httpArr = new JSONArray();

		httpArr = (JSONArray) eachObj.get("in_prms");
		String customParam = "";
		String value = "";
		JSONObject httpparams= new JSONObject();
		// Input parameters are also joined into a query string: [{a,1},{b,2}] gives "a=1&b=2&",
		// trimmed to "a=1&b=2". Query String is set only when the result is longer than two
		// characters.
		if(httpArr != null && httpArr.size() > 0) {
			for(int i=0;i<httpArr.size();i++) {
				Map map = new HashMap();
				map.put(((Map) httpArr.get(i)).get("key"),((Map) httpArr.get(i)).get("value"));
				httpparams.putAll(map);
				value = String.valueOf(((Map) httpArr.get(i)).get("value"));
				customParam += ((Map) httpArr.get(i)).get("key") + "=" + value + "&";
			}
			if(customParam.length() > 2) {
				customParam = customParam.substring(0,customParam.length() - 1);
			}
		}

		JSONObject customParameters = new JSONObject();
		customParameters.put("Custom Parameters", httpparams);
		if(customParameters.size() > 0) {
			reqParams.putAll(customParameters);
		}
		if(customParam.length() > 2) {
			reqParams.put("Query String", customParam);
		}

		trace_data.put(APMInsightAPIConstants.COMMON_DATA_KEYS.additional_metrics.name(), additional_metrics);
		trace_data.put(APMInsightAPIConstants.COMMON_DATA_KEYS.components_breakup.name(), componentsBreakupArray);
		if(distributedTracesArray.size() >0 ){
			trace_data.put(APMInsightAPIConstants.COMMON_DATA_KEYS.distributed_traces, distributedTracesArray);
		}
		
		// ext_info is always an empty array in this path.
		trace_data.put("ext_info", new JSONArray());
		trace_data.put("http_args", reqParams);

		trace_data.put("exceptions", exceptionstck);
		// The external split-up chart is added only when the chart JSON is non-empty.
		JSONObject ext_componentValue=GraphsAPI.getGraphInstance(requestInfo).getSplitupChart(extComponentssplitup, GraphInterface.GraphType.RESPONSETIMESPLITUP); 
		if(ext_componentValue!=null && ext_componentValue.size()>0)
		trace_data.put(APMInsightAPIConstants.COMMON_DATA_KEYS.ext_components.name(),ext_componentValue);
		trace_data.put(APMInsightAPIConstants.COMMON_DATA_KEYS.remote_calls.name(), TracesDataHelper.processRemoteCalls(disticntRemoteCalls));
		trace_data.put(APMInsightAPIConstants.COMMON_DATA_KEYS.slowest_components.name(),slowestItemsArray);
		trace_data.put(APMInsightAPIConstants.COMMON_DATA_KEYS.slowest_components_graph.name(), GraphsAPI.getGraphInstance(requestInfo).getSplitupChart(GraphDataHelper.constrMap(slowestItemsArray, "metric", "exclusive"), GraphInterface.GraphType.RESPONSETIMESPLITUP));
		trace_data.put(APMInsightAPIConstants.COMMON_DATA_KEYS.sqls.name(), sqls);
		trace_details.put(APMInsightAPIConstants.COMMON_DATA_KEYS.db_query_count.name(), sqls.size());

		json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.trace_details.name(), trace_details);

		trace_data.put(APMInsightAPIConstants.COMMON_DATA_KEYS.trace.name(), tracesArray);		
		json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.trace_data.name(), trace_data);

        return json;
     }
    /**
     * Pages all spans of one trace from the given log type, over a window running from an hour
     * before the trace time to now. The collected spans are handed to OtelTraceData, whose
     * arranged array is returned.
     */
    public static JSONArray getAllTracesArray(RequestInfo requestInfo, String id, Boolean isdtcall, String logType) throws Exception {
        String trace_id = id.split("_")[1];
        Long time = Long.parseLong(id.split("_")[2]);
        Long now = System.currentTimeMillis();
        // The trace-data log type gets the all-span template; any other type gets the sampling
        // one.
        String queryName = logType.equals("s247apmtracedata") ? "logs.get.alltraces.allspan.data" : "logs.get.sampling.alltraces.allspan.data";
        Object[] queryParams = getQueryParam(requestInfo, new Object[]{trace_id, time}, logType);
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        JSONArray spanList = new JSONArray();
        int startRange = 1;
        int index = 1;
        // fetch spans in pages of 1000, up to 5000
        for (int endRange = 1000; endRange <= 5000; startRange = endRange, endRange = index * 1000) {
            // The ranges requested are "1-1000", "1000-2000" and so on up to "4000-5000". A page
            // that is empty or shorter than 1000 ends the loop early.
            JSONArray spanArray = InsightUtilApi.queryDataFromAppLogs(logType, new Long[]{time - ApmTimeUnit.Hour.getValue(), now}, "DESC", startRange + "-" + endRange, query.trim());
            if (spanArray == null || spanArray.isEmpty()) {
                break;
            }
            spanList.addAll(spanArray);
            if (spanArray.size() < 1000) {
                break;
            }
            index++;
        }
        OtelTraceData trData = new OtelTraceData(true);
        JSONArray arrangedArr = trData.getTraceDataJsonForAllTracesView(spanList);
        return arrangedArr;
    }

    /**
     * Builds a '|'-joined list of external component names for application ids 0 and this
     * application; getAllTraceDetails uses it with Pattern.matches. On failure the error is logged
     * and null is returned.
     */
    private static String getExternalCallsRegex(Long applicationId) {
        try {
            String extComponentsQuery = SQLQueryAPI.getSQLString("get.extcomponents.byapp", new Object[]{StringUtils.getAsCSV(new Object[]{0, applicationId}, false)});
            return SQLQueryAPI.getAsCSV(extComponentsQuery, 1, '|', false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while retrieving external call regex pattern ", e);
            return null;
        }
    }

    /**
     * Numbers spans from 1 in array order and links parents through child_span_ids. The first span
     * gets parent 0, each span's listed children get this span's id as parent, and a span still
     * without a parent when reached gets its own id. Children are overwritten whenever their
     * parent is processed, so a child listed before its parent still ends with the parent's id.
     */
    public static void levellingTrace(JSONArray array) {
        int sqlIdx = 0;
        Boolean hasSQL = false;
        int excIdx = 0;
        Boolean hasexc = false;
        int dtIdx = 0;
        Boolean hasDtTrace = false;
        HashMap<String, Integer> spanIndex = new HashMap<>();

        for (int index = 0; index < array.size(); index++) {
            JSONObject currentMethodObj = (JSONObject) array.get(index);
            // Index by span id so child ids resolve directly; a child id missing from the array
            // gives a null Integer and the lookup throws.
            spanIndex.put((String) currentMethodObj.get("sid"), index);
        }
        int id = 1;
        for (int index = 0; index < array.size(); index++) {
            JSONObject currentMethodObj = (JSONObject) array.get(index);
            currentMethodObj.put("id", id);

            if (index == 0) {
                currentMethodObj.put("parent", 0);
            }
            if ((currentMethodObj.get("child_span_ids") != null) && (((ArrayList<String>) currentMethodObj.get("child_span_ids")).size() > 0)) {
                ArrayList<String> childs = (ArrayList<String>) currentMethodObj.get("child_span_ids");

                for (int childindex = 0; childindex < childs.size(); childindex++) {
                    String childcurrentMethodSpanId = childs.get(childindex);
                    JSONObject currentMethodObjChild = (JSONObject) array.get(spanIndex.get(childcurrentMethodSpanId));
                    currentMethodObjChild.put("parent", id);
                }
            }
            if (currentMethodObj.get("parent") == null) {
                currentMethodObj.put("parent", id);
            }
            if (!StringUtils.isEmptyString(String.valueOf(currentMethodObj.get("db_stmt")))) {
                sqlIdx++;
                hasSQL = true;
            } else {
                hasSQL = false;
            }
            // The distributed-trace flag is always false here, so dtIdx is never written.
            hasDtTrace = false;
            if (currentMethodObj.get("exp") != null && (((JSONArray) currentMethodObj.get("exp")).size() > 0)) {
                excIdx++;
                hasexc = true;
            } else {
                hasexc = false;
            }
            currentMethodObj.put("isdtTrace", hasDtTrace);
            if (hasDtTrace) {
                currentMethodObj.put("dtIdx", dtIdx);
            }
            currentMethodObj.put("hasSQL", hasSQL);
            if (hasSQL) {
                currentMethodObj.put("sqlIdx", sqlIdx);
            }
            currentMethodObj.put("hasExcTrace", hasexc);
            if (hasexc) {
                currentMethodObj.put("excIdx", excIdx);
            }
            currentMethodObj.put("time", currentMethodObj.get("s_time"));
            currentMethodObj.put("metric", currentMethodObj.get("name"));
            currentMethodObj.put("component", currentMethodObj.get("type"));
            // dur goes through getAsInteger and is stored as a string, excl defaults to 0, and
            // level must be an Integer.
            Integer total = (StringUtils.getAsInteger(currentMethodObj.get("dur")));
            currentMethodObj.put("total", total.toString());
            currentMethodObj.put("exclusive", currentMethodObj.get("excl") != null ? currentMethodObj.get("excl") : 0);
            currentMethodObj.put("level", ((Integer) currentMethodObj.get("level")).intValue());
            id++;
        }
    }

    /**
     * Builds nodes for traceItem[initial..endvalue) with ids initial+1, numbering SQL and
     * exception spans from 1 as they are met: initial 2 and endvalue 5 give ids 3, 4 and 5.
     */
    public static JSONArray formTraceObject(int initial, int endvalue, List traceItem) {
        JSONArray traceMetrics = new JSONArray();
        int sqlIdx = 0;
        Boolean hasSQL = false;
        int excIdx = 0;
        Boolean hasexc = false;

        while (initial < endvalue) {
            JSONObject eachTrace = (JSONObject) traceItem.get(initial);
            if (!com.calvodex.apminsight.common.util.StringUtils.isEmptyString(String.valueOf(eachTrace.get("db_stmt")))) {
                sqlIdx++;
                hasSQL = true;
            } else {
                hasSQL = false;
            }

            if ((eachTrace.get("exp") != null && (((JSONArray) eachTrace.get("exp")).size() > 0))) {
                excIdx++;
                hasexc = true;
            } else {
                hasexc = false;
            }
            JSONObject jsonObject = formTraceObjectByLevel(initial + 1, eachTrace, sqlIdx, hasSQL, excIdx, hasexc);
            traceMetrics.add(jsonObject);
            ++initial;
        }
        return traceMetrics;
    }

    /**
     * Maps raw span fields to node fields: s_time to time, name to metric, type to component, dur
     * to a string total, and excl (default 0) to exclusive. level must be an Integer and is
     * written as both level and parent.
     */
    public static JSONObject formTraceObjectByLevel(int id, JSONObject eachTrace, int sqlIdx, Boolean hasSQL, int excIdx, Boolean hasexc) {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("time", eachTrace.get("s_time"));
        object.put("metric", eachTrace.get("name"));
        object.put("component", eachTrace.get("type"));
        Integer total = (StringUtils.getAsInteger(eachTrace.get("dur")));
        object.put("total", total.toString());
        object.put("exclusive", eachTrace.get("excl") != null ? eachTrace.get("excl") : 0);
        object.put("level", ((Integer) eachTrace.get("level")).intValue());
        object.put("parent", ((Integer) eachTrace.get("level")).intValue());
        object.put("hasSQL", hasSQL);
        if (hasSQL)
            object.put("sqlIdx", sqlIdx);
        object.put("hasExcTrace", hasexc);
        if (hasexc)
            object.put("excIdx", excIdx);
        return object;
    }

    /**
     * The item name is the SQL statement when present, otherwise the span name. Remote calls are
     * recorded whenever the regex is non-empty, even for zero time. Slowest-item and component
     * totals take only positive exclusive times, keyed by span name and by type respectively. A
     * missing excl skips the span entirely.
     */
    public static void processBasedOnExclusive(JSONObject disticntRemoteCalls, String externalCallsRegex, JSONObject trace, HashMap<String, JSONObject> slowestItemMap, JSONObject jsonObject, Map componentsMap) {
        Object exclusive = trace.get("excl");
        String componentName = (String) trace.get("type");
        String component =  !StringUtils.isEmptyString(String.valueOf(trace.get("db_stmt"))) ? String.valueOf(trace.get("db_stmt")) : String.valueOf(trace.get("name"));
        if (exclusive == null || component == null) {
            return;
        }

        // A null slowest map is replaced by a local map, so updates in that case do not reach the
        // caller.
        if (slowestItemMap == null) {
            slowestItemMap = new HashMap<String, JSONObject>();
        }
        // excl must be a Number.
        long exclusiveDuration = ((Number) exclusive).longValue();

        if (!StringUtils.isEmptyString(externalCallsRegex)) {
            addToRemoteCalls(disticntRemoteCalls, externalCallsRegex, componentName, component, exclusiveDuration);
        }

        if (exclusiveDuration > 0) {
            JSONObject slowestItemObj;
            if (slowestItemMap.containsKey(trace.get("name"))) {
                slowestItemObj = slowestItemMap.get(trace.get("name"));
                slowestItemObj.put("count", ((Long) slowestItemObj.get("count")) + 1);
                slowestItemObj.put("duration", ((Long) slowestItemObj.get("duration")) + exclusiveDuration);
            } else {
                slowestItemObj = new JSONObject();
                slowestItemObj.put("count", 1L);
                slowestItemObj.put("duration", exclusiveDuration);
            }

            slowestItemMap.put((String) trace.get("name"), slowestItemObj);

            if (!com.calvodex.apminsight.common.util.StringUtils.isEmptyString(componentName)) {
                long sum = exclusiveDuration;
                if (componentsMap.containsKey(componentName)) {
                    sum += ((Number) componentsMap.get(componentName)).longValue();
                }
                componentsMap.put(componentName, sum);
            }
        }

    }

    /**
     * Sorts entries by summed duration, largest first, and lists up to slowestN of them with their
     * counts. If their total is below the trace duration, an "others" entry takes the rest:
     * duration 100 with top items 40 and 30 gives others 30.
     */
    public static void fillSlowestComponents(HashMap<String, JSONObject> slowestItemMap, int slowestN, double duration, JSONArray slowestItemsArray) {
        List<Map.Entry<String, JSONObject>> slowestItemsSortedEntries = new ArrayList<Map.Entry<String, JSONObject>>(slowestItemMap.entrySet());
        Comparator<Map.Entry<String, JSONObject>> compareByValue = new Comparator<Map.Entry<String, JSONObject>>() {
            @Override
            public int compare(Map.Entry<String, JSONObject> o1, Map.Entry<String, JSONObject> o2) {
                return ((Long) o2.getValue().get("duration")).compareTo((Long) o1.getValue().get("duration"));
            }
        };
        Collections.sort(slowestItemsSortedEntries, compareByValue);
        Iterator entries = slowestItemsSortedEntries.iterator();
        int idx = 0;
        long sum = 0;
        // idx is incremented inside the condition, so at most slowestN entries are taken.
        while (entries.hasNext() && idx++ < slowestN) {
            Map.Entry thisEntry = (Map.Entry) entries.next();
            JSONObject slowestItem = new JSONObject();
            JSONObject slowItemValueObj = (JSONObject) thisEntry.getValue();
            long exclusive = (Long) slowItemValueObj.get("duration");
            slowestItem.put("exclusive", exclusive);
            slowestItem.put("metric", thisEntry.getKey());
            slowestItem.put("count", slowItemValueObj.get("count"));
            sum += exclusive;
            slowestItemsArray.add(slowestItem);
        }

        if (sum < duration) {
            JSONObject slowestItem = new JSONObject();
            slowestItem.put("exclusive", duration - sum);
            slowestItem.put("metric", "others");
            slowestItemsArray.add(slowestItem);
        }

    }

    /**
     * One entry per component with its summed exclusive time, in the map's iteration order.
     */
    public static void fillComponentTimeBreakup(Map componentsMap, JSONArray componentsBreakupArray) {
        Iterator entries = componentsMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry thisEntry = (Map.Entry) entries.next();
            JSONObject componentItem = new JSONObject();
            componentItem.put("component", thisEntry.getKey());
            componentItem.put("exclusive", thisEntry.getValue());
            componentsBreakupArray.add(componentItem);
        }
    }

    /**
     * Turns the component -> call -> [count, exclusive] map into arrays of {name, value=count,
     * exclusive} per component. Null or empty input gives an empty object.
     */
    public static Object processRemoteCalls(Map<String, Object> disticntRemoteCallsJSON) {
        JSONObject remoteCalls = new JSONObject();
        if (disticntRemoteCallsJSON == null || disticntRemoteCallsJSON.size() < 1) {
            return remoteCalls;
        }
        for (Map.Entry<String, Object> eachRemoteCallComponent : disticntRemoteCallsJSON.entrySet()) {
            Map<String, List<Long>> eachRemoteCallComponentMap = (Map) eachRemoteCallComponent.getValue();
            JSONArray eachComponentRemoteCallsList = new JSONArray();
            for (Map.Entry<String, List<Long>> eachRemoteCall : eachRemoteCallComponentMap.entrySet()) {
                JSONObject eachRemoteCallJSON = new JSONObject();
                eachRemoteCallJSON.put("name", eachRemoteCall.getKey());
                eachRemoteCallJSON.put("value", eachRemoteCall.getValue().get(0));
                eachRemoteCallJSON.put("exclusive", eachRemoteCall.getValue().get(1));
                eachComponentRemoteCallsList.add(eachRemoteCallJSON);
            }
            remoteCalls.put(eachRemoteCallComponent.getKey(), eachComponentRemoteCallsList);
        }
        return remoteCalls;
    }

    /**
     * Records a call only when the component name fully matches the regex. Each distinct call text
     * under a component keeps [count, total exclusive]: a second call of 20 after one of 30 gives
     * [2, 50].
     */
    private static void addToRemoteCalls(JSONObject disticntRemoteCalls, String externalCallsRegex, String componentName, String componentValue, Long exclusive) {
        if (Pattern.matches(externalCallsRegex, componentName)) {
            List<Long> remoteCallData = null;
            if (!disticntRemoteCalls.containsKey(componentName)) {
                disticntRemoteCalls.put(componentName, new JSONObject());
            }

            if (((JSONObject) disticntRemoteCalls.get(componentName)).get(componentValue) == null) {
                ((JSONObject) disticntRemoteCalls.get(componentName)).put(componentValue, new ArrayList<Long>());
            }

            remoteCallData = (List) ((JSONObject) disticntRemoteCalls.get(componentName)).get(componentValue);
            if (remoteCallData.size() > 0) {
                // Existing lists are updated in place, position 0 holding the count and position 1
                // the summed time.
                remoteCallData.set(0, remoteCallData.get(0) == null ? 1 : remoteCallData.get(0) + 1);
                remoteCallData.set(1, remoteCallData.get(1) == null ? exclusive : remoteCallData.get(1) + exclusive);
            } else {
                remoteCallData.add(0, 1L);
                remoteCallData.add(1, exclusive);
            }
            ((JSONObject) disticntRemoteCalls.get(componentName)).put(componentValue, remoteCallData);
        }
    }

     /**
      * Builds the nested tree for an all-traces trace using a local span list instead of the
      * static one. Spans are fetched and arranged, levelled so ids and parents are set, turned
      * into SpanData, and nested from the root. An empty span list returns an empty object; errors
      * are logged and the partial JSON returned.
      */
     public static JSONObject getAlltracesNestedJSONTraceFormat(RequestInfo rInfo, String traceId, Boolean isdtcall, String resourceId) {
        JSONObject json = new JSONObject();
        String logType = StringUtils.isEmptyString(resourceId) ? "s247apmtracedata" : "s247apmsamplingtrace";
        // This local shadows the static field. constructAllTraceJSON decrements the static
        // dtIndex, which this method does not reset.
        Long dtIndex = -1L;
        List<Integer> depthColumnsNotForWaterFall = new ArrayList<>(Arrays.asList(0, -1));
        try {
            JSONArray arrangedArray = getAllTracesArray(rInfo, traceId, isdtcall, logType);
            if(arrangedArray.isEmpty()){
                return json;
            }
            // levellingTrace runs first, so every span has its id, parent and display fields
            // before conversion to SpanData.
            levellingTrace(arrangedArray);
            List<SpanData> traceList = SpanData.fromJSON(arrangedArray);
            SpanData root = traceList.get(0);
            // The root copy keeps span id, peer instance id and dt time, unlike the stored-trace
            // path.
            SpanData rootSpan = new SpanData(root.getParentId(), root.getExclusive(), root.getId(), root.getComponent(), root.getName(), root.getTotal(), root.getTime(), getAlltracesChildren(root.getId(), traceList), root.isHasSQL(), root.isHasSqlTrace(), root.getSqlIdx(), root.isHasExcTrace(), root.getExcIdx(),root.isHasExtInfo(), root.getExtInfoIdx(),root.isDtTrace(), root.getDtIdx(),root.getSpanId(),root.getpeerInsId(),root.getDtTime());
            constructAllTraceJSON(traceList,rootSpan.getChildren());
           json.put("meta_data", getTraceMetaData(traceList));
            json.put("nested_trace", JSONConverter.getDataAsJSONExcludingNull(rootSpan));
  
            dtIndex = -1L;
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to fetch nested trace details.", e);
        }
        return json;
    }

    /**
     * Same recursion as constructTraceJSON, over the given list instead of the static one.
     * Placeholders also carry the span's peer instance id and dt time.
     */
    private static void constructAllTraceJSON(List<SpanData> tracesList, List<SpanData> children){
        if(children.size()==0){
            return;
        }
        for(SpanData span : children){
            if(span.isDtTrace()!=null && span.isDtTrace()){
                    // distributed trace spans get a single placeholder child
                    SpanData sd = new SpanData(-1L, null, dtIndex=dtIndex-1, "LOAD-SPAN", "Fetching Trace Data ....", null, null, new ArrayList<SpanData>(), null, null, null, null, null, null, null, null, null, null,span.getpeerInsId(),span.getDtTime());
                    span.setChildren(new ArrayList<SpanData>() {{ add(sd); }});            
                 }
            else{
                 List<SpanData> list = getAlltracesChildren(span.getId(), tracesList);
                 span.setChildren(list);
                }
            constructAllTraceJSON(tracesList, span.getChildren());
        }
    }

    /**
     * Same computation as the no-argument getTraceMetaData, on the passed list.
     */
    private static JSONObject getTraceMetaData(List<SpanData> traceList) {
        JSONObject metaData = new JSONObject();
        JSONArray tickValuesForXaxis = new JSONArray();
        JSONArray filterOptions = new JSONArray();
        SpanData firstNode = traceList.get(0);
        long minStartTime = firstNode.getTime();
        long maxEndTime = 0;
        int index = 0;
        boolean isUninstrumentCodePresent = false;
        for (SpanData span : traceList) {
            if (span.getTime() < minStartTime) {
                minStartTime = span.getTime();
            }
            if((span.getTime() + span.getTotal()) > maxEndTime) {
                maxEndTime = span.getTime() + span.getTotal();
            }
            if(!span.getComponent().isEmpty() && !filterOptions.contains(span.getComponent())) {
                filterOptions.add(span.getComponent());
            }
            if(span.getComponent().isEmpty() && index != 0) {
                isUninstrumentCodePresent = true;
            }
            index++;
        }
        long difference = (maxEndTime - minStartTime) / 8;
        for (int i = 0; i < 8; i++) {
            tickValuesForXaxis.add(minStartTime + (i * difference));
        }
        metaData.put("min_starttime", minStartTime);
        metaData.put("max_endtime", maxEndTime);
        metaData.put("span_count", traceList.size());
        metaData.put("tick_values_for_xaxis", tickValuesForXaxis);
        metaData.put("component_filter_options", filterOptions);
        metaData.put("uninstrumented_code", isUninstrumentCodePresent);
        return metaData;
    }

    /**
     * Linear filter of the given list by parent id, keeping list order.
     */
    private static List<SpanData> getAlltracesChildren(long metricId, List<SpanData> tracesList) {
        return tracesList.stream().filter(spanData -> spanData.getParentId() == metricId).collect(Collectors.toList());
    }

    /**
     * All-traces counterpart of getTraceFilterResultFromLogs over the trace-data log type; error
     * traces here are those with status 400 or above. Filter text goes through the same escaping
     * and validation helpers. Errors are logged and give an empty JSONObject.
     */
    public static JSONObject getTraceFilterResultFromTraceDataLogs(RequestInfo requestInfo, JSONObject filterInput)
    {
        try
        {
            String andOpr = " and ";
            String dynamicCondition = "";
            JSONObject resultJson = new JSONObject();
            if(requestInfo.getResourceType().equals(ResourceType.ERROR)) {
                dynamicCondition = andOpr+APMInsightConstants.ALLTRACES_APPLOGS_KEYS.STATUS.getValue()+">=400";
            } else if (requestInfo.getResourceType().equals(ResourceType.DISTRIBUTED_TRACE)){
                dynamicCondition = andOpr+APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DISTRIBUTED_COUNT.getValue()+">0";
            }
            if (filterInput.containsKey("txn")) {
                dynamicCondition += andOpr + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.URL.getValue() + " contains \"" + toQueryLiteral(filterInput.get("txn"))+"\"";
            }
            if (filterInput.containsKey("excep")) {
                dynamicCondition += andOpr + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION.getValue() + " contains \"" + toQueryLiteral(filterInput.get("excep"))+"\"";
            }
            if (filterInput.containsKey("comp")) {
                dynamicCondition += andOpr + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue() + " contains \"" + toQueryLiteral(filterInput.get("comp"))+"\"";
            }
            if (filterInput.containsKey("db")) {
                dynamicCondition += andOpr + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DB_STATEMENT.getValue() + " contains \"" + toQueryLiteral(filterInput.get("db"))+"\"";
            }
            if (filterInput.containsKey("method")) {
                dynamicCondition += andOpr + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_METHOD.getValue() + " contains \"" + toQueryLiteral(filterInput.get("method"))+"\"";
            }
            if (filterInput.containsKey("rt")) {
                dynamicCondition += andOpr + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DURATION.getValue() + toQueryComparison(filterInput.get("rt"));
            }
            if (filterInput.containsKey("status_code")) {
                dynamicCondition += andOpr + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.STATUS.getValue() + " contains \"" + toQueryLiteral(filterInput.get("status_code"))+"\"";
            }
            if(filterInput.containsKey("trace_id"))
            {
                dynamicCondition+=andOpr+APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TRACE_ID.getValue()+ " contains \""+toQueryLiteral(filterInput.get("trace_id")) + "\"";
            }
            if(filterInput.containsKey(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM_KEY.getDisplayName()))
            {
                dynamicCondition+=andOpr+ APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM_KEY.getValue()+ " contains \""+toQueryLiteral(filterInput.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM_KEY.getDisplayName())) + "\"";
            }
            if(filterInput.containsKey(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM_VALUE.getDisplayName()))
            {
                dynamicCondition+=andOpr+ APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM_VALUE.getValue()+ " contains \""+toQueryLiteral(filterInput.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM_VALUE.getDisplayName())) + "\"";
            }
            if(filterInput.containsKey(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS_KEY.getDisplayName()))
            {
                dynamicCondition+=andOpr+ APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS_KEY.getValue()+ " contains \""+toQueryLiteral(filterInput.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS_KEY.getDisplayName())) + "\"";
            }
            if(filterInput.containsKey(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS_VALUE.getDisplayName()))
            {
                dynamicCondition+=andOpr+ APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS_VALUE.getValue()+ " contains \""+toQueryLiteral(filterInput.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS_VALUE.getDisplayName())) + "\"";
            }
            if(filterInput.containsKey(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS_KEY.getDisplayName()))
            {
                dynamicCondition+=andOpr+ APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS_KEY.getValue()+ " contains \""+toQueryLiteral(filterInput.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS_KEY.getDisplayName())) + "\"";
            }
            if(filterInput.containsKey(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS_VALUE.getDisplayName()))
            {
                dynamicCondition+=andOpr+ APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS_VALUE.getValue()+ " contains \""+toQueryLiteral(filterInput.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS_VALUE.getDisplayName())) + "\"";
            }
            // Request attribute keys
            for (Object k : filterInput.keySet()) {
                String key = (String) k;
                if(key.startsWith(RequestAttributesConstants.FieldType.STRING.getEsFieldPrefix())) {
                    dynamicCondition+=andOpr+ toQueryKey(key) + " contains \""+toQueryLiteral(filterInput.get(key)) + "\"";
                } else if(key.startsWith(RequestAttributesConstants.FieldType.NUMERIC.getEsFieldPrefix())) {
                    dynamicCondition+=andOpr+ toQueryKey(key) + " = \""+toQueryLiteral(filterInput.get(key)) + "\"";
                }
            }

            AllTraceAttribute traceAttribute = (requestInfo.getAttribute()!= null)?Enum.valueOf(AllTraceAttribute.class,requestInfo.getAttribute()):AllTraceAttribute.avgrt;
            AllTraceAttribute sortAttribute =  (requestInfo.getCustom("sortKey")!= null)?Enum.valueOf(AllTraceAttribute.class,(String)requestInfo.getCustom("sortKey")):traceAttribute;
            // When no attribute is set, avgrt is written into the request so the later
            // Enum.valueOf calls on getAttribute have a value; the change stays on the caller's
            // RequestInfo.
            if(requestInfo.getAttribute() ==null){
                requestInfo.setAttribute(traceAttribute.toString());
            }
            String sortOrder = (requestInfo.getCustom("sortOrder")!= null)?(String)requestInfo.getCustom("sortOrder"):"DESC";

            long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
            int limit = requestInfo.getListSize();
            //defaults to 50
            limit = (limit > 0) ? limit : 50;

            String query = "";
            if (StringUtils.isEmptyString(dynamicCondition)) {
                // The threshold field comes from AllTraceAttribute's threshold name, e.g. "dur"
                // for avgrt, while sorting uses getApplogKey.
                Object[] queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), Enum.valueOf(AllTraceAttribute.class, requestInfo.getAttribute()).getQueryThresholdName(), threshold};
                query = SQLQueryAPI.getSQLString("logs.get.alltraces.dynamic.traces.list", queryParams);
            } else {
                // Replacing dynamic condition in alltraces query
                Object[] queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), Enum.valueOf(AllTraceAttribute.class, requestInfo.getAttribute()).getQueryThresholdName(), threshold, dynamicCondition.startsWith(andOpr) ? dynamicCondition.substring(andOpr.length()) : dynamicCondition};
                query = SQLQueryAPI.getSQLString("logs.get.all.slow.traces.by.dynamic.condition", queryParams);
            }
            // For collection time, the threshold comparison is flipped from ">=" to "<=" on the
            // built query.
            if(AllTraceAttribute.ct.equals(traceAttribute)){
                query = query.replace(traceAttribute.getApplogKey()+">=", traceAttribute.getApplogKey()+"<=");
            }
            //avg rt list passed on to the filter query
            Object[] params = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), Enum.valueOf(AllTraceAttribute.class, requestInfo.getAttribute()).getQueryThresholdName(), threshold,limit};
            String avgrqueryName="logs.get.alltraces.dynamic.traces.list.avgrt";
            String avgquery = SQLQueryAPI.getSQLString(avgrqueryName,params);
            // Average-response-time records come from a separate query with the list size as a
            // parameter, over the same window.
            Object avgrtList = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", avgquery.trim());

            String allTracesSortOrder = (requestInfo.getCustom("sortOrder")!= null)?(String)requestInfo.getCustom("sortOrder"):"DESC";

            // Same paging rules as the per-transaction filter: explicit counts first, then page p
            // as p*limit to p*limit+limit, then the first page.
            if(filterInput.containsKey("start_count") && filterInput.containsKey("end_count"))
            {
                resultJson = executeTraceDataFilterQueryWithRequestAttributes(query, requestInfo.getTimePair(), StringUtils.getAsInteger(filterInput.get("start_count")), StringUtils.getAsInteger(filterInput.get("end_count")), sortAttribute.getApplogKey(), allTracesSortOrder,avgrtList, requestInfo);
            }
            else if(filterInput.containsKey("page"))
            {
                int page = StringUtils.getAsInteger(filterInput.get("page"));
                page = (page < 0)?0:page;
                resultJson = executeTraceDataFilterQueryWithRequestAttributes(query, requestInfo.getTimePair(), page*limit, page*limit+limit, sortAttribute.getApplogKey(), allTracesSortOrder,avgrtList, requestInfo);
            }
            else
            {
                resultJson = executeTraceDataFilterQueryWithRequestAttributes(query, requestInfo.getTimePair(), 0, limit, sortAttribute.getApplogKey(), allTracesSortOrder,avgrtList, requestInfo);
            }

            // Defaults are filled only when the result is an empty object.
            if(resultJson.isEmpty() && StringUtils.getAsLong(resultJson.get("total_count"))==0)
            {
                resultJson.put("total_count",0);
                resultJson.put("traces",new ArrayList());
            }

            return resultJson;
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in filtering trace based on user input.",e);
        }

        return new JSONObject();
    }

    /**
     * Lists distinct values of one all-traces field. For the three *_value fields, a non-empty
     * value restricts both a where clause and a having clause to records with that key. Unknown
     * field names leave the key empty and give an empty list. Errors are logged.
     */
    public static List<JSONObject> getFilterOptionsFromTraceDataLogs(RequestInfo requestInfo, String pattern, String value)
    {
        try
        {
            String logKey = "";
            String dynamicCondition = "";
            String additionalCriteria = "";
            switch (pattern)
            {
                case "txn":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.URL.getValue();
                    break;
                case "excep":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION.getValue();
                    break;
                case "comp":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue();
                    break;
                case "db":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DB_NAME.getValue();
                    break;
                case "method":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_METHOD.getValue();
                    break;
                case "status_code":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.STATUS.getValue();
                    break;
                case "trace_id":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TRACE_ID.getValue();
                    break;
                case "c_param_key":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM_KEY.getValue();
                    break;
                case "http_hdr_key":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS_KEY.getValue();
                    break;
                case "in_param_key":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS_KEY.getValue();
                    break;
                case "c_param_value":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM_VALUE.getValue();
                    if(!StringUtils.isEmptyString(value)) {
                        dynamicCondition = " and " + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM_KEY.getValue() + " = \"" + toQueryLiteral(value) + "\"";
                        additionalCriteria = " having " + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM_KEY.getValue() + " = \"" + toQueryLiteral(value) + "\"";
                    }
                    break;
                case "http_hdr_value":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS_VALUE.getValue();
                    if(!StringUtils.isEmptyString(value)) {
                        dynamicCondition = " and " + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS_KEY.getValue() + " = \"" + toQueryLiteral(value) + "\"";
                        additionalCriteria = " having " + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS_KEY.getValue() + " = \"" + toQueryLiteral(value) + "\"";
                    }
                    break;
                case "in_param_value":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS_VALUE.getValue();
                    if(!StringUtils.isEmptyString(value)) {
                        dynamicCondition = " and " + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS_KEY.getValue() + " = \"" + toQueryLiteral(value) + "\"";
                        additionalCriteria = " having " + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS_KEY.getValue() + " = \"" + toQueryLiteral(value) + "\"";
                    }
                    break;
                default:break;
            }

            if(!StringUtils.isEmptyString(logKey))
            {
                AllTraceAttribute traceAttribute = (requestInfo.getAttribute()!= null)?Enum.valueOf(AllTraceAttribute.class,requestInfo.getAttribute()):AllTraceAttribute.avgrt;
                AllTraceAttribute sortAttribute =  (requestInfo.getCustom("sortKey")!= null)?Enum.valueOf(AllTraceAttribute.class,(String)requestInfo.getCustom("sortKey")):traceAttribute;
                if(requestInfo.getAttribute() ==null){
                    requestInfo.setAttribute(traceAttribute.toString());
                }
                String sortOrder = (requestInfo.getCustom("sortOrder")!= null)?(String)requestInfo.getCustom("sortOrder"):"DESC";

                long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
                int limit = requestInfo.getListSize();
                //defaults to 50
                limit = (limit > 0) ? limit : 50;
                // For ERROR and non-TRACE types this assignment replaces any key condition set in
                // the switch, while additionalCriteria still applies.
                if(requestInfo.getResourceType().equals(ResourceType.ERROR)) {
                    dynamicCondition = " and status>=400 ";
                } else if (!requestInfo.getResourceType().equals(ResourceType.TRACE)){
                    dynamicCondition = " and "+APMInsightConstants.APM_APPLOG_KEYS.distributedtracecount+">0";
                }
                // logKey and additionalCriteria are joined into one parameter.
                Object[] queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), Enum.valueOf(AllTraceAttribute.class, requestInfo.getAttribute()).getQueryThresholdName(), threshold, dynamicCondition, logKey + additionalCriteria};
                String query = SQLQueryAPI.getSQLString("logs.get.alltraces.groupby", queryParams);

                JSONArray queryResult = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", query.trim());

                if (queryResult != null && !queryResult.isEmpty()) return getFilterOptionsFromLogResult(queryResult, logKey, requestInfo.getApplicationId(), pattern);
            }
        }
        catch(Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in getting options for trace advanced filter.",e);
        }

        return new ArrayList<JSONObject>();
    }

    /**
     * An exception name that is a code strictly between 200 and 600 is matched against status; any
     * other name is matched against exception keys and passed on as the name to process. A
     * transaction name selects the org template. With no exception name, traces are listed by
     * transaction name.
     */
    public static List<Object> getTraceDetailsFromLogs(RequestInfo requestInfo, String txnName, String excName, int limit) throws Exception {
        String queryName;
        Object[] queryParams;
        String expName = "";
        if (!StringUtils.isEmptyString(excName)) {
            String condition =  isErrorCode(excName) ? "and status CONTAINS \"" + toQueryLiteral(excName) + "\"" : "and exps.key CONTAINS \"" + toQueryLiteral(excName) + "\"";
            if (!StringUtils.isEmptyString(txnName)){
                queryName = "logs.get.all.traces.by.exception.count.org";
                queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), condition, txnName};
            } else {
                queryName = "logs.get.all.traces.by.exception.count";
                queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), condition};
            }
            expName =  isErrorCode(excName) ? "" : excName;
        }
        else {
            queryName = "logs.get.all.traces.by.txnName";
            queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), txnName};
        }
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        // The range "1-limit" fetches at most limit rows from the start.
        JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair(), "1-"+limit);
        return AlltracesApplogQueryAPI.processAllTracesErrTxnTrace(traceList, expName);
    }

    /**
     * True only for integers strictly between 200 and 600: 404 and 503 are true, 200 and 600 are
     * false. A NumberFormatException from getAsInteger means false.
     */
    public static Boolean isErrorCode(String value){
        try{
            StringUtils.getAsInteger(value);
            return StringUtils.getAsInteger(value) > 200 && StringUtils.getAsInteger(value) < 600;
        }
        catch(NumberFormatException e){
            return false;
        }
    }
}
