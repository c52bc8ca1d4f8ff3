/*
 * Turns an Applogs script query response into per-monitor metric maps for the look-out view,
 * optionally regrouped by agent type, monitor group or tag. generateMapData is the entry point: it
 * maps the sort field and builds the script parameters from the BubbleChartContext, then runs the
 * query. processBuckets reads each bucket's metrics through extractMetricValues and safeGetNumber,
 * adds a computed throughput and hands the bucket to the caller's BucketEnricher, which supplies
 * the entry key. Each kept entry goes into a flat result and, through applyGroupByFilters, into
 * named groups. buildFinalResult then picks the flat map, the grouped map or a single-key empty
 * placeholder, depending on which filters are set and whether anything matched.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.QueryFilterHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Stateless parsing helpers for Applogs script query responses.
 *
 * <p>
 * All methods in this class are static and free of shared state. Inputs are
 * raw JSON from the Applogs script query response, outputs are plain Java
 * collections.
 */
public class ApplogsResponseParser {

	/**
	 * Value sent for any numeric script filter the context leaves unset; with the default ">="
	 * operator from buildScriptParams, a filter of 0 lets every non-negative metric through.
	 */
	private static final String                DEFAULT_NUMERIC_FILTER_VALUE = "0";
	/**
	 * Maps a metric's trimmed display name to the bucket field the script sorts on; built once in
	 * the static block and read-only afterwards.
	 */
	private static final Map<String, String>   SORT_FIELD_MAPPING;
	/**
	 * Bucket field names whose values are read as double; every other numeric field is narrowed to
	 * long by extractMetricValues and safeGetNumber.
	 */
	private static final Set<String>           DOUBLE_METRIC_KEYS;

	static {
		// A LinkedHashMap keeps the insertion order, though lookups through getOrDefault do not
		// depend on it.
		Map<String, String> sortMapping = new LinkedHashMap<>();
		sortMapping.put(APMInsightConstants.LOOKOUT_VIEW_METRICS.RESPONSE_TIME.getTrimmedName(),
				APMInsightConstants.LOOKOUT_VIEW_METRICS.RESPONSE_TIME.getBucketName());
		sortMapping.put(APMInsightConstants.LOOKOUT_VIEW_METRICS.ERROR_COUNT_PERCENTAGE.getTrimmedName(),
				APMInsightConstants.LOOKOUT_VIEW_METRICS.ERROR_COUNT_PERCENTAGE.getBucketName());
		sortMapping.put(APMInsightConstants.LOOKOUT_VIEW_METRICS.THROGHPUT.getTrimmedName(),
				APMInsightConstants.LOOKOUT_VIEW_METRICS.THROGHPUT.getBucketName());
		sortMapping.put(APMInsightConstants.LOOKOUT_VIEW_METRICS.APDEX.getTrimmedName(),
				APMInsightConstants.LOOKOUT_VIEW_METRICS.APDEX.getBucketName());
		sortMapping.put(APMInsightConstants.LOOKOUT_VIEW_METRICS.BYTES_IN_COUNT.getTrimmedName(),
				APMInsightConstants.LOOKOUT_VIEW_METRICS.BYTES_IN_COUNT.getBucketName());
		sortMapping.put(APMInsightConstants.LOOKOUT_VIEW_METRICS.BYTES_OUT_COUNT.getTrimmedName(),
				APMInsightConstants.LOOKOUT_VIEW_METRICS.BYTES_OUT_COUNT.getBucketName());
		sortMapping.put(APMInsightConstants.LOOKOUT_VIEW_METRICS.ERROR_COUNT.getTrimmedName(),
				APMInsightConstants.LOOKOUT_VIEW_METRICS.ERROR_COUNT.getBucketName());
		sortMapping.put(APMInsightConstants.LOOKOUT_VIEW_METRICS.REQUEST_COUNT.getTrimmedName(),
				APMInsightConstants.LOOKOUT_VIEW_METRICS.REQUEST_COUNT.getBucketName());
		SORT_FIELD_MAPPING = Collections.unmodifiableMap(sortMapping);

		// Only the fields listed here keep fractions; an average such as 12.7 stored under a key
		// missing from this set would come back as 12.
		Set<String> doubleKeys = new HashSet<>();
		doubleKeys.add(APMInsightConstants.LOOKOUT_VIEW_METRICS.RESPONSE_TIME.getBucketName());
		doubleKeys.add(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.AVERAGE_CPU_TIME.getBucketName());
		doubleKeys.add(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.TOTAL_RESPONSE_TIME.getBucketName());
		doubleKeys.add(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.TOTAL_CPU_TIME.getBucketName());
		doubleKeys.add(APMInsightConstants.LOOKOUT_VIEW_METRICS.ERROR_COUNT_PERCENTAGE.getBucketName());
		doubleKeys.add(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.APDEX.getBucketName());
		DOUBLE_METRIC_KEYS = Collections.unmodifiableSet(doubleKeys);
	}

