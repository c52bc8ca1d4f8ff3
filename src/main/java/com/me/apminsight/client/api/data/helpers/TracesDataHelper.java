package com.me.apminsight.client.api.data.helpers;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.DefaultRSHandlers;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.me.apminsight.client.api.APMInsightAPIConstants;
import com.me.apminsight.client.api.data.helpers.dao.SpanData;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/*
 * Builds and runs the queries that fetch lists of traces for a request.
 */
public class TracesDataHelper extends BaseDataHelper{

	/**
	 * Static fields are shared by all callers across requests.
	 */
	public static List<SpanData> traceList;
	public static SpanData rootSpan;

	public static enum TraceType {
		ALL,
		SLOW_TRANSACTION,
		ERRORS;
	}

	public static enum AllTraceAttribute {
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

	public static enum Attribute {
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


		public static final String TABLEALIAS = "st";
		public static final String DELIMITER = ".";

		private String queryThresholdName = null;
		private String queryOrderBy = null;
		private String applogKey = null;

		Attribute(String queryThresholdName, String orderBy,String key) {
			// Threshold names are stored already qualified with the table alias, so avgrt yields
			// "st.responsetime"; callers must not add the alias again. AllTraceAttribute has no
			// such prefix.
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
	 * Shared mutable static state, initially -1.
	 */
	public static Long dtIndex = -1L;

	private static final Map<TraceType,String> TRACE_TYPE_MAP;
	static {
		EnumMap<TraceType,String> tempTraceTypeMap = new EnumMap<TracesDataHelper.TraceType,String>(TraceType.class);
		// The values are the trace type codes the queries filter on: ALL passes both codes as
		// "0,1", while slow and error traces pass one code each. The map is read-only after this
		// block.
		tempTraceTypeMap.put(TraceType.ALL, "0,1");
		tempTraceTypeMap.put(TraceType.SLOW_TRANSACTION, "0");
		tempTraceTypeMap.put(TraceType.ERRORS,"1");
		TRACE_TYPE_MAP = Collections.unmodifiableMap(tempTraceTypeMap);
	}

	public static List<Object[]> getSlowTransactionTraces(long parentId, RequestInfo requestInfo, String txnIds,int page) throws Exception{
		// This passes TraceType.ALL, not SLOW_TRANSACTION, so error traces are included too; only
		// the threshold and sort narrow the result.
		return getTraces(parentId, requestInfo, TraceType.ALL, txnIds,page);
	}

	public static List<Object[]> getOtherTraces(RequestInfo requestInfo,Long txnId,int limit) throws Exception{
		// The limit is written into requestInfo, so it stays set on that object after this call
		// returns.
		requestInfo.setListSize(limit);
		return getOtherTraces(txnId, requestInfo.getScopeId(), requestInfo, TraceType.ALL);
	}

	public static List<Object[]>  getOtherExcTraces(RequestInfo requestInfo,Long excId,Long txnId,int limit) throws Exception{
		requestInfo.setListSize(limit);
		return getOtherExcTraces(excId,txnId, requestInfo.getScopeId(), requestInfo, TraceType.ALL);
	}

	public static List<Object[]> getErrorTraces(long parentId, RequestInfo requestInfo, String txnIds,int page) throws Exception{
		return getTraces(parentId, requestInfo, TraceType.ERRORS, txnIds,page);
	}

	public static List<Object[]> getDistributedTraces(long parentId,RequestInfo requestInfo,String txnIds,int page) throws Exception{
		return getDistributedTraces(parentId, requestInfo, TraceType.ALL, txnIds, page);
	}

	private static List<Object[]> getTraces(long parentId, RequestInfo requestInfo, TraceType traceType,String matchTxnIds,int page) throws Exception{
		// The request attribute must be an Attribute constant name (avgrt, cpu, ext and so on);
		// the threshold is applied to the column "st." plus its threshold name, while ordering
		// uses the unprefixed order-by name.
		Attribute traceAttribute = (requestInfo.getAttribute() != null) ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;		 
		// The sort key defaults to the filter attribute, so filtering on cpu also orders by cpu
		// unless sortKey is given. Enum.valueOf throws IllegalArgumentException for any value that
		// is not an Attribute constant name, such as "rt".
		Attribute sortAttribute = (requestInfo.getCustom("sortKey") != null) ? Enum.valueOf(Attribute.class, (String)requestInfo.getCustom("sortKey")) : traceAttribute;
		String sortOrder = getSortOrder(requestInfo);
		// The partition context is cloned before the table and data type are set, so the shared
		// context in requestInfo is left unchanged.
		PartitionContext context = (PartitionContext) requestInfo.getPartitionContext().clone();
		context.setDataTableType(APMDataTableType.TRACE_INFO);
		context.setDataType(DataType.META);
		int limit = requestInfo.getListSize();
		Long[] timeWindow = requestInfo.getTimePair();

		String parentIdParam = processParamsForApp(parentId, requestInfo);
		String attribute = traceAttribute.getQueryThresholdName();
		// A missing threshold is converted by StringUtils.getAsLong; the attribute filter then
		// compares the column against that value.
		long threshold = StringUtils.getAsLong((Object) requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
		String orderBy = sortAttribute.getQueryOrderBy();
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context,timeWindow);
		// The position of each entry must match the placeholders of the named query template; the
		// leading null fills the first slot. The last array supplies the order-by column and
		// direction separately.
		Object[] queryParams = { null, parentIdParam,matchTxnIds, timeWindow[0],timeWindow[1],TRACE_TYPE_MAP.get(traceType), attribute, threshold, orderBy, sortOrder};		
		String query = "";
		// A serverless scope takes precedence over the isGroup flag; both share queryParams except
		// in the group branch, which rebuilds them.
		if(requestInfo.getScope().equals(ResourceType.SERVERLESS)) {
			query = qC.constructQuery("get.alltraces.withparams", context, queryParams,new Object[] {null,orderBy,sortOrder});
		}else if (StringUtils.getAsBoolean((Object) requestInfo.getCustom("isGroup"))){
			TransactionInfo txnInfo=APMInsightDBUtil.getTxnInfoById(matchTxnIds, requestInfo.getApplicationId());
			 // The group query takes the key transaction id in place of the transaction id list,
			 // so the slot order differs from the other branches and must match the
			 // "get.traces.in.group" template. matchTxnIds must name a single transaction here for
			 // the lookup.
			 queryParams = new Object[]{null, txnInfo.getKeyTransactionId(), parentIdParam, timeWindow[0], timeWindow[1], TRACE_TYPE_MAP.get(traceType), attribute, threshold, orderBy, sortOrder};
			query=qC.constructQuery("get.traces.in.group", context, queryParams,new Object[] {null,orderBy,sortOrder});
		}else {
			query = qC.constructQuery("get.alltraces", context, queryParams,new Object[] {null,orderBy,sortOrder});
		}
		
		APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch all traces is " + query);

		// Offset is page*limit using the raw listSize, but the fetch size falls back to 50 when
		// listSize is 0 or less; with limit 0 every page starts at offset 0, so paging only
		// advances when a positive list size is set. Example: limit 20, page 3 skips 60 rows and
		// returns up to 20.
		return (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, ((limit > 0) ? limit : 50), (page*limit), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE.booleanValue()), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
	}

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
		// Compared with getTraces this array has an extra 0 after the trace type, which shifts
		// attribute, threshold and ordering by one slot to fit the distributed trace template.
		Object[] queryParams = {null,parentIdParam,matchTxnIds, timeWindow[0],timeWindow[1],TRACE_TYPE_MAP.get(traceType), 0, attribute, threshold, orderBy, sortOrder};
		String query = qC.constructQuery("get.all.distributedtraces", context, queryParams,new Object[] {null,orderBy,sortOrder});
		APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch all traces is " + query);
		return (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, ((limit > 0) ? limit : 50), (page*limit), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE.booleanValue()), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());

	}

