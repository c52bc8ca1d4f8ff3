/*
 * Turns a bubble-chart request into one BubbleChartContext and then runs the chart query with it.
 * The builder parses numeric-field clauses from the raw query, loads the monitor group and tag
 * name/ID maps, and collects resource IDs that match the query's group, tag and agent-type
 * filters. It also gathers the deleted-monitor IDs for the resource type and removes the handled
 * clauses from the query. executeBubbleChart builds the context and returns an empty result keyed
 * by the filter's name when an explicit filter matches nothing. Otherwise it widens the limit by
 * the deleted-monitor count and passes the context and a caller-built enricher to
 * ApplogsResponseParser.generateMapData.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.QueryFilterHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsed context shared by the bubble-chart data requests.
 *
 * <p>Holds the request, the ID/name lookup maps, the resource IDs that match
 * the query's monitor group, tag and agent type filters, the set of deleted
 * monitor IDs, the query with field-specific clauses stripped out, and the
 * parsed numeric-field filters.
 *
 * <p>Built via {@link #buildBubbleChartContext} and handed to the
 * {@link BucketEnricher} factory in {@code executeBubbleChart}.
 */
public final class BubbleChartContext {

    // --- Regex operator and value parts used by numeric filter parsing ---
    private static final String NUMERIC_OPS = ">=|<=|!=|=|>|<";
    /**
     * Captures an unsigned integer or decimal such as "200" or "0.75". A sign, an exponent or a
     * leading dot as in ".5" does not match, so such a clause yields no numeric filter.
     */
    private static final String NUMERIC_VAL_PAT = "([0-9]+(?:\\.[0-9]+)?)";