	/**
	 * Extracts the "buckets" list from an Applogs script query response JSON. The
	 * Applogs script query response has the nested structure:
	 * {"tableValues":[{"by_entityid":{"buckets":[...]}}]}
	 *
	 * @param response the data portion of the Applogs script query response
	 * @return list of bucket JSON objects, never null
	 */
	public static List<JSONObject> extractBuckets(JSONObject response) {
		if (response == null) {
			return Collections.emptyList();
		}
		try {
			// Only the first table entry is read; any further entries in tableValues are ignored.
			JSONArray tableValues = (JSONArray) response.get("tableValues");
			if (tableValues == null || tableValues.isEmpty()) {
				return Collections.emptyList();
			}
			// A tableValues element or by_entityid value that is not a JSONObject throws
			// ClassCastException, which the catch below turns into an empty list.
			JSONObject first = (JSONObject) tableValues.get(0);
			JSONObject byEntity = (JSONObject) first.get("by_entityid");
			if (byEntity == null) {
				return Collections.emptyList();
			}
			@SuppressWarnings("unchecked")
			List<JSONObject> buckets = (List<JSONObject>) byEntity.get("buckets");
			// The buckets value is returned as the response's own list object rather than a copy.
			return buckets != null ? buckets : Collections.emptyList();
		} catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.FINE,
					"extractBuckets: unexpected response structure", e);
			return Collections.emptyList();
		}
	}

	/**
	 * Extracts metric name/value pairs from a bucket JSON using the given field
	 * mappings (output metric key → JSON field name in bucket).
	 *
	 * @param bucket       a single bucket JSON object
	 * @param fieldMappings map from output metric key to bucket field name
	 * @return map of metric name → numeric value
	 */
	public static Map<String, Object> extractMetricValues(JSONObject bucket, Map<String, String> fieldMappings) {
		// Insertion order follows fieldMappings, so callers iterating the result see metrics in
		// mapping order.
		Map<String, Object> result = new LinkedHashMap<>();
		if (bucket == null || fieldMappings == null) {
			return result;
		}
		for (Map.Entry<String, String> entry : fieldMappings.entrySet()) {
			String outputKey = entry.getKey();
			String responseKey = entry.getValue();
			try {
				// The synthetic total reads both nested value fields as Long and ignores this
				// entry's mapped field name; for example 40 requests and 5 errors give 45. If
				// either field is missing or not a Long, the exception is caught below and only
				// this key is skipped.
				if (outputKey.equals("total_requestcount")) {
					// Special synthetic field: total requests = request_count + error_count
					Object totalCount = (Long) ((JSONObject) bucket.get("total_requestcount")).get("value")
							+ (Long) ((JSONObject) bucket.get("total_errorcount")).get("value");
					result.put(outputKey, totalCount);
				} else {
					// A missing field is skipped silently, so the result can hold fewer keys than
					// fieldMappings.
					JSONObject nested = (JSONObject) bucket.get(responseKey);
					if (nested == null) {
						continue;
					}
					Object raw = nested.get("value");
					// Non-numeric values such as null or a string are dropped without logging.
					if (raw instanceof Number) {
						if (DOUBLE_METRIC_KEYS.contains(responseKey)) {
							result.put(outputKey, ((Number) raw).doubleValue());
						} else {
							result.put(outputKey, ((Number) raw).longValue());
						}
					}
				}
			} catch (Exception e) {
				// The try sits inside the loop, so one malformed field loses only its own key and
				// the remaining mappings are still extracted.
				APMInsightLogger.getClientLogger().log(Level.FINE,
						"extractMetricValues: skip field due to unexpected structure", e);
			}
		}
		return result;
	}

	/**
	 * Builds the default metric extraction mapping used by
	 * {@link #generateMapData}.
	 */
	public static Map<String, String> defaultMetricMappings() {
		// A fresh mutable map is built on every call, so a caller may change it without affecting
		// later calls; processBuckets calls this once per bucket.
		Map<String, String> mappings = new LinkedHashMap<>();
		mappings.put(APMInsightConstants.LOOKOUT_VIEW_METRICS.RESPONSE_TIME.getScriptName(),
				APMInsightConstants.LOOKOUT_VIEW_METRICS.RESPONSE_TIME.getBucketName());
		mappings.put(APMInsightConstants.LOOKOUT_VIEW_METRICS.REQUEST_COUNT.getScriptName(),
				APMInsightConstants.LOOKOUT_VIEW_METRICS.REQUEST_COUNT.getBucketName());
		mappings.put(APMInsightConstants.LOOKOUT_VIEW_METRICS.ERROR_COUNT.getScriptName(),
				APMInsightConstants.LOOKOUT_VIEW_METRICS.ERROR_COUNT.getBucketName());
		mappings.put(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.SATISFIED_COUNT.getBucketName(),
				APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.SATISFIED_COUNT.getBucketName());
		mappings.put(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.TOLERATING_COUNT.getBucketName(),
				APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.TOLERATING_COUNT.getBucketName());
		mappings.put(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.FRUSTRATED_COUNT.getBucketName(),
				APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.FRUSTRATED_COUNT.getBucketName());
		mappings.put(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.AVERAGE_CPU_TIME.getBucketName(),
				APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.AVERAGE_CPU_TIME.getBucketName());
		mappings.put(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.TOTAL_RESPONSE_TIME.getBucketName(),
				APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.TOTAL_RESPONSE_TIME.getBucketName());
		mappings.put(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.FATAL_COUNT.getBucketName(),
				APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.FATAL_COUNT.getBucketName());
		mappings.put(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.TOTAL_CPU_TIME.getBucketName(),
				APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.TOTAL_CPU_TIME.getBucketName());
		mappings.put(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.TOTAL_BYTES_IN.getBucketName(),
				APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.TOTAL_BYTES_IN.getBucketName());
		mappings.put(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.TOTAL_BYTES_OUT.getBucketName(),
				APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.TOTAL_BYTES_OUT.getBucketName());
		mappings.put(APMInsightConstants.LOOKOUT_VIEW_METRICS.ERROR_COUNT_PERCENTAGE.getScriptName(),
				APMInsightConstants.LOOKOUT_VIEW_METRICS.ERROR_COUNT_PERCENTAGE.getBucketName());
		mappings.put(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.APDEX.getBucketName(),
				APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.APDEX.getBucketName());
		return mappings;
	}

	/**
	 * Runs the Applogs script query, parses each bucket, and applies
	 * entity-specific enrichment via {@code enricher}. Returns either:
	 * <ul>
	 *   <li>{@code Map<String, Map<String, Object>>} — when no group-by filter is active</li>
	 *   <li>{@code Map<String, Map<String, Map<String, Object>>>} — when a group-by filter is present</li>
	 *   <li>{@code Map<String, Map<String, Object>>} with a single key mapping to an empty map
	 *       — as a sentinel when a group-by filter yields no results</li>
	 * </ul>
	 *
	 * @param requestInfo       request descriptor with monitor scope
	 * @param entityType        entity type used to build the query
	 * @param logType           log type used to build the query
	 * @param groupByField      script group-by field
	 * @param sort              sort metric display name (trimmed)
	 * @param actualLimit       maximum number of monitors to return in the result
	 * @param queryLimit        Applogs script query size (bucket count)
	 * @param paginateStart     script paginate start offset
	 * @param paginateSize      script paginate page size
	 * @param agentTypes        lowercase agent type filter (may be empty)
	 * @param monitorGroupIds   monitor group IDs filter (may be empty)
	 * @param tagIds            tag IDs filter (may be empty)
	 * @param ctx               pre-built request context
	 * @param enricher          entity-specific post-processor
	 * @return parsed and enriched result map
	 * @throws Exception on Applogs request failure
	 */
	public static Object generateMapData(RequestInfo requestInfo, String entityType, String logType, String groupByField, String sort, String actualLimit,
			String queryLimit, String paginateStart, String paginateSize, String agentTypes, String monitorGroupIds, String tagIds, BubbleChartContext ctx,
			BucketEnricher enricher) throws Exception {
		// A sort name that has no entry is passed through unchanged as the bucket field to sort
		// on.
		String resolvedSort = SORT_FIELD_MAPPING.getOrDefault(sort, sort);
		// The query string is built from the context's filtered resource IDs and its stripped
		// query text, so ctx must be non-null with those fields already set.
		String normalizedQuery = QueryFilterHelper.buildEntityQuery(entityType, logType, groupByField, ctx.filteredResourceIds, ctx.strippedQuery);
		// Every script variable gets both a value and an operator, using "0" and ">=" wherever the
		// context has no numeric filter for that metric.
		Map<String, String> params = buildScriptParams(ctx);
		// Throughput is not read from a bucket field; processBuckets computes it per bucket. So
		// when the sort still names throughput here, the script sorts on the request-count bucket
		// instead.
		resolvedSort = resolvedSort.equals(APMInsightConstants.LOOKOUT_VIEW_METRICS.THROGHPUT.getTrimmedName())
				? APMInsightConstants.LOOKOUT_VIEW_METRICS.REQUEST_COUNT.getBucketName()
				: resolvedSort;
		// The order is chosen from the caller's original sort name, not the resolved one: apdex
		// sorts ascending and every other metric descending.
		String sortOrder = sort.equals(APMInsightConstants.LOOKOUT_VIEW_METRICS.APDEX.getTrimmedName()) ? "asc" : "desc";

		// Any failure of the Applogs request propagates to the caller as the declared Exception.
		JSONObject response = fetchApplogsResponse(requestInfo, normalizedQuery, queryLimit, resolvedSort, paginateStart, paginateSize, sortOrder, groupByField,
				params);

		// LinkedHashMap keeps entries in the order the script returned the buckets, which is the
		// sort order requested above.
		Map<String, Map<String, Object>> result = new LinkedHashMap<>();
		// TreeMap orders group names by natural String order, independent of bucket order.
		Map<String, Map<String, Map<String, Object>>> groupByResult = new TreeMap<>();
		// A null or non-numeric actualLimit, such as "all", falls back to Integer.MAX_VALUE, which
		// leaves the flat result uncapped.
		int maxSize = parseIntSafe(actualLimit, Integer.MAX_VALUE);

		// A null or malformed response yields no buckets, so both maps stay empty and
		// buildFinalResult decides what is returned.
		processBuckets(extractBuckets(response), requestInfo, resolvedSort, agentTypes, monitorGroupIds, tagIds, ctx, enricher, result, groupByResult, maxSize);

		return buildFinalResult(agentTypes, monitorGroupIds, tagIds, ctx, result, groupByResult);
	}

	// ---- private helpers ----

	private static Map<String, String> buildScriptParams(BubbleChartContext ctx) {
		// Keys come in pairs, a variable name and its operator name, for each of the eight metrics
		// below.
		Map<String, String> params = new HashMap<>();
		// Context values and operators are looked up by each metric's display name, while the
		// parameter key uses the script variable's own name.
		params.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.AVERAGE_RESPONSETIME.getName(),
				ctx.getNumericValue(APMInsightConstants.LOOKOUT_VIEW_METRICS.RESPONSE_TIME.getDisplayName(), DEFAULT_NUMERIC_FILTER_VALUE));
		params.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.AVERAGE_RESPONSETIME.getOperatorName(),
				ctx.getNumericOperator(APMInsightConstants.LOOKOUT_VIEW_METRICS.RESPONSE_TIME.getDisplayName(), APMInsightConstants.OPERATORS_MAPPING.GREATER_THAN_OR_EQUALS.getName()));

		params.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.TOTAL_REQUESTCOUNT.getName(),
				ctx.getNumericValue(APMInsightConstants.LOOKOUT_VIEW_METRICS.REQUEST_COUNT.getDisplayName(), DEFAULT_NUMERIC_FILTER_VALUE));
		params.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.TOTAL_REQUESTCOUNT.getOperatorName(),
				ctx.getNumericOperator(APMInsightConstants.LOOKOUT_VIEW_METRICS.REQUEST_COUNT.getDisplayName(), APMInsightConstants.OPERATORS_MAPPING.GREATER_THAN_OR_EQUALS.getName()));

		params.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.TOTAL_ERRORCOUNT.getName(),
				ctx.getNumericValue(APMInsightConstants.LOOKOUT_VIEW_METRICS.ERROR_COUNT.getDisplayName(), DEFAULT_NUMERIC_FILTER_VALUE));
		params.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.TOTAL_ERRORCOUNT.getOperatorName(),
				ctx.getNumericOperator(APMInsightConstants.LOOKOUT_VIEW_METRICS.ERROR_COUNT.getDisplayName(), APMInsightConstants.OPERATORS_MAPPING.GREATER_THAN_OR_EQUALS.getName()));

		params.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.TOTAL_BYTESINCOUNT.getName(),
				ctx.getNumericValue(APMInsightConstants.LOOKOUT_VIEW_METRICS.BYTES_IN_COUNT.getDisplayName(), DEFAULT_NUMERIC_FILTER_VALUE));
		params.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.TOTAL_BYTESINCOUNT.getOperatorName(),
				ctx.getNumericOperator(APMInsightConstants.LOOKOUT_VIEW_METRICS.BYTES_IN_COUNT.getDisplayName(), APMInsightConstants.OPERATORS_MAPPING.GREATER_THAN_OR_EQUALS.getName()));

		params.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.TOTAL_BYTESOUTCOUNT.getName(),
				ctx.getNumericValue(APMInsightConstants.LOOKOUT_VIEW_METRICS.BYTES_OUT_COUNT.getDisplayName(), DEFAULT_NUMERIC_FILTER_VALUE));
		params.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.TOTAL_BYTESOUTCOUNT.getOperatorName(),
				ctx.getNumericOperator(APMInsightConstants.LOOKOUT_VIEW_METRICS.BYTES_OUT_COUNT.getDisplayName(), APMInsightConstants.OPERATORS_MAPPING.GREATER_THAN_OR_EQUALS.getName()));

		params.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.ERRORCOUNT_PERCENTAGE.getName(),
				ctx.getNumericValue(APMInsightConstants.LOOKOUT_VIEW_METRICS.ERROR_COUNT_PERCENTAGE.getDisplayName(), DEFAULT_NUMERIC_FILTER_VALUE));
		params.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.ERRORCOUNT_PERCENTAGE.getOperatorName(),
				ctx.getNumericOperator(APMInsightConstants.LOOKOUT_VIEW_METRICS.ERROR_COUNT_PERCENTAGE.getDisplayName(), APMInsightConstants.OPERATORS_MAPPING.GREATER_THAN_OR_EQUALS.getName()));

		params.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.AVERAGE_APDEX.getName(),
				ctx.getNumericValue(APMInsightConstants.LOOKOUT_VIEW_METRICS.APDEX.getDisplayName(), DEFAULT_NUMERIC_FILTER_VALUE));
		params.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.AVERAGE_APDEX.getOperatorName(),
				ctx.getNumericOperator(APMInsightConstants.LOOKOUT_VIEW_METRICS.APDEX.getDisplayName(), APMInsightConstants.OPERATORS_MAPPING.GREATER_THAN_OR_EQUALS.getName()));

		params.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.SUCCESSCOUNT_PERCENTAGE.getName(),
				ctx.getNumericValue(APMInsightConstants.LOOKOUT_VIEW_METRICS.SUCCESS_COUNT_PERCENTAGE.getDisplayName(), DEFAULT_NUMERIC_FILTER_VALUE));
		params.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.SUCCESSCOUNT_PERCENTAGE.getOperatorName(),
				ctx.getNumericOperator(APMInsightConstants.LOOKOUT_VIEW_METRICS.SUCCESS_COUNT_PERCENTAGE.getDisplayName(), APMInsightConstants.OPERATORS_MAPPING.GREATER_THAN_OR_EQUALS.getName()));

		return params;
	}

	private static JSONObject fetchApplogsResponse(RequestInfo requestInfo, String normalizedQuery, String queryLimit, String resolvedSort,
			String paginateStart, String paginateSize, String sortOrder, String groupByField, Map<String, String> params) throws Exception {
		// The range argument is "0-" plus the query limit, so a queryLimit of "50" sends "0-50"
		// along with size "50".
		return InsightUtilApi.getApplogsScriptResponseData(requestInfo, "apmLookOutView", normalizedQuery,
				"0-" + queryLimit, queryLimit, resolvedSort, null, null, null, paginateStart, paginateSize, sortOrder, groupByField, null,
				params);
	}

	private static void processBuckets(List<JSONObject> buckets, RequestInfo requestInfo, String resolvedSort, String agentTypes, String monitorGroupIds,
			String tagIds, BubbleChartContext ctx, BucketEnricher enricher, Map<String, Map<String, Object>> result,
			Map<String, Map<String, Map<String, Object>>> groupByResult, int maxSize) {
		// Buckets are processed in response order, which matters because the flat result is capped
		// by insertion count.
		for (JSONObject bucket : buckets) {
			// The bucket key is cast to Long, so a key of any other type throws
			// ClassCastException, which this loop does not catch.
			Long resourceId = (Long) bucket.get("key");
			if (resourceId == null || resourceId == -1L) {
				continue;
			}
			// Monitors the context lists as deleted are dropped before any metric work is done.
			if (ctx.deletedMonitors != null && ctx.deletedMonitors.contains(resourceId)) {
				continue;
			}

			Map<String, Object> details = new LinkedHashMap<>();
			// Fields missing from the bucket are simply absent from details, and the enricher sees
			// whatever was extracted.
			details.putAll(extractMetricValues(bucket, defaultMetricMappings()));

			long totalRequestCount = safeGetNumber(bucket, APMInsightConstants.LOOKOUT_VIEW_METRICS.REQUEST_COUNT.getBucketName()).longValue();
			long totalErrorCount = safeGetNumber(bucket, APMInsightConstants.LOOKOUT_VIEW_METRICS.ERROR_COUNT.getBucketName()).longValue();
			// A render interval of zero or less becomes 1; otherwise the double division below
			// would produce Infinity or NaN.
			long renderInterval = requestInfo.getRenderInterval();
			if (renderInterval <= 0L) {
				renderInterval = 1L;
			}
			// For example, 90 requests plus 10 errors over an interval of 60 give about 1.667.
			// Missing count fields read as zero through safeGetNumber.
			details.put("throughput", (double) (totalRequestCount + totalErrorCount) / renderInterval);

			String entryKey;
			try {
				// The enricher may add keys to details, including the _insType and _appId keys
				// read later, and returns the key this monitor is stored under.
				entryKey = enricher.enrich(bucket, details);
			} catch (Exception ex) {
				// A bucket whose enrichment throws is dropped without logging and does not reach
				// either result map.
				continue;
			}
			if (entryKey == null) {
				continue;
			}

			// Read once here for the group-by path; a missing sort field reads as 0.0, which keeps
			// the entry out of every group.
			double sortValue = safeGetNumber(bucket, resolvedSort).doubleValue();
			// Only entries with a positive sort value are kept, and only until maxSize entries are
			// stored; later buckets are then skipped even if they would qualify.
			if (safeGetNumber(bucket, resolvedSort).doubleValue() > 0.0 && result.size() < maxSize) {
				result.put(entryKey, details);
			}

			// Group-by runs whether or not the entry made it into the flat result, so a group can
			// hold an entry that the flat map left out once its cap was reached.
			applyGroupByFilters(agentTypes, monitorGroupIds, tagIds, ctx, entryKey, details, sortValue, maxSize, groupByResult);
		}
	}

	private static void applyGroupByFilters(String agentTypes, String monitorGroupIds, String tagIds, BubbleChartContext ctx, String entryKey,
			Map<String, Object> details, double sortValue, int maxSize, Map<String, Map<String, Map<String, Object>>> groupByResult) {
		// agentTypes is compared as one lowercase value against the lowercased instance type, but
		// the group is named with insType in its original case.
		if (!StringUtils.isEmptyString(agentTypes)) {
			String insType = (String) details.get("_insType");
			if (insType != null && agentTypes.equals(insType.toLowerCase())) {
				addToGroupBy(groupByResult, insType, entryKey, details, sortValue, maxSize);
			}
		}
		// One monitor can land in several groups, one for each associated group ID that matches
		// the filter and has a known name.
		if (!StringUtils.isEmptyString(monitorGroupIds)) {
			Long appId = (Long) details.get("_appId");
			if (appId != null) {
				List<Long> monIds = Collections.singletonList(appId);
				// The group lookup is done for each bucket through InsightUtilApi, so the cost
				// grows with the number of buckets when this filter is set.
				List<Long> monGroupIds = InsightUtilApi.getMonitorGroupsIdsAssociatedToMonitors(monIds);
				for (Long monGroup : monGroupIds) {
					String monGroupKey = String.valueOf(monGroup);
					// Group IDs are matched as whole IDs within the raw filter string,
					// and only groups that have a known name are used.
					if (containsWholeId(monitorGroupIds, monGroupKey) && ctx.monGroupIdVsName != null) {
						String groupName = ctx.monGroupIdVsName.get(monGroupKey);
						if (groupName != null) {
							addToGroupBy(groupByResult, groupName, entryKey, details, sortValue, maxSize);
						}
					}
				}
			}
		}
		// As with monitor groups, a monitor is added once for each of its tags whose ID appears in
		// the filter.
		if (!StringUtils.isEmptyString(tagIds)) {
			Long appId = (Long) details.get("_appId");
			if (appId != null) {
				Map<Long, List<String>> tagEntries = APMInsightClientUtilAPI.getTagsEntries(appId);
				for (Map.Entry<Long, List<String>> tagEntry : tagEntries.entrySet()) {
					for (String eachTag : tagEntry.getValue()) {
						// A tag without a colon gets ":null" appended so it has the same
						// "name:value" form as the keys of tagNameVsId; the suffixed string is
						// also used as the group name.
						if (!eachTag.contains(":")) {
							eachTag = eachTag + ":null";
						}
						// A null tagNameVsId is treated as no match instead of throwing.
						String tagId = ctx.tagNameVsId != null ? ctx.tagNameVsId.get(eachTag) : null;
						if (tagId != null && containsWholeId(tagIds, tagId)) {
							addToGroupBy(groupByResult, eachTag, entryKey, details, sortValue, maxSize);
						}
					}
				}
			}
		}
	}

	private static Object buildFinalResult(String agentTypes, String monitorGroupIds, String tagIds, BubbleChartContext ctx,
			Map<String, Map<String, Object>> result, Map<String, Map<String, Map<String, Object>>> groupByResult) {
		// Checks run in fixed order, monitor groups, then tags, then agent types, and only the
		// first one that applies returns. A placeholder comes back when either map is empty, even
		// if the other holds entries.
		if (!StringUtils.isEmptyString(monitorGroupIds) && (groupByResult.isEmpty() || result.isEmpty())) {
			Map<String, Object> map = new HashMap<>();
			// The whole monitorGroupIds string is the lookup key, so a single ID like "12" can
			// resolve to a name, while a list like "12,15" misses, and HashMap then stores a null
			// key.
			map.put(ctx.monGroupIdVsName.get(monitorGroupIds), new HashMap<>());
			return map;
		} else if (!StringUtils.isEmptyString(tagIds) && (groupByResult.isEmpty() || result.isEmpty())) {
			Map<String, Object> map = new HashMap<>();
			map.put(ctx.tagIdVsName.get(tagIds), new HashMap<>());
			return map;
		} else if (!StringUtils.isEmptyString(agentTypes) && (groupByResult.isEmpty() || result.isEmpty())) {
			Map<String, Object> map = new HashMap<>();
			map.put(agentTypes, new HashMap<>());
			return map;
		} else if (StringUtils.isEmptyString(agentTypes) && StringUtils.isEmptyString(monitorGroupIds) && StringUtils.isEmptyString(tagIds)) {
			return result;
		}
		// Reached only when some filter is set and both maps are non-empty.
		return groupByResult;
	}

	/**
	 * Returns a Double for keys in DOUBLE_METRIC_KEYS and a Long otherwise. Callers convert it
	 * with longValue or doubleValue.
	 */
	private static Number safeGetNumber(JSONObject bucket, String key) {
		try {
			// A null bucket throws NullPointerException inside the try, so it is logged and reads
			// as zero.
			Object nested = bucket.get(key);
			if (nested instanceof JSONObject) {
				Object val = ((JSONObject) nested).get("value");
				if (val instanceof Number) {
					if (DOUBLE_METRIC_KEYS.contains(key)) {
						return ((Number) val).doubleValue();
					} else {
						return ((Number) val).longValue();
					}
				}
			}
		} catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.FINE, "safeGetLong failed for key " + key, e);
		}
		// Both branches of the fallback produce a Double zero, whichever key was asked for.
		return DOUBLE_METRIC_KEYS.contains(key) ? (double) 0.0f : 0.0;
	}

	private static void addToGroupBy(Map<String, Map<String, Map<String, Object>>> groupByResult, String groupName, String entryKey, Map<String, Object> details,
			double sortValue, int maxSize) {
		// Entries with a sort value of exactly 0.0 never join a group; negative values are not
		// excluded here.
		if (sortValue == 0.0) {
			return;
		}
		// computeIfAbsent creates an empty group on first use, so the capacity check below always
		// sees a non-null group map.
		groupByResult.computeIfAbsent(groupName, k -> new LinkedHashMap<>()).compute(entryKey, (k, v) -> {
			// grp is the same map being updated, and its size is taken before this entry is added.
			Map<String, Map<String, Object>> grp = groupByResult.get(groupName);
			// If the size check fails, the earlier value v is kept; for a new key v is null, so
			// compute adds no mapping.
			return grp.size() <= maxSize ? details : v;
		});
	}

	/**
	 * Any parse failure, including a null input or a value outside int range, returns the fallback
	 * instead of throwing.
	 */
	private static int parseIntSafe(String s, int fallback) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * True when id occurs in ids and is not part of a longer run of letters or digits.
	 */
	private static boolean containsWholeId(String ids, String id) {
		// Matches are checked one by one so a rejected hit does not stop the search; for example
		// "2" in "12,125" is found at index 1 and index 4, both preceded by the digit '1', so the
		// result is false.
		int from = 0;
		int idx;
		while ((idx = ids.indexOf(id, from)) >= 0) {
			int end = idx + id.length();
			// A match counts only when its left and right neighbours are not letters or digits;
			// commas, spaces and the string ends all qualify, so "12" in "12,125" matches at index
			// 0.
			if ((idx == 0 || !Character.isLetterOrDigit(ids.charAt(idx - 1)))
					&& (end == ids.length() || !Character.isLetterOrDigit(ids.charAt(end)))) {
				return true;
			}
			// The search restarts one character past the last hit, so overlapping occurrences are
			// also checked.
			from = idx + 1;
		}
		return false;
	}
}