	private static List<Object[]> getTraces(RequestInfo requestInfo, TraceType traceType,String matchTxnIds) throws Exception{
		Long parentId = requestInfo.getScopeId();
		PartitionContext context = (PartitionContext) requestInfo.getPartitionContext().clone();
		context.setDataTableType(APMDataTableType.TRACE_INFO);
		context.setDataType(DataType.META);
		int limit = requestInfo.getListSize();
		Long[] timeWindow = requestInfo.getTimePair();
		String parentIdParam = processParamsForApp(parentId, requestInfo);
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context,timeWindow);
		// The limit is passed into the query itself here rather than applied through
		// executeQueryWithLimit, and the result is read unpaged.
		Object[] queryParams = {null, parentIdParam,matchTxnIds, timeWindow[0],timeWindow[1], TRACE_TYPE_MAP.get(traceType), limit};		
		String query = qC.constructQuery("get.alltraces.bytxnlimit", context, queryParams);
		APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch all traces is " + query);

		return (List<Object[]>) SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
	}

	public static List<Object[]> getOtherTraces(long traceId, long parentId,RequestInfo requestInfo,TraceType traceType) throws Exception {
		return getOtherTraces(traceId, parentId, requestInfo, traceType, 0);
	}

	public static List<Object[]> getOtherTraces(long traceId, long parentId,RequestInfo requestInfo,TraceType traceType,int page) throws Exception{

		PartitionContext context = (PartitionContext) requestInfo.getPartitionContext().clone();
		context.setDataTableType(APMDataTableType.TRACE_INFO);
		context.setDataType(DataType.META);
		// Other traces sort by collection time when no sortKey is given, unlike getTraces which
		// sorts by the filter attribute.
		Attribute sortAttribute = (requestInfo.getCustom("sortKey") != null) ? Enum.valueOf(Attribute.class, (String)requestInfo.getCustom("sortKey")) : Attribute.ct;
		String sortOrder = getSortOrder(requestInfo);
		int limit = requestInfo.getListSize();
		Long[] timeWindow = requestInfo.getTimePair();
		long rtThreshold = StringUtils.getAsLong((Object) requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));