    // --- Query field extraction patterns ---
    private static final Pattern MONITOR_GROUP_EQ_PATTERN =
            Pattern.compile("monitor_group\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
    /**
     * Both group patterns ignore case. The equals form needs a double-quoted name, so a
     * single-quoted monitor_group = 'x' is not picked up. The in form captures the raw text up to
     * the first closing parenthesis, which is later split on commas.
     */
    private static final Pattern MONITOR_GROUP_IN_PATTERN =
            Pattern.compile("monitor_group\\s*in\\s*\\(([^)]+)\\)", Pattern.CASE_INSENSITIVE);
    /**
     * The tag patterns follow the monitor_group ones, and each captured name is normalized with
     * normalizeKeyValueName before lookup.
     */
    private static final Pattern TAGS_EQ_PATTERN =
            Pattern.compile("tags\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAGS_IN_PATTERN =
            Pattern.compile("tags\\s*in\\s*\\(([^)]+)\\)", Pattern.CASE_INSENSITIVE);

    // --- Operator symbol -> API operator code mapping (immutable, built once) ---
    private static final Map<String, String> OPERATOR_MAPPING;
    static {
        Map<String, String> m = new LinkedHashMap<>();
        m.put(APMInsightConstants.OPERATORS_MAPPING.GREATER_THAN_OR_EQUALS.getSymbol(), APMInsightConstants.OPERATORS_MAPPING.GREATER_THAN_OR_EQUALS.getName());
        m.put(APMInsightConstants.OPERATORS_MAPPING.GREATER_THAN.getSymbol(), APMInsightConstants.OPERATORS_MAPPING.GREATER_THAN.getName());
        m.put(APMInsightConstants.OPERATORS_MAPPING.LESS_THAN_OR_EQUALS.getSymbol(), APMInsightConstants.OPERATORS_MAPPING.LESS_THAN_OR_EQUALS.getName());
        m.put(APMInsightConstants.OPERATORS_MAPPING.LESS_THAN.getSymbol(), APMInsightConstants.OPERATORS_MAPPING.LESS_THAN.getName());
        m.put(APMInsightConstants.OPERATORS_MAPPING.EQUALS.getSymbol(), APMInsightConstants.OPERATORS_MAPPING.EQUALS.getName());
        m.put(APMInsightConstants.OPERATORS_MAPPING.NOT_EQUALS.getSymbol(), APMInsightConstants.OPERATORS_MAPPING.NOT_EQUALS.getName());
        OPERATOR_MAPPING = Collections.unmodifiableMap(m);
    }

    // --- Fields stripped from the query (base set; the numeric fields are added to it) ---
    private static final List<String> BASE_FIELDS_TO_STRIP = Arrays.asList("monitor_group", "tags");
    /**
     * Used inside a "(?i)" regex, so word operators such as "contains" or "like" are stripped in
     * any letter case.
     */
    private static final String STRIP_OPS = ">=|<=|!=|=|>|<|CONTAINS|NOTCONTAINS|LIKE|STARTSWITH";

    /**
     * Known numeric fields for lookout-view bubble/tree views.
     */
    public static final List<String> NUMERIC_FIELDS = Collections.unmodifiableList(Arrays.asList(
        APMInsightConstants.LOOKOUT_VIEW_METRICS.RESPONSE_TIME.getDisplayName(),
        APMInsightConstants.LOOKOUT_VIEW_METRICS.REQUEST_COUNT.getDisplayName(),
        APMInsightConstants.LOOKOUT_VIEW_METRICS.ERROR_COUNT.getDisplayName(),
        APMInsightConstants.LOOKOUT_VIEW_METRICS.BYTES_IN_COUNT.getDisplayName(),
        APMInsightConstants.LOOKOUT_VIEW_METRICS.BYTES_OUT_COUNT.getDisplayName(),
        APMInsightConstants.LOOKOUT_VIEW_METRICS.ERROR_COUNT_PERCENTAGE.getDisplayName(),
        APMInsightConstants.LOOKOUT_VIEW_METRICS.APDEX.getDisplayName()
    ));

    // ---- Fields ----

    public final RequestInfo requestInfo;
    /**
     * The user's resources for monitorType. The group and tag lookups filter against this list,
     * and agent-type IDs are kept only when their application ID is in it.
     */
    public final List<Long> resourceIds;
    /**
     * Group, tag and agent-type matches are appended rather than intersected, so one ID can appear
     * more than once. The list is empty when no filter was given or none matched.
     */
    public final List<Long> filteredResourceIds;
    /**
     * IDs returned by getResourceIdsForTypes for the request's resource type. Its size is added to
     * the limit in executeBubbleChart.
     */
    public final Set<Long> deletedMonitors;
    /**
     * Null when the query is null. Otherwise it is the query without the group, tag and
     * numeric-field clauses.
     */
    public final String strippedQuery;
    public final Map<String, String> monGroupNameVsId;
    public final Map<String, String> monGroupIdVsName;
    public final Map<String, String> tagNameVsId;
    public final Map<String, String> tagIdVsName;
    /**
     * Maps a field to {operator code, value}, and only fields found in the query have an entry.
     * The keys use the spelling from the numericFields list, even though matching in the query
     * ignores case.
     */
    public final Map<String, String[]> numericFilters;

    /**
     * Stores the given references as they are, so the final fields still point at mutable lists
     * and maps shared with the caller.
     */
    public BubbleChartContext(RequestInfo requestInfo, List<Long> resourceIds,
                              List<Long> filteredResourceIds, Set<Long> deletedMonitors,
                              String strippedQuery,
                              Map<String, String> monGroupNameVsId, Map<String, String> monGroupIdVsName,
                              Map<String, String> tagNameVsId, Map<String, String> tagIdVsName,
                              Map<String, String[]> numericFilters) {
        this.requestInfo = requestInfo;
        this.resourceIds = resourceIds;
        this.filteredResourceIds = filteredResourceIds;
        this.deletedMonitors = deletedMonitors;
        this.strippedQuery = strippedQuery;
        this.monGroupNameVsId = monGroupNameVsId;
        this.monGroupIdVsName = monGroupIdVsName;
        this.tagNameVsId = tagNameVsId;
        this.tagIdVsName = tagIdVsName;
        this.numericFilters = numericFilters;
    }

    /** Returns the raw value string for a numeric field, or the supplied default. */
    public String getNumericValue(String field, String defaultVal) {
        // For a query containing "field >= 200", this returns "200". A field with no entry in the
        // query gets defaultVal.
        String[] arr = numericFilters.get(field);
        return (arr != null && arr.length > 1 && arr[1] != null) ? arr[1] : defaultVal;
    }

    /** Returns the mapped operator code for a numeric field, or the supplied default. */
    public String getNumericOperator(String field, String defaultOp) {
        // Returns the mapped code from OPERATOR_MAPPING, not the symbol typed in the query.
        String[] arr = numericFilters.get(field);
        return (arr != null && arr.length > 0 && arr[0] != null) ? arr[0] : defaultOp;
    }

    // ---- Builder ----

    /**
     * Builds a BubbleChartContext from raw request parameters.
     *
     * <p>The supported numeric fields are passed in as a List&lt;String&gt;,
     * so the builder is not tied to one set of metrics.
     */
    public static BubbleChartContext buildBubbleChartContext(RequestInfo requestInfo,
                                                              String monitorType,
                                                              String resourceType,
                                                              String query,
                                                              String monitorGroupIds,
                                                              String tagIds,
                                                              String agentTypes,
                                                              List<String> numericFields,
                                                              Function<String, String> cleanTagFn) throws Exception {
        // Reads from the original query, and the stripped copy is made separately later, so these
        // clauses are still present here.
        Map<String, String[]> numericFilters = parseNumericFilters(query, numericFields);

        // Build name/id lookup maps
        Map<String, String> monGroupNameVsId = InsightUtilApi.getMappingForMonitorGroupNameVsId();
        // Inverts the map so executeBubbleChart can turn an explicit ID back into a name. If two
        // names share an ID, the one iterated last wins.
        Map<String, String> monGroupIdVsName = buildReverseMap(monGroupNameVsId);
        Map<String, String> tagNameVsId = buildTagNameVsIdMap();
        Map<String, String> tagIdVsName = buildReverseMap(tagNameVsId);

        // Resource filtering
        List<Long> resourceIds = APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, monitorType);
        List<Long> filteredResourceIds = new ArrayList<>();

        // A resource in both a matched group and a matched tag is added twice, since the lists are
        // concatenated.
        filteredResourceIds.addAll(parseMonitorGroupFilters(query, monGroupNameVsId, monitorGroupIds, resourceIds));
        filteredResourceIds.addAll(parseTagFilters(query, tagNameVsId, tagIds, resourceIds));

        // Agent type IDs come from the database by type alone, so they are narrowed to the instances
        // of the user's resourceIds here.
        if (!StringUtils.isEmptyString(agentTypes)) {
            List<Long> agentTypeIds = new ArrayList<>(APMInsightDBUtil.getInstanceResourceIdsByType(agentTypes.toUpperCase()));
            // Drops instance IDs whose application ID is not one of the user's resources. Each
            // check is a linear scan of resourceIds.
            agentTypeIds.removeIf(id -> !resourceIds.contains(APMInsightDBUtil.getAppIdForInsId(id)));
            filteredResourceIds.addAll(agentTypeIds);
        }

        // Deleted monitors set
        String[] rTypes = {resourceType};
        // The type array, the null and the 3 are passed through unchanged. The result is copied
        // into a set for lookups and for its size.
        List<Long> deletedList = InsightUtilApi.getResourceIdsForTypes(rTypes, null, 3);
        Set<Long> deletedMonitors = new HashSet<>(deletedList);

        // Strip field-specific clauses from the query
        String strippedQuery = stripQueryFields(query, numericFields);

        return new BubbleChartContext(requestInfo, resourceIds, filteredResourceIds, deletedMonitors,
                                      strippedQuery, monGroupNameVsId, monGroupIdVsName,
                                      tagNameVsId, tagIdVsName, numericFilters);
    }

    // ---- Query parsing helpers ----

    private static Map<String, String[]> parseNumericFilters(String query, List<String> numericFields) {
        // A null query or field list gives an empty map, so both getters then return their
        // defaults.
        Map<String, String[]> numericFilters = new LinkedHashMap<>();
        if (query == null || numericFields == null) {
            return numericFilters;
        }
        for (String field : numericFields) {
            if (field == null || field.trim().isEmpty()) continue;
            // Quotes the field name and wraps it in word boundaries. For a field "apdex" and the
            // query "apdex > 0.8", group 1 is ">" and group 2 is "0.8". Only the first occurrence
            // is used, so a second clause on the same field is ignored.
            String regex = "\\b" + Pattern.quote(field) + "\\b\\s*(" + NUMERIC_OPS + ")\\s*" + NUMERIC_VAL_PAT;
            Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(query);
            if (m.find()) {
                // A symbol missing from OPERATOR_MAPPING falls back to "gte".
                String op = OPERATOR_MAPPING.getOrDefault(m.group(1), "gte");
                String val = m.group(2);
                numericFilters.put(field, new String[]{op, val});
            }
        }
        return numericFilters;
    }

    private static Map<String, String> buildReverseMap(Map<String, String> source) {
        Map<String, String> reversed = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : source.entrySet()) {
            // String.valueOf turns a null value into the key "null" instead of failing.
            reversed.put(String.valueOf(e.getValue()), e.getKey());
        }
        return reversed;
    }