		String queryString = null;
		Object[] queryParams = null;
		// Group and background group transactions are looked up by resource id to get the key
		// transaction id; in that branch traceId is not passed to the query.
		Boolean isGroupData = requestInfo.getResourceType().equals(ResourceType.GROUP_TRANSACTION) || requestInfo.getResourceType().equals(ResourceType.BGT_GROUP_TRANSACTION);
		if(isGroupData) {
			TransactionInfo txnInfo=APMInsightDBUtil.getTxnInfoById(requestInfo.getResourceId(), requestInfo.getApplicationId());
			queryString = "get.grouptxn.othertraces.bytraceid";
			// This array has nine slots with the key transaction id second; the non-group array
			// has traceId third instead, so the two templates differ in slot order.
			queryParams = new Object[]{null, txnInfo.getKeyTransactionId(), processParamsForApp(parentId, requestInfo), timeWindow[0],timeWindow[1], TRACE_TYPE_MAP.get(traceType), rtThreshold, sortAttribute.getQueryOrderBy(), sortOrder};

		} else {
			queryString = "get.othertraces.bytraceid";
			queryParams = new Object[]{null, processParamsForApp(parentId, requestInfo), traceId,timeWindow[0],timeWindow[1], TRACE_TYPE_MAP.get(traceType), rtThreshold, sortAttribute.getQueryOrderBy(), sortOrder};
		}

		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context,timeWindow);

		String query = qC.constructQuery(queryString, context, queryParams,new Object[] {null,sortAttribute.getQueryOrderBy(),sortOrder});

		APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch other traces of the transaction is " + query);

		List<Object[]> tracesList = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, ((limit > 0) ? limit : 50), (page*limit), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE.booleanValue()), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		// toArray().toString() logs the array's identity, not its rows.
		APMInsightLogger.getClientLogger().log(Level.FINE, "Other traces of the transaction are " + tracesList.toArray().toString());
		return tracesList;
	}

	public static List<Object[]> getOtherExcTraces(long excId,long txnId,long parentId,RequestInfo requestInfo,TraceType traceType) throws Exception {
		return getOtherExcTraces(excId, txnId, parentId, requestInfo, traceType, 0);
	}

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
		// excId sits after the threshold and before the order-by values; the slot order must match
		// the "get.exctraces.bytxnid" template.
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

	public static List<Object[]> getSlowTraces(long traceId, long parentId,RequestInfo requestInfo,TraceType traceType,int page) throws Exception{

		PartitionContext context = (PartitionContext) requestInfo.getPartitionContext().clone();
		context.setDataTableType(APMDataTableType.TRACE_INFO);
		context.setDataType(DataType.META);
		// Slow traces default to sorting by response time, while other traces default to
		// collection time.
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
			// Group data reuses the other-traces group query, so slow and other traces for a group
			// return the same query.
			queryString = "get.grouptxn.othertraces.bytraceid";
			queryParams = new Object[]{null, txnInfo.getKeyTransactionId(), processParamsForApp(parentId, requestInfo), timeWindow[0],timeWindow[1], TRACE_TYPE_MAP.get(traceType), rtThreshold, sortAttribute.getQueryOrderBy(), sortOrder};

		} else {
			queryString = "get.slowtraces.bytraceid";
			queryParams = new Object[]{null, processParamsForApp(parentId, requestInfo), traceId,timeWindow[0],timeWindow[1], TRACE_TYPE_MAP.get(traceType), rtThreshold, sortAttribute.getQueryOrderBy(), sortOrder};
		}
		// This constructor takes the lookup info for TRACE_INFO metadata of the context's
		// application instead of the context, unlike the other methods.
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(APMDataTableType.TRACE_INFO.getLookupInfo(DataType.META, context.getApplicationId()),timeWindow);
		String query = qC.constructQuery(queryString, context, queryParams,new Object[] {null,sortAttribute.getQueryOrderBy(),sortOrder});

		APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch other traces of the transaction is " + query);

		List<Object[]> tracesList = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, ((limit > 0) ? limit : 50), (page*limit), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE.booleanValue()), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		APMInsightLogger.getClientLogger().log(Level.FINE, "slow traces of the transaction are " + tracesList.toArray().toString());
		return tracesList;
	}

	/**
	 * Only "ASC" in any case, ignoring surrounding spaces, sorts ascending; null or any other
	 * value gives "DESC", so only these two words reach the query.
	 */
	private static String getSortOrder(RequestInfo requestInfo) {
		String sortOrder = (String) requestInfo.getCustom("sortOrder");
		if (sortOrder != null && "ASC".equalsIgnoreCase(sortOrder.trim())) {
			return "ASC";
		}
		return "DESC";
	}

}