    private static Map<String, String> buildTagNameVsIdMap() {
        Map<String, Map<String, String>> rawTagNameVsId = InsightUtilApi.getMappingForTagIdVsName();
        Map<String, String> tagNameVsId = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> e : rawTagNameVsId.entrySet()) {
            // The source is keyed by tag ID, with inner "name" and "value" entries. For example,
            // {"17": {name: "env", value: "prod"}} becomes "env:prod" -> "17". A missing part
            // shows up as "null", and a duplicate combined key keeps the last ID.
            String cleanedKey = e.getValue().get("name") + ":" + e.getValue().get("value");
            tagNameVsId.put(cleanedKey, e.getKey());
        }
        return tagNameVsId;
    }

    private static List<Long> parseMonitorGroupFilters(String query,
                                                        Map<String, String> monGroupNameVsId,
                                                        String monitorGroupIds,
                                                        List<Long> resourceIds) {
        List<Long> groupFilterList = new ArrayList<>();
        if (query != null) {
            Matcher mgEqM = MONITOR_GROUP_EQ_PATTERN.matcher(query);
            while (mgEqM.find()) {
                // Names missing from the map are skipped. A mapped ID that is not numeric throws
                // NumberFormatException out of the builder.
                String id = monGroupNameVsId.get(mgEqM.group(1).trim());
                if (id != null) groupFilterList.add(Long.parseLong(id));
            }
            Matcher mgInM = MONITOR_GROUP_IN_PATTERN.matcher(query);
            while (mgInM.find()) {
                for (String v : mgInM.group(1).split(",")) {
                    // Each list item is trimmed and its quotes removed, so in ("A", 'B') looks up
                    // A and B.
                    String val = v.trim().replace("\"", "").replace("'", "");
                    String id = monGroupNameVsId.get(val);
                    if (id != null) groupFilterList.add(Long.parseLong(id));
                }
            }
        }
        // The explicit parameter is parsed as one long. A value such as "1,2" fails to parse, is
        // logged at FINE, and adds no ID.
        if (!StringUtils.isEmptyString(monitorGroupIds)) {
            try {
                groupFilterList.add(Long.parseLong(monitorGroupIds));
            } catch (NumberFormatException nfe) {
                APMInsightLogger.getClientLogger().log(Level.FINE, "invalid monitorGroupIds: " + monitorGroupIds, nfe);
            }
        }
        // The associated-group lookup runs only when at least one group ID was found. Otherwise a
        // new empty list is returned.
        if (!groupFilterList.isEmpty()) {
            return new ArrayList<>(APMInsightClientUtilAPI.filterResourcesByAssociatedGroups(resourceIds, groupFilterList));
        }
        return new ArrayList<>();
    }

    private static List<Long> parseTagFilters(String query,
                                               Map<String, String> tagNameVsId,
                                               String tagIds,
                                               List<Long> resourceIds) {
        List<Long> tagFilterList = new ArrayList<>();
        if (query != null) {
            Matcher tagsEqualsMatcher = TAGS_EQ_PATTERN.matcher(query);
            while (tagsEqualsMatcher.find()) {
                // Normalizing the name lets "env:prod:extra" in the query match the stored key
                // "env:prod".
                String id = tagNameVsId.get(normalizeKeyValueName(tagsEqualsMatcher.group(1).trim()));
                if (id != null) tagFilterList.add(Long.parseLong(id));
            }
            Matcher tagsInMatcher = TAGS_IN_PATTERN.matcher(query);
            while (tagsInMatcher.find()) {
                for (String v : tagsInMatcher.group(1).split(",")) {
                    String val = v.trim().replace("\"", "").replace("'", "");
                    String id = tagNameVsId.get(normalizeKeyValueName(val));
                    if (id != null) tagFilterList.add(Long.parseLong(id));
                }
            }
        }
        // Works the same as monitorGroupIds: one numeric tag ID, and a parse failure is only
        // logged.
        if (!StringUtils.isEmptyString(tagIds)) {
            try {
                tagFilterList.add(Long.parseLong(tagIds));
            } catch (NumberFormatException nfe) {
                APMInsightLogger.getClientLogger().log(Level.FINE, "invalid tagIds: " + tagIds, nfe);
            }
        }
        if (!tagFilterList.isEmpty()) {
            return new ArrayList<>(APMInsightClientUtilAPI.filterResourcesByAssociatedTags(resourceIds, tagFilterList));
        }
        return new ArrayList<>();
    }

    private static String stripQueryFields(String query, List<String> numericFields) {
        // A null query comes back as null.
        if (query == null) return query;
        String strippedQuery = query;
        List<String> allFieldsToStrip = new ArrayList<>(BASE_FIELDS_TO_STRIP);
        if (numericFields != null) {
            allFieldsToStrip.addAll(numericFields);
        }
        for (String field : allFieldsToStrip) {
            // For each field, the first pass removes in/notin lists and the second removes
            // operator clauses with a quoted or bare value, each with its leading "and"/"or". For
            // example, monitor_group = "A" and tags = "env:prod" and host = "x" becomes and host =
            // "x" after both fields.
            strippedQuery = strippedQuery.replaceAll(
                "(?i)\\s*(and|or)?\\s*\\b" + Pattern.quote(field) + "\\b\\s*(in|notin)\\s*\\([^)]*\\)", "").trim();
            strippedQuery = strippedQuery.replaceAll(
                "(?i)\\s*(and|or)?\\s*\\b" + Pattern.quote(field) + "\\b\\s*(" + STRIP_OPS + ")\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s()]+)", "").trim();
        }
        // Removes a leftover leading or trailing "and"/"or" and collapses spaces, so and host =
        // "x" becomes host = "x".
        strippedQuery = strippedQuery
            .replaceAll("(?i)^\\s*(and|or)\\s+", "")
            .replaceAll("(?i)\\s+(and|or)\\s*$", "")
            .replaceAll("\\s+", " ")
            .trim();
        return strippedQuery;
    }

    // ---- Common executor ----

    public static Object executeBubbleChart(RequestInfo requestInfo,
                                             String monitorType,
                                             String resourceType,
                                             String query,
                                             String monitorGroupIds,
                                             String tagIds,
                                             String agentTypes,
                                             String sort,
                                             String limit,
                                             String groupByField,
                                             String paginateStart,
                                             Function<BubbleChartContext, BucketEnricher> enricherFactory)
            throws Exception {
        APMInsightLogger.getClientLogger().log(Level.FINE,
                "executeBubbleChart - resourceType=" + resourceType);

        // Always uses NUMERIC_FIELDS and QueryFilterHelper::cleanTag, so every caller gets the
        // same numeric-field set.
        BubbleChartContext ctx = buildBubbleChartContext(requestInfo, monitorType, resourceType,
                query, monitorGroupIds, tagIds, agentTypes, NUMERIC_FIELDS, QueryFilterHelper::cleanTag);

        // Early returns for filter resolution
        if (!StringUtils.isEmptyString(monitorGroupIds) && ctx.filteredResourceIds.isEmpty()) {
            Map<String, Object> map = new HashMap<>();
            map.put(ctx.monGroupIdVsName.get(monitorGroupIds), new HashMap<>());
            return map;
        }
        if (!StringUtils.isEmptyString(tagIds) && ctx.filteredResourceIds.isEmpty()) {
            Map<String, Object> map = new HashMap<>();
            map.put(ctx.tagIdVsName.get(tagIds), new HashMap<>());
            return map;
        }
        if (!StringUtils.isEmptyString(agentTypes) && ctx.filteredResourceIds.isEmpty()) {
            Map<String, Object> map = new HashMap<>();
            map.put(agentTypes, new HashMap<>());
            return map;
        }

        // Expand the limit to leave room for deleted monitors
        String expandedLimit = String.valueOf(Integer.parseInt(limit) + ctx.deletedMonitors.size());

        // Create the per-view bucket enricher via the caller-provided factory
        BucketEnricher enricher = enricherFactory.apply(ctx);

        // Passes both the original limit and the expanded one, and passes the expanded limit in
        // two argument positions.
        return ApplogsResponseParser.generateMapData(requestInfo, "Instances", "s247metricsapmdata",
                groupByField, sort, limit, expandedLimit, paginateStart, expandedLimit,
                agentTypes, monitorGroupIds, tagIds, ctx, enricher);
    }

    // ---- Utilities ----

    /**
     * Normalizes an arbitrary key:value name to exactly the "key:value" shape
     * produced by {@link #buildTagNameVsIdMap} (stored with only two colon-
     * segments). Callers may pass names like "k:v:suffix", where the suffix
     * is ignored for matching purposes.
     */
    public static String normalizeKeyValueName(String input) {
        if (input == null) return null;
        String trimmed = input.trim();
        // Null returns null and a blank input returns an empty string, so lookups with either
        // simply miss.
        if (trimmed.isEmpty()) return trimmed;

        int firstColon = trimmed.indexOf(':');
        // A name without a colon is returned only trimmed and can only match a stored key that
        // also has no colon.
        if (firstColon == -1) return trimmed;

        String key = trimmed.substring(0, firstColon).trim();
        String remaining = trimmed.substring(firstColon + 1).trim();
        int secondColon = remaining.indexOf(':');
        // Keeps just the text before a second colon and trims around both parts, so " env : prod :
        // x " becomes "env:prod" and "env:" becomes "env:".
        String value = (secondColon == -1) ? remaining : remaining.substring(0, secondColon).trim();
        return key + ":" + value;
    }
}
