/*
 * Stores and queries log rows kept in SQL tables, one table per log type. A query first goes
 * through toSql, which rewrites log-query conditions into SQL. It then goes through
 * restrictToTime, which wraps every log-table reference in a subquery limited to the time window.
 * run appends a default ORDER BY and a LIMIT/OFFSET, sets the session variables on the same
 * connection, executes, and read turns each row into a JSON object plus a positional array. Labels
 * carrying an "n:" prefix make nest fold flat rows into "Value(s)" levels. The typed executors and
 * shaping helpers build positional layouts, per-key aggregates and graph data from those rows. The
 * only shared mutable state is the COLUMNS cache.
 */
package com.calvodex.apminsight.framework.applogs;

import com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightConstants.ALLTRACES_APPLOGS_KEYS;
import com.calvodex.apminsight.server.APMInsightConstants.APM_APPLOG_KEYS;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface.GraphType;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The log store: each log type is a table of the schema (section "logs"), queried with the SQL of the
 * logs.* templates. The executor restricts every log table of a query to the asked time range (on
 * _zl_timestamp), adds the order and the "a-b" row range, rewrites the log-query conditions that the
 * callers build (CONTAINS, IsNotEmpty, key/value fields ...) to SQL and hands the rows back as JSON
 * objects keyed by column label.
 */
public class ApplogsQueryAPI {

    /**
     * The log time column: run orders by it by default, restrictToTime filters on it,
     * getQueryWithSort uses it as the tie-breaker, and insertLogs stamps it on rows that lack it.
     */
    private static final String TIME_COLUMN = ALLTRACES_APPLOGS_KEYS.ZLOGS_TIME_STAMP.getValue();
    /** JSON object of the fields of a stored row that have no column of their own. */
    private static final String EXTRA_COLUMN = "_extra";
    /**
     * Key under which nest stores each inner level's array, and under which everyBucket puts an
     * empty array for a bucket without rows.
     */
    private static final String NESTED_KEY = "Value(s)";
    /**
     * The marker is an SQL block comment, so the database ignores it. run looks for it in the
     * original query text before filling in empty buckets.
     */
    private static final String EVERY_BUCKET = "/* every bucket */";

    /** The log types of the schema; a query's FROM/JOIN on one of these gets the time range. */
    public static final Set<String> LOG_TYPES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "s247apmtraces", "s247apmtracedata", "s247apmsamplingtrace", "s247apmexceptions", "s247metricsapmdata",
            "s247apmleakobjgrowth", "s247oneindex")));

    /** "json:name" / "1:json:name": an expression column whose JSON text is handed back parsed. */
    private static final Pattern JSON_LABEL = Pattern.compile("^(\\d+:)?json:(.*)$");
    /**
     * Only digits are accepted on either side of the dash, so negative or open-ended ranges such
     * as "5-" fail parseRange.
     */
    private static final Pattern RANGE = Pattern.compile("\\s*(\\d+)\\s*-\\s*(\\d+)\\s*");
    /**
     * Groups: 1 is FROM/JOIN, 2 is the whitespace after it, 3 is the log table, 4 is the optional
     * alias with an optional AS, and 5 is the bare alias. Group 5 can capture a following keyword
     * such as WHERE, which is why restrictToTime checks it against SQL_WORDS.
     */
    private static final Pattern LOG_TABLE_REF = Pattern.compile("(?i)\\b(FROM|JOIN)(\\s+)(" + String.join("|", LOG_TYPES) + ")\\b(\\s+(?:AS\\s+)?([A-Za-z_][A-Za-z0-9_]*))?");
    /**
     * Keywords that LOG_TABLE_REF can capture as an "alias". restrictToTime puts them back after
     * the table name instead of treating them as an alias.
     */
    private static final Set<String> SQL_WORDS = new HashSet<>(Arrays.asList("WHERE", "GROUP", "ORDER", "LIMIT", "JOIN", "LEFT",
            "RIGHT", "INNER", "OUTER", "CROSS", "NATURAL", "STRAIGHT_JOIN", "ON", "USING", "UNION", "HAVING", "WINDOW", "FOR", "LOCK",
            "INTO", "PROCEDURE", "EXCEPT", "INTERSECT"));
    /**
     * Call names that skipTrailingAggregate drops when they appear right after a condition value.
     */
    private static final Set<String> AGGREGATES = new HashSet<>(Arrays.asList("AVG", "SUM", "MIN", "MAX", "COUNT"));
    /**
     * Non-field words that checkFilter allows in a log-form filter. tokenize also uses them: a '-'
     * after one of them starts a negative number, as in "x > -5".
     */
    private static final Set<String> FILTER_WORDS = new HashSet<>(Arrays.asList("AND", "OR", "NOT", "IN", "LIKE", "IS", "NULL",
            "BETWEEN", "TRUE", "FALSE", "CONTAINS", "NOTCONTAINS", "STARTSWITH", "NOTIN", "ISNOTEMPTY", "ISEMPTY"));
    /** Columns whose JSON text is handed back parsed (the callers cast them to JSONArray / JSONObject). */
    private static final Set<String> JSON_COLUMNS = new HashSet<>(Arrays.asList("exps", "in_params", "c_params", "http_headers", "dt_data",
            "exp", "exp_msg", "cause", "stack", EXTRA_COLUMN));
    /** List fields of the agent trace log types, stored as comma-joined text (searched with CONTAINS, split on ","). */
    private static final Set<String> LIST_COLUMNS = new HashSet<>(Arrays.asList(APM_APPLOG_KEYS.externalcomponents.name(),
            APM_APPLOG_KEYS.failedcomponents.name(), APM_APPLOG_KEYS.groupids.name(), APM_APPLOG_KEYS.operations.name()));
    /** Request-attribute fields stored in _extra (RequestAttributesConstants.FieldType prefixes). */
    private static final Pattern EXTRA_FIELD = Pattern.compile("(str|num)_[A-Za-z0-9_]+");
    /**
     * Words after which an empty "()" in toSql becomes "(TRUE)".
     */
    private static final Set<String> CONDITION_WORDS = new HashSet<>(Arrays.asList("AND", "OR", "WHERE", "ON", "NOT", "HAVING"));
    /**
     * Column names per "catalog.table", filled by columnsOf and read under a lock on the map
     * itself. An empty result is never stored, so a table with no columns is looked up again on
     * each call. The cached sets are handed out as they are, so callers must not change them.
     */
    private static final Map<String, Set<String>> COLUMNS = new HashMap<>();

    /**
     * Only static members: the class is never instantiated.
     */
    private ApplogsQueryAPI() {
    }

    // ---------------------------------------------------------------- resource checks

    /**
     * The scope condition over the agent log types (s247apmtraces, s247apmexceptions,
     * s247metricsapmdata): "instanceid = N" for an instance scope, else "applicationid = N". No
     * leading "and": templates place it first in their WHERE.
     */
    public static String constructResourceIdCheck(RequestInfo requestInfo) {
        // Any scope other than INSTANCE, including a null scope, is treated as an application
        // scope.
        boolean instance = ResourceType.INSTANCE.equals(requestInfo.getScope());
        long id = instance ? requestInfo.getScopeId() : applicationIdOf(requestInfo);
        // Both ids are longs, so the condition holds only digits. Example: instance scope with id
        // 42 gives "instanceid = 42"; application id 7 gives "applicationid = 7".
        return (instance ? APM_APPLOG_KEYS.instanceid.name() : APM_APPLOG_KEYS.applicationid.name()) + " = " + id;
    }

    /** The same scope condition over the all-traces log types: "ins_id = 'N'" (a text column) or "app_id = N". */
    public static String constructResourceIdCheckForAlltraces(RequestInfo requestInfo) {
        boolean instance = ResourceType.INSTANCE.equals(requestInfo.getScope());
        long id = instance ? requestInfo.getScopeId() : applicationIdOf(requestInfo);
        // Example: instance 42 gives the quoted text comparison "... = '42'", while application 7
        // gives the bare number "... = 7".
        return instance ? ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue() + " = '" + id + "'" : ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue() + " = " + id;
    }

    private static long applicationIdOf(RequestInfo requestInfo) {
        // When the application id is 0 or negative, the scope id is used instead; an application
        // scope then carries its own id there.
        long appId = requestInfo.getApplicationId();
        return appId > 0 ? appId : requestInfo.getScopeId();
    }

    // ---------------------------------------------------------------- the executor

    /**
     * Runs a (filled) log query over the time range; order "ASC"/"DESC" applies to the log time when the
     * query has no ORDER BY and no GROUP BY of its own; range "a-b" (1-based, inclusive, a=0 read as 1)
     * limits the rows, null for all. Values given as params fill the query's "?" in order.
     */
    public static JSONArray queryLogs(String logType, Long[] timePair, String order, String range, String query, Object... params) {
        try {
            // Only the rows are used; the positional arrays and labels that run also gathers are
            // dropped here.
            return run(logType, timePair, order, range, query, params, false).rows;
        } catch (SQLException e) {
            // Failures are logged and turned into an empty array, so callers cannot tell a failed
            // query from one that matched nothing. An IllegalArgumentException from toSql or
            // parseRange is not caught and still propagates.
            APMInsightLogger.getLogger().log(Level.SEVERE, "Log query failed on " + logType + " :: " + query, e);
            return new JSONArray();
        }
    }

    /** As queryLogs: {"values": rows of the range, "matched_count": rows the query gives over the whole range}. */
    public static JSONObject queryLogsWithMatchedCount(String logType, Long[] timePair, String order, String range, String query) {
        JSONObject result = new JSONObject();
        try {
            // Passing count=true makes run execute the query a second time, without the appended
            // ORDER BY and LIMIT, only to count its rows.
            Result r = run(logType, timePair, order, range, query, new Object[0], true);
            result.put("values", r.rows);
            result.put("matched_count", r.matched);
        } catch (SQLException e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Log query failed on " + logType + " :: " + query, e);
            result.put("values", new JSONArray());
            // On failure the count is reported as 0, matching the empty values.
            result.put("matched_count", 0L);
        }
        return result;
    }

    /**
     * Stores rows in the log type's table: keys are column names (an enum key by its name); keys with no
     * column go, as JSON, into the row's _extra column; Boolean values as 'true'/'false', lists and maps
     * as JSON text; a row without _zl_timestamp is stamped with the current time. Returns the rows written.
     */
    public static int insertLogs(String logType, JSONArray rows) {
        // Empty input returns before the type check, so an unknown log type with no rows does not
        // throw.
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        // Throws IllegalArgumentException for a type outside LOG_TYPES. This keeps the table name
        // concatenated into the INSERT one of those fixed names.
        checkLogType(logType);
        int written = 0;
        try (Connection con = SQLQueryAPI.getConnection()) {
            // The column set comes from the cache, so information_schema is queried at most once
            // per table while it is cached.
            Set<String> columns = columnsOf(con, logType);
            for (Object each : rows) {
                // Entries that are not maps are skipped and not counted in the result.
                if (!(each instanceof Map)) {
                    continue;
                }
                Map<String, Object> values = new LinkedHashMap<>();
                JSONObject extra = new JSONObject();
                for (Object e : ((Map<?, ?>) each).entrySet()) {
                    Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
                    // A null key or value is dropped entirely, including from _extra, so that
                    // column keeps whatever the table gives it by default.
                    if (entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }
                    String key = String.valueOf(entry.getKey());
                    // A caller's "id" or "_extra" key never goes into those columns; it lands in
                    // the extra object. Example: {"id":5,"foo":1}, with no foo column, stores
                    // _extra = {"id":5,"foo":1}.
                    if (columns.contains(key) && !"id".equals(key) && !EXTRA_COLUMN.equals(key)) {
                        // A list field given as a collection is stored comma-joined, e.g.
                        // ["db","http"] becomes "db,http". Every other column value goes through
                        // toStoredValue.
                        values.put(key, LIST_COLUMNS.contains(key) && entry.getValue() instanceof Collection
                                ? joined((Collection<?>) entry.getValue()) : toStoredValue(entry.getValue()));
                    } else {
                        // Values are kept as Java objects here and serialized together by
                        // extra.toJSONString below.
                        extra.put(key, entry.getValue());
                    }
                }
                // Uses milliseconds since the epoch. A caller's time value reaches this map only
                // when the table has the time column; otherwise it went to _extra and the row is
                // stamped with the current time.
                if (!values.containsKey(TIME_COLUMN)) {
                    values.put(TIME_COLUMN, System.currentTimeMillis());
                }
                if (!extra.isEmpty()) {
                    values.put(EXTRA_COLUMN, extra.toJSONString());
                }
                // Column names come from information_schema and are backquoted, in map insertion
                // order, with one "?" per value. Example: {a, time} gives "INSERT INTO t (`a`,
                // `time`) VALUES (?, ?)".
                StringBuilder sql = new StringBuilder("INSERT INTO ").append(logType).append(" (");
                StringBuilder marks = new StringBuilder();
                for (String column : values.keySet()) {
                    sql.append(marks.length() == 0 ? "" : ", ").append('`').append(column).append('`');
                    marks.append(marks.length() == 0 ? "?" : ", ?");
                }
                sql.append(") VALUES (").append(marks).append(')');
                // One statement per row, with no batching. An SQLException on any row ends the
                // loop; rows already executed are still counted in the returned number.
                try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
                    int i = 1;
                    for (Object value : values.values()) {
                        ps.setObject(i++, value);
                    }
                    written += ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            // Logged and not rethrown. The return value then tells how many rows went in before
            // the failure.
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to store rows of log type " + logType, e);
        }
        return written;
    }

    private static String joined(Collection<?> values) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            // Elements are joined with String.valueOf, so [a, null, b] becomes "a,null,b".
            sb.append(sb.length() == 0 ? "" : ",").append(v);
        }
        return sb.toString();
    }

    private static Object toStoredValue(Object value) {
        if (value instanceof Boolean) {
            // Booleans are stored as the text "true"/"false", not as a database boolean.
            return value.toString();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        // Maps, collections and object arrays become JSON text. Any other value is handed to
        // setObject as it is, and the driver picks its SQL type.
        if (value instanceof Map || value instanceof Collection || value instanceof Object[]) {
            return JSONValueText(value);
        }
        return value;
    }

    private static String JSONValueText(Object value) {
        if (value instanceof Object[]) {
            // An object array is wrapped as a list because the static JSONArray.toJSONString takes
            // a List.
            return JSONArray.toJSONString(Arrays.asList((Object[]) value));
        }
        if (value instanceof Map) {
            return JSONObject.toJSONString((Map) value);
        }
        // Any other collection, such as a Set, is copied into a list for the same reason.
        return JSONArray.toJSONString(new ArrayList<>((Collection<?>) value));
    }

    private static final class Result {
        /**
         * rows holds one JSON object per result row keyed by label; arrays holds the same values
         * positionally, keeping nulls and the raw _extra value; labels holds the column labels
         * with any "json:" marker removed; matched holds the count for queryLogsWithMatchedCount.
         */
        JSONArray rows = new JSONArray();
        List<Object[]> arrays = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        long matched;
    }

    private static Result run(String logType, Long[] timePair, String order, String range, String query, Object[] params,
            boolean count) throws SQLException {
        Result result = new Result();
        // An empty query returns an empty result without opening a connection.
        if (StringUtils.isEmptyString(query)) {
            return result;
        }
        // A null type is allowed because the query names its own tables. A given type must be
        // known, though the query text is not checked against it.
        if (logType != null && !LOG_TYPES.contains(logType)) {
            throw new SQLException("Unknown log type " + logType);
        }
        // The order matters: toSql turns the log form into "SELECT * FROM T", and only then can
        // restrictToTime see and wrap that FROM.
        String sql = toSql(query);
        sql = restrictToTime(sql);
        // Keywords are searched in the masked text, so an ORDER BY inside a subquery or a string
        // literal does not stop the outer default order.
        String masked = mask(sql);
        boolean hasOrder = Pattern.compile("(?i)\\bORDER\\s+BY\\b").matcher(masked).find();
        boolean hasGroup = Pattern.compile("(?i)\\bGROUP\\s+BY\\b").matcher(masked).find();
        // Counts only a LIMIT that ends the query: "LIMIT 10", "LIMIT 5, 10" or "LIMIT 10 OFFSET
        // 5". A LIMIT elsewhere does not block the appended one.
        boolean hasLimit = Pattern.compile("(?i)\\bLIMIT\\s+\\d+(\\s*(,|OFFSET)\\s*\\d+)?\\s*$").matcher(masked.trim()).find();
        // Checked on the unmasked SQL because masking blanks the insides of backquoted labels.
        // Example: "AS `1:name`" marks a nested query.
        boolean nested = Pattern.compile("`\\d+:").matcher(sql).find();
        // Anything other than "ASC" (trimmed, any case), including null, means DESC.
        String direction = "ASC".equalsIgnoreCase(order == null ? null : order.trim()) ? "ASC" : "DESC";
        // The SQL before ORDER BY and LIMIT are appended. It is kept so the count runs over every
        // row the query gives.
        String base = sql;
        // A top-level UNION, GROUP BY, ORDER BY or trailing LIMIT suppresses the default order by
        // log time.
        if (!hasOrder && !hasGroup && !hasLimit && !isUnion(masked)) {
            sql = sql + " ORDER BY " + TIME_COLUMN + " " + direction;
        }
        // parseRange can throw IllegalArgumentException here, before any connection is opened.
        long[] window = parseRange(range);
        // Nested queries get no SQL LIMIT because one nested object spans many rows; nest applies
        // the window to the merged objects instead. Example: "1-10" adds "LIMIT 10 OFFSET 0".
        if (window != null && !hasLimit && !nested) {
            sql = sql + " LIMIT " + window[1] + " OFFSET " + window[0];
        }
        long[] time;
        try (Connection con = SQLQueryAPI.getConnection()) {
            // The session variables must be set on this same connection before the query runs,
            // since the time-window subqueries read @zl_from and @zl_to, and templates may read
            // @zl_bucket.
            time = setTimeWindow(con, timePair);
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                // Parameters are bound 1-based in order. The appended ORDER BY and LIMIT carry no
                // "?", so the indices still match the query's own placeholders.
                for (int i = 0; params != null && i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    read(rs, result);
                }
            }
            // A nested query is counted after nesting instead, because its row count differs from
            // its object count.
            if (count && !nested) {
                // the rows the query gives without the range (counted by reading them: a wrapping
                // SELECT COUNT(*) would refuse select lists that repeat a column name)
                try (PreparedStatement ps = con.prepareStatement(base)) {
                    for (int i = 0; params != null && i < params.length; i++) {
                        ps.setObject(i + 1, params[i]);
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        long matched = 0;
                        while (rs.next()) {
                            matched++;
                        }
                        result.matched = matched;
                    }
                }
            }
        }
        if (nested) {
            // Nesting replaces the flat rows; the positional arrays stay flat for the count below.
            result.rows = nest(result, window);
            // Empty buckets are filled only when all three hold: the result has a timehisto_raw
            // column, the SQL uses @zl_bucket, and the original query carries the marker.
            if (result.labels.contains("timehisto_raw") && sql.contains("@zl_bucket") && query.contains(EVERY_BUCKET)) {
                result.rows = everyBucket(result.rows, time);
            }
            if (count) {
                // For nested queries, the matched count is the number of top-level objects over
                // all rows, without the window.
                result.matched = nest(result, null).size();
            }
        }
        return result;
    }

    private static boolean isUnion(String masked) {
        // Runs on masked text, so a UNION inside parentheses or a literal does not count.
        return Pattern.compile("(?i)\\bUNION\\b").matcher(masked).find();
    }

    /** Session variables of the query: @zl_from, @zl_to (the time range, ms) and @zl_bucket (its render interval, ms); returns the three. */
    private static long[] setTimeWindow(Connection con, Long[] timePair) throws SQLException {
        // A missing start becomes 0 and a missing end becomes Long.MAX_VALUE, an open window.
        long from = timePair != null && timePair.length > 0 && timePair[0] != null ? timePair[0] : 0L;
        long to = timePair != null && timePair.length > 1 && timePair[1] != null ? timePair[1] : Long.MAX_VALUE;
        // With an open end, the span is measured up to now; the result is clamped to 0 below when
        // the end lies before the start.
        long span = to == Long.MAX_VALUE ? System.currentTimeMillis() - from : to - from;
        // The render interval is in minutes and is turned into ms. For example, an interval of 5
        // gives a bucket of five minutes in ms.
        long bucket = TimeWindow.getRenderInterval(Math.max(span, 0L)) * ApmTimeUnit.Minute.getValue();
        try (PreparedStatement ps = con.prepareStatement("SET @zl_from = ?, @zl_to = ?, @zl_bucket = ?")) {
            ps.setLong(1, from);
            ps.setLong(2, to);
            ps.setLong(3, bucket);
            ps.execute();
        }
        return new long[]{from, to, bucket};
    }

    /**
     * A time histogram (nested, outer key timehisto_raw over @zl_bucket) marked EVERY_BUCKET answers every bucket of the window,
     * as a log service does: a bucket without rows is {"timehisto_raw": t, "Value(s)": []}. Only the templates whose answers
     * readers pair by position carry the mark (processFailedExtCompRateGraph / processFailedExtCompRespGraph): others would
     * plot idle minutes as 0 (processAllTracesRespTimeGraph), unlike the metric graphs.
     */
    private static JSONArray everyBucket(JSONArray rows, long[] time) {
        // Leaves the rows as they are for an open window, or when the window would hold more than
        // 10000 buckets.
        if (time[1] == Long.MAX_VALUE || (time[1] - time[0]) / time[2] > 10000) {
            return rows;
        }
        Map<Long, Object> byTime = new HashMap<>();
        // Rows are indexed by their bucket start. Two rows with the same time leave only the later
        // one in the map.
        rows.forEach(row -> byTime.put(StringUtils.getAsLong(((JSONObject) row).get("timehisto_raw")), row));
        JSONArray all = new JSONArray();
        // The first bucket is the start floored to the grid. Example: from 125000, to 305000,
        // bucket 60000 gives t = 120000, 180000, 240000, 300000, four rows in ascending time.
        for (long t = Math.floorDiv(time[0], time[2]) * time[2]; t <= time[1]; t += time[2]) {
            JSONObject row = (JSONObject) byTime.remove(t);
            if (row == null) {
                row = new JSONObject();
                row.put("timehisto_raw", t);
                row.put(NESTED_KEY, new JSONArray());
            }
            all.add(row);
        }
        // When a row's time is not on the grid, the rows stay unchanged so that no row is lost.
        return byTime.isEmpty() ? all : rows;
    }

    /** "a-b" -> {offset, count}: rows max(a,1)..b (1-based, inclusive); null for no range. */
    static long[] parseRange(String range) {
        if (range == null) {
            return null;
        }
        Matcher m = RANGE.matcher(range);
        if (!m.matches()) {
            throw new IllegalArgumentException("Range is not of the form a-b: " + range);
        }
        // A start of 0 is read as 1. Example: "0-10" gives {0, 10}, "11-20" gives {10, 10}, and
        // "5-3" gives {4, 0}, which becomes LIMIT 0.
        long start = Math.max(Long.parseLong(m.group(1)), 1L);
        // A number too large for a long throws NumberFormatException, which is also an
        // IllegalArgumentException.
        long end = Long.parseLong(m.group(2));
        return new long[]{start - 1, Math.max(end - start + 1, 0L)};
    }

    /** Every FROM/JOIN on a log table reads only the rows of the time window (@zl_from .. @zl_to). */
    static String restrictToTime(String sql) {
        Matcher m = LOG_TABLE_REF.matcher(sql);
        // maskStrings keeps every character's position, so match offsets in sql can be checked
        // against masked.
        String masked = maskStrings(sql);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (m.find()) {
            // A FROM/JOIN inside a quoted string has its first letter blanked in the masked copy,
            // and the match is left untouched.
            if (masked.charAt(m.start()) == ' ' && sql.charAt(m.start()) != ' ') {
                continue; // inside a string literal
            }
            String table = m.group(3);
            String alias = m.group(5);
            boolean keepAlias = alias != null && !SQL_WORDS.contains(alias.toUpperCase(Locale.ROOT));
            out.append(sql, last, m.start());
            // Example: "FROM s247apmtraces WHERE x=1" becomes "FROM (SELECT * FROM s247apmtraces
            // WHERE <time> BETWEEN @zl_from AND @zl_to) s247apmtraces WHERE x=1". BETWEEN includes
            // both ends.
            out.append(m.group(1)).append(m.group(2)).append("(SELECT * FROM ").append(table).append(" WHERE ").append(TIME_COLUMN)
                    .append(" BETWEEN @zl_from AND @zl_to) ");
            // A real alias is kept, with its AS if it had one, e.g. "JOIN s247apmexceptions e"
            // ends in ") e".
            if (keepAlias) {
                out.append(m.group(4).trim());
            } else {
                // Without an alias, the table name becomes the subquery's alias, so outer
                // references such as table.column still resolve. A captured keyword (group 4, e.g.
                // " WHERE") is appended back after it.
                out.append(table);
                if (m.group(4) != null) {
                    out.append(m.group(4));
                }
            }
            last = m.end();
        }
        // Whatever follows the last match is copied unchanged.
        out.append(sql.substring(last));
        return out.toString();
    }

    /** The text with string literals and the insides of parentheses blanked out: only top-level words remain. */
    static String mask(String sql) {
        // Strings are masked first, so a parenthesis inside a literal does not change the depth
        // count.
        return maskParens(maskStrings(sql));
    }

    /** The text with the contents of quoted strings and identifiers blanked out. */
    static String maskStrings(String sql) {
        StringBuilder out = new StringBuilder(sql.length());
        char quote = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            // Inside a quote, each character becomes one space, so the output is exactly as long
            // as the input and offsets line up.
            if (quote != 0) {
                // A backslash blanks itself and the next character, so an escaped quote does not
                // end the string.
                if (c == '\\' && i + 1 < sql.length()) {
                    out.append("  ");
                    i++;
                    continue;
                }
                if (c == quote) {
                    quote = 0;
                    out.append(c);
                } else {
                    out.append(' ');
                }
            } else {
                // Single quotes, double quotes and backquotes all open a quoted run; the quote
                // characters themselves are kept.
                if (c == '\'' || c == '"' || c == '`') {
                    quote = c;
                }
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Blanks whatever stands inside parentheses, so that only top-level words remain. */
    private static String maskParens(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
                // Only the outermost parentheses survive. Example: "a (b (c)) d" becomes "a (
                // ) d".
                out.append(depth == 1 ? c : ' ');
            } else if (c == ')') {
                out.append(depth == 1 ? c : ' ');
                // An unmatched ")" does not drive the depth below 0.
                depth = Math.max(depth - 1, 0);
            } else {
                out.append(depth > 0 ? ' ' : c);
            }
        }
        return out.toString();
    }

    private static void read(ResultSet rs, Result result) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount();
        boolean[] asJson = new boolean[columns + 1];
        for (int i = 1; i <= columns; i++) {
            Matcher json = JSON_LABEL.matcher(md.getColumnLabel(i));
            // A column is parsed as JSON when its label has the json: marker or its database type
            // is JSON.
            asJson[i] = json.matches() || "JSON".equalsIgnoreCase(md.getColumnTypeName(i));
            // "json:x" becomes "x" and "1:json:x" becomes "1:x", keeping the level prefix for
            // nest.
            result.labels.add(json.matches() ? (json.group(1) == null ? "" : json.group(1)) + json.group(2) : md.getColumnLabel(i));
        }
        JSONParser parser = new JSONParser();
        while (rs.next()) {
            JSONObject row = new JSONObject();
            Object[] array = new Object[columns];
            for (int i = 1; i <= columns; i++) {
                Object value = convert(rs, md, i, parser, asJson[i]);
                array[i - 1] = value;
                String label = result.labels.get(i - 1);
                // _extra is never a key of the row. Its entries fill in only names the row does
                // not have yet; a column later in the select list with the same label overwrites
                // the extra value.
                if (EXTRA_COLUMN.equals(label)) {
                    if (value instanceof JSONObject) {
                        for (Object e : ((JSONObject) value).entrySet()) {
                            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
                            if (!row.containsKey(entry.getKey())) {
                                row.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                    continue;
                }
                // SQL NULL leaves the key out, so readers cannot tell a NULL from a missing
                // column. The positional array still holds the null.
                if (value != null) {
                    row.put(label, value);
                }
            }
            result.rows.add(row);
            result.arrays.add(array);
        }
    }

    private static Object convert(ResultSet rs, ResultSetMetaData md, int i, JSONParser parser, boolean asJson) throws SQLException {
        Object value = rs.getObject(i);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) value;
            // A scale of 0 or less means a whole number. Example: SUM of int columns returning 42
            // gives Long 42, while AVG returning 2.5000 gives Double 2.5.
            if (md.getScale(i) <= 0) { // SUM / COUNT of whole numbers
                try {
                    return d.longValueExact();
                } catch (ArithmeticException e) {
                    // A whole number too large for a long, or otherwise inexact, falls back to a
                    // double.
                    return d.doubleValue();
                }
            }
            return d.doubleValue();
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        // Integer, Long, BigInteger and other Numbers become a long.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof byte[]) {
            // Binary values are decoded as UTF-8 text and then go through the text rules below.
            value = new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
        }
        if (value instanceof java.util.Date) {
            // Dates and timestamps are returned as epoch milliseconds.
            return ((java.util.Date) value).getTime();
        }
        String text = value.toString();
        String trimmed = text.trim();
        // The JSON_COLUMNS check uses the result-set column name, not the label.
        if (!asJson && !JSON_COLUMNS.contains(md.getColumnName(i))) {
            return text; // other columns and expressions (CONCAT('', col) ...) keep their text as text
        }
        // Only text bracketed like a JSON array or object is parsed; any other text in a JSON
        // column stays text.
        if ((trimmed.startsWith("[") && trimmed.endsWith("]")) || (trimmed.startsWith("{") && trimmed.endsWith("}"))) {
            try {
                Object parsed = parser.parse(trimmed);
                for (Object each : parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray()) {
                    // Renames entries in place. Example: [{"Key":"a","Value":"1"}] becomes
                    // [{"key":"a","value":"1"}]; an entry with no "Value" gets a null "value".
                    if (each instanceof JSONObject && ((JSONObject) each).containsKey("Key")) { // stored {"Key","Value"}: readers take key/value
                        ((JSONObject) each).put("key", ((JSONObject) each).remove("Key"));
                        ((JSONObject) each).put("value", ((JSONObject) each).remove("Value"));
                    }
                }
                return parsed;
            } catch (Exception e) {
                // Text that does not parse is handed back unchanged.
                return text;
            }
        }
        return text;
    }

    /**
     * Merges rows into "Value(s)" levels by the `n:` prefixes of the column labels: rows with equal values
     * of all lower-level columns share one object; a level whose columns are all NULL adds nothing.
     */
    private static JSONArray nest(Result result, long[] window) {
        int levels = 0;
        int[] levelOf = new int[result.labels.size()];
        String[] names = new String[result.labels.size()];
        for (int i = 0; i < levelOf.length; i++) {
            String label = result.labels.get(i);
            Matcher m = Pattern.compile("^(\\d+):(.*)$").matcher(label);
            if (m.matches()) {
                // Labels without an "n:" prefix stay at level 0, the outermost level.
                levelOf[i] = Integer.parseInt(m.group(1));
                names[i] = m.group(2);
            } else {
                names[i] = label;
            }
            levels = Math.max(levels, levelOf[i]);
        }
        JSONArray top = new JSONArray();
        // The key is the parent's path, then the level, then that level's values, so equal values
        // under different parents stay separate objects.
        Map<List<Object>, JSONObject> seen = new HashMap<>();
        // Example: labels timehisto_raw, 1:name, 1:avg and rows (t1,a,5), (t1,b,7), (t2,a,3) give
        // [{timehisto_raw:t1, Value(s):[{name:a,avg:5},{name:b,avg:7}]}, {timehisto_raw:t2,
        // Value(s):[{name:a,avg:3}]}].
        for (int r = 0; r < result.arrays.size(); r++) {
            Object[] row = result.arrays.get(r);
            JSONArray container = top;
            List<Object> path = new ArrayList<>();
            for (int level = 0; level <= levels; level++) {
                List<Object> key = new ArrayList<>(path);
                key.add(level);
                JSONObject node = new JSONObject();
                boolean any = false;
                for (int i = 0; i < row.length; i++) {
                    if (levelOf[i] == level) {
                        // Null values are part of the key but are left out of the object.
                        key.add(row[i]);
                        any |= row[i] != null;
                        if (row[i] != null && !EXTRA_COLUMN.equals(names[i])) {
                            node.put(names[i], row[i]);
                        }
                    }
                }
                // Level 0 always yields an object, even when all of its columns are NULL.
                if (level > 0 && !any) {
                    break; // no inner object for a level whose columns are all NULL (e.g. an outer join without match)
                }
                JSONObject existing = seen.get(key);
                if (existing == null) {
                    existing = node;
                    seen.put(key, node);
                    container.add(node);
                }
                path = key;
                // Only levels above the deepest get a Value(s) array; the deepest objects carry
                // values only.
                if (level < levels) {
                    JSONArray inner = (JSONArray) existing.get(NESTED_KEY);
                    if (inner == null) {
                        inner = new JSONArray();
                        existing.put(NESTED_KEY, inner);
                    }
                    container = inner;
                }
            }
        }
        // A null window returns every object, which is how run counts matches.
        if (window == null) {
            return top;
        }
        // The window is applied inside each bucket, and every bucket is kept. Example: "1-5" keeps
        // the first five series of each bucket.
        if (levels > 0 && result.labels.contains("timehisto_raw")) {
            // a time series: the range picks the first series of every time bucket
            for (Object bucket : top) {
                JSONArray inner = (JSONArray) ((JSONObject) bucket).get(NESTED_KEY);
                if (inner != null) {
                    JSONArray kept = new JSONArray();
                    for (long i = window[0]; i < inner.size() && i < window[0] + window[1]; i++) {
                        kept.add(inner.get((int) i));
                    }
                    ((JSONObject) bucket).put(NESTED_KEY, kept);
                }
            }
            return top;
        }
        JSONArray page = new JSONArray();
        // Otherwise the window pages top-level objects. Example: {10, 10} keeps top[10] to
        // top[19]; a window past the end gives an empty page.
        for (long i = window[0]; i < top.size() && i < window[0] + window[1]; i++) {
            page.add(top.get((int) i));
        }
        return page;
    }

    // ---------------------------------------------------------------- log-query conditions -> SQL

    private enum Kind { WORD, STRING, NUMBER, SPACE, SYMBOL }

    /**
     * One lexeme of the query text. Its text is kept exactly, spaces included, so appending all
     * texts rebuilds the input.
     */
    private static final class Token {
        final Kind kind;
        final String text;

        Token(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        boolean isWord(String word) {
            // Matches only WORD tokens, in any case. A backquoted identifier is a WORD whose text
            // includes the backquotes.
            return kind == Kind.WORD && text.equalsIgnoreCase(word);
        }

        /** The content of a quoted string, unescaped. */
        String unquoted() {
            if (kind != Kind.STRING) {
                return text;
            }
            StringBuilder sb = new StringBuilder();
            // The first and last characters (the quotes) are dropped, and a backslash keeps the
            // character after it. Example: 'a\'b' gives a'b.
            for (int i = 1; i < text.length() - 1; i++) {
                char c = text.charAt(i);
                if (c == '\\' && i + 1 < text.length() - 1) {
                    sb.append(text.charAt(++i));
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
    }

    private static List<Token> tokenize(String text) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                // A run of whitespace becomes a single SPACE token, so nextSolid and previousSolid
                // can step over it.
                while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                    i++;
                }
                tokens.add(new Token(Kind.SPACE, text.substring(start, i)));
            } else if (c == '"' || c == '\'') {
                i++;
                // A backslash skips the next character, so an escaped quote does not end the
                // string. An unterminated string runs to the end of the text.
                while (i < text.length() && text.charAt(i) != c) {
                    i += text.charAt(i) == '\\' ? 2 : 1;
                }
                i = Math.min(i + 1, text.length());
                tokens.add(new Token(Kind.STRING, text.substring(start, i)));
            } else if (c == '`') {
                // A backquoted identifier is one WORD, backquotes included; an unterminated one
                // runs to the end.
                i = text.indexOf('`', i + 1);
                i = i < 0 ? text.length() : i + 1;
                tokens.add(new Token(Kind.WORD, text.substring(start, i)));
            } else if (Character.isDigit(c) || (c == '-' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))
                    && (tokens.isEmpty() || lastSolid(tokens).kind == Kind.SYMBOL || lastSolid(tokens).kind == Kind.WORD && FILTER_WORDS.contains(lastSolid(tokens).text.toUpperCase(Locale.ROOT))))) {
                // Digits and dots are taken without checking, so "1.2.3" is one NUMBER. A '-'
                // counts as a sign only at the start, after a symbol or after a filter word: "x >
                // -5" gives NUMBER -5, while "a-5" gives SYMBOL '-'.
                i++;
                while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new Token(Kind.NUMBER, text.substring(start, i)));
            } else if (Character.isLetter(c) || c == '_' || c == '@') {
                // Words may hold digits, '_', '.' and '@', so "c_params.key", "t.col" and
                // "@zl_from" are single WORD tokens.
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.'
                        || text.charAt(i) == '@')) {
                    i++;
                }
                tokens.add(new Token(Kind.WORD, text.substring(start, i)));
            } else {
                i++;
                // Two-character operators are ">=", "<=", "!=" and "<>"; every other character is
                // a one-character SYMBOL.
                if ((c == '>' || c == '<' || c == '!') && i < text.length() && (text.charAt(i) == '=' || c == '<' && text.charAt(i) == '>')) {
                    i++;
                }
                tokens.add(new Token(Kind.SYMBOL, text.substring(start, i)));
            }
        }
        return tokens;
    }

    private static Token previousSolid(List<Token> tokens, int before) {
        for (int i = before - 1; i >= 0; i--) {
            if (tokens.get(i).kind != Kind.SPACE) {
                return tokens.get(i);
            }
        }
        // Returns null when nothing but spaces comes before.
        return null;
    }

    private static Token lastSolid(List<Token> tokens) {
        for (int i = tokens.size() - 1; i >= 0; i--) {
            if (tokens.get(i).kind != Kind.SPACE) {
                return tokens.get(i);
            }
        }
        // With no solid token, the start of the text acts like just after "(", so a leading "-5"
        // is read as a number.
        return new Token(Kind.SYMBOL, "(");
    }

    private static int nextSolid(List<Token> tokens, int from) {
        int i = from;
        while (i < tokens.size() && tokens.get(i).kind == Kind.SPACE) {
            i++;
        }
        // Returns tokens.size() when only spaces remain; callers compare against the size before
        // reading.
        return i;
    }

    /**
     * Rewrites the log-query forms in a query to SQL: a query that starts with logtype="T" becomes
     * SELECT * FROM T WHERE ... (its filter is checked to hold only fields, values and operators);
     * f CONTAINS v, f NOTCONTAINS v, f STARTSWITH v, IsNotEmpty(f), IsEmpty(f), x.key / x.value of a
     * key/value list field; a bare aggregate call right after a value is dropped.
     */
    static String toSql(String query) {
        String text = query.trim();
        List<Token> tokens = tokenize(text);
        // The log form is recognised only when the very first token is the word logtype.
        boolean logForm = !tokens.isEmpty() && tokens.get(0).isWord("logtype");
        String table = null;
        if (logForm) {
            int op = nextSolid(tokens, 1);
            int value = nextSolid(tokens, op + 1);
            // The value may be quoted or bare. Example: logtype="s247apmexceptions" and
            // exceptionid=3 leaves the tokens " and exceptionid=3" as the filter.
            if (op >= tokens.size() || !"=".equals(tokens.get(op).text) || value >= tokens.size()) {
                throw new IllegalArgumentException("A log query starts with logtype=\"<log type>\"");
            }
            table = tokens.get(value).unquoted();
            checkLogType(table);
            tokens = new ArrayList<>(tokens.subList(value + 1, tokens.size()));
            // Throws before any rewriting when a word in the filter is neither a column of the
            // table nor a filter word.
            checkFilter(tokens, table);
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            if (t.kind == Kind.WORD && (t.isWord("IsNotEmpty") || t.isWord("IsEmpty"))) {
                int open = nextSolid(tokens, i + 1);
                int field = nextSolid(tokens, open + 1);
                int close = nextSolid(tokens, field + 1);
                // The rewrite needs exactly "(", one token, ")". Any other shape falls through and
                // is copied as it is.
                if (close < tokens.size() && "(".equals(tokens.get(open).text) && ")".equals(tokens.get(close).text)) {
                    String f = tokens.get(field).text;
                    // Besides NULL, the empty text and the empty JSON texts '[]' and '{}' count as
                    // empty. f is the raw token text, so a backquoted field stays backquoted.
                    out.append(t.isWord("IsNotEmpty")
                            ? "(" + f + " IS NOT NULL AND " + f + " <> '' AND " + f + " <> '[]' AND " + f + " <> '{}')"
                            : "(" + f + " IS NULL OR " + f + " = '' OR " + f + " = '[]' OR " + f + " = '{}')");
                    i = close;
                    continue;
                }
            }
            if (t.kind == Kind.WORD) {
                int op = nextSolid(tokens, i + 1);
                int value = nextSolid(tokens, op + 1);
                if (value < tokens.size()) {
                    Token opToken = tokens.get(op);
                    Token valueToken = tokens.get(value);
                    String opWord = opToken.text.toUpperCase(Locale.ROOT);
                    boolean textOp = opToken.kind == Kind.WORD && (opWord.equals("CONTAINS") || opWord.equals("NOTCONTAINS")
                            || opWord.equals("STARTSWITH"));
                    // A field named like x.key or x.value is a key/value list field. Comparing it
                    // with =, != or <> searches its entries instead of comparing text.
                    boolean keyValueField = t.text.matches("(?i)[A-Za-z_][A-Za-z0-9_]*\\.(key|value)");
                    boolean compare = opToken.kind == Kind.SYMBOL && (opToken.text.equals("=") || opToken.text.equals("!=")
                            || opToken.text.equals("<>"));
                    // The value must be a string, number or word; a symbol after the operator
                    // leaves the tokens to be copied as they are.
                    if ((textOp || keyValueField && compare) && valueToken.kind != Kind.SPACE && valueToken.kind != Kind.SYMBOL) {
                        String v = valueToken.unquoted();
                        // Example: "name CONTAINS foo bar and x=1" takes "foo bar" as the value
                        // and resumes at " and".
                        if (textOp && valueToken.kind != Kind.STRING) {
                            // an unquoted value runs up to the next and / or / closing parenthesis
                            int end = value;
                            StringBuilder words = new StringBuilder(v);
                            for (int k = value + 1; k < tokens.size(); k++) {
                                Token w = tokens.get(k);
                                if (w.isWord("and") || w.isWord("or") || ")".equals(w.text) || w.kind == Kind.STRING) {
                                    break;
                                }
                                words.append(w.text);
                                if (w.kind != Kind.SPACE) {
                                    end = k; // trailing spaces stay in the text
                                }
                            }
                            v = words.toString().trim();
                            value = end;
                        }
                        // STARTSWITH gives 'v%' and CONTAINS/NOTCONTAINS give '%v%'. A key/value
                        // comparison matches v exactly; its wildcards are still escaped because
                        // the JSON search pattern uses the same % and _ wildcards.
                        String pattern = textOp ? (opWord.equals("STARTSWITH") ? likeEscape(v) + "%" : "%" + likeEscape(v) + "%") : likeEscape(v);
                        // NOTCONTAINS and the != or <> comparisons negate the match; "=" and
                        // STARTSWITH do not.
                        boolean negate = opWord.equals("NOTCONTAINS") || compare && !opToken.text.equals("=");
                        if (keyValueField) {
                            String[] parts = t.text.split("\\.");
                            String path = parts[1].equalsIgnoreCase("key") ? "$[*].Key" : "$[*].Value";
                            // Example: c_params.key = 'x' becomes (JSON_SEARCH(c_params, 'one',
                            // 'x', NULL, '$[*].Key') IS NOT NULL), and c_params.value CONTAINS foo
                            // searches '%foo%' under '$[*].Value'.
                            out.append("(JSON_SEARCH(").append(parts[0]).append(", 'one', ").append(sqlString(pattern)).append(", NULL, '")
                                    .append(path).append("') IS ").append(negate ? "NULL" : "NOT NULL").append(')');
                        } else {
                            // Example: name CONTAINS "ab_c" becomes name LIKE '%ab\_c%' (with the
                            // backslash doubled again by sqlString). A str_/num_ field reads from
                            // _extra, and parameters is matched in its flattened form.
                            out.append(flattened(fieldOf(t.text))).append(negate ? " NOT LIKE " : " LIKE ").append(sqlString(pattern));
                        }
                        // Continues after the value, or after a dropped aggregate call that
                        // follows it.
                        i = skipTrailingAggregate(tokens, value);
                        continue;
                    }
                }
            }
            // A groupby that starts the text is not treated as this clause, since previousSolid is
            // then null.
            if (t.isWord("groupby") && previousSolid(tokens, i) != null && !".".equals(previousSolid(tokens, i).text)) {
                // a "groupby <fields>" condition (OtelApplogsDataHelper passes it unjoined): the template groups itself,
                // so the clause adds no filter; it runs up to the template's GROUP / ORDER / LIMIT or a closing parenthesis
                int k = i + 1;
                while (k < tokens.size() && !")".equals(tokens.get(k).text) && !tokens.get(k).isWord("GROUP")
                        && !tokens.get(k).isWord("ORDER") && !tokens.get(k).isWord("LIMIT")) {
                    k++;
                }
                out.append(' ');
                // The loop stops just before the stopping token, so the next pass copies the
                // GROUP, ORDER, LIMIT or ")" as usual.
                i = k - 1;
                continue;
            }
            // A str_/num_ word that no condition rewrite took becomes an _extra read. Example:
            // "num_size > 5" gives CAST(JSON_UNQUOTE(...) AS DOUBLE) > 5.
            if (t.kind == Kind.WORD && EXTRA_FIELD.matcher(t.text).matches()) {
                out.append(fieldOf(t.text));
                continue;
            }
            if (t.kind == Kind.WORD && t.text.matches("(?i)(c_params|in_params|http_headers|exps)\\.(key|value)")) {
                // Without backquotes, "c_params.key" would read as column key of a table c_params.
                out.append('`').append(t.text).append('`'); // a key/value field read as a whole: the template's alias of that name
                continue;
            }
            if (t.kind == Kind.STRING) {
                // Quoted strings are copied with their quotes, unchanged.
                out.append(t.text);
                i = skipTrailingAggregate(tokens, i);
                continue;
            }
            if (t.isWord("sort") && previousSolid(tokens, i) != null && !".".equals(previousSolid(tokens, i).text)) {
                // A sort not followed by a word is copied as it is.
                int figure = nextSolid(tokens, i + 1);
                if (figure < tokens.size() && tokens.get(figure).kind == Kind.WORD) {
                    // the old stats sort: "sort avg(dur) desc" -> ORDER BY `avg(dur)` DESC
                    StringBuilder name = new StringBuilder(tokens.get(figure).text);
                    int last = figure;
                    int open = nextSolid(tokens, figure + 1);
                    if (open < tokens.size() && "(".equals(tokens.get(open).text)) {
                        int close = open;
                        // Without a closing ")", the name runs to the end of the text; the
                        // Math.min below keeps the index in range.
                        while (close < tokens.size() && !")".equals(tokens.get(close).text)) {
                            close++;
                        }
                        for (int k = open; k <= Math.min(close, tokens.size() - 1); k++) {
                            if (tokens.get(k).kind != Kind.SPACE) {
                                name.append(tokens.get(k).text);
                            }
                        }
                        last = close;
                    }
                    // Example: "sort _count" gives ORDER BY `count` ASC; ASC applies when no
                    // asc/desc follows.
                    String column = "_count".equalsIgnoreCase(name.toString()) ? "count" : name.toString();
                    int dir = nextSolid(tokens, last + 1);
                    String direction = "ASC";
                    if (dir < tokens.size() && (tokens.get(dir).isWord("desc") || tokens.get(dir).isWord("asc"))) {
                        direction = tokens.get(dir).text.toUpperCase(Locale.ROOT);
                        last = dir;
                    }
                    // Backquotes are removed from the name so the new quoting cannot be broken.
                    out.append("ORDER BY `").append(column.replace("`", "")).append("` ").append(direction);
                    i = last;
                    continue;
                }
            }
            if ("(".equals(t.text) && t.kind == Kind.SYMBOL) {
                int close = nextSolid(tokens, i + 1);
                Token before = previousSolid(tokens, i);
                if (close < tokens.size() && ")".equals(tokens.get(close).text) && before != null && before.kind == Kind.WORD
                        && CONDITION_WORDS.contains(before.text.toUpperCase(Locale.ROOT))) {
                    out.append("(TRUE)"); // an empty condition param: "AND ({4})" with {4} = ""
                    i = close;
                    continue;
                }
                if (close < tokens.size() && ")".equals(tokens.get(close).text) && before != null && before.isWord("IN")) {
                    // An empty subquery makes IN false for every row and NOT IN true for every
                    // row.
                    out.append("(SELECT NULL FROM DUAL WHERE FALSE)"); // an empty id list: "x IN ()" matches nothing, "x NOT IN ()" everything
                    i = close;
                    continue;
                }
            }
            // Everything not rewritten is copied exactly, spacing included.
            out.append(t.text);
        }
        String sql = out.toString();
        if (logForm) {
            String filter = sql.trim();
            // A filter starting with "and " after the log type loses that word. Example: ' and
            // x=1' gives "WHERE x=1".
            if (filter.toUpperCase(Locale.ROOT).startsWith("AND ")) {
                filter = filter.substring(4);
            }
            // With an empty filter there is no WHERE. Example: logtype="s247oneindex" gives
            // "SELECT * FROM s247oneindex".
            return "SELECT * FROM " + table + (filter.isEmpty() ? "" : " WHERE " + filter);
        }
        return sql;
    }

    /**
     * A request-attribute field (prefix "str_" / "num_", RequestAttributesConstants.FieldType) has no
     * column: its value is read from the row's _extra object (a number for "num_").
     */
    private static String fieldOf(String field) {
        if (!EXTRA_FIELD.matcher(field).matches()) {
            return field;
        }
        // The field matches only letters, digits and '_', so it sits inside the quoted JSON path
        // as it is. Example: num_size gives CAST(JSON_UNQUOTE(JSON_EXTRACT(_extra,
        // '$."num_size"')) AS DOUBLE).
        String value = "JSON_UNQUOTE(JSON_EXTRACT(" + EXTRA_COLUMN + ", '$.\"" + field + "\"'))";
        return field.startsWith("num_") ? "CAST(" + value + " AS DOUBLE)" : value;
    }

    /**
     * The field as text to match: the JSON object "parameters" ({"HTTP Method":"GET",...}) as
     * {HTTP Method=GET,...}, the form the callers search it in; any other field as it is.
     */
    private static String flattened(String field) {
        if (APM_APPLOG_KEYS.parameters.name().equalsIgnoreCase(field)) {
            // Trace: {"HTTP Method":"GET","x":5} gives {"HTTP Method=GET","x":5}, then {"HTTP
            // Method=GET","x=5}, then {"HTTP Method=GET,x=5}, then {HTTP Method=GET,x=5}.
            return "REPLACE(REPLACE(REPLACE(REPLACE(" + field + ", '\":\"', '='), '\":', '='), '\",\"', ','), '\"', '')";
        }
        return field;
    }

    /** Skips "avg(dur)"-like calls that callers append right after a condition value; returns the last index used. */
    private static int skipTrailingAggregate(List<Token> tokens, int valueIndex) {
        int name = nextSolid(tokens, valueIndex + 1);
        int open = nextSolid(tokens, name + 1);
        int arg = nextSolid(tokens, open + 1);
        int close = nextSolid(tokens, arg + 1);
        // Only a one-word argument matches, so "avg(dur)" is dropped but "count(*)" is not, since
        // * is a symbol.
        if (close < tokens.size() && tokens.get(name).kind == Kind.WORD && AGGREGATES.contains(tokens.get(name).text.toUpperCase(Locale.ROOT))
                && "(".equals(tokens.get(open).text) && tokens.get(arg).kind == Kind.WORD && ")".equals(tokens.get(close).text)) {
            return close;
        }
        return valueIndex;
    }

    /** A log-form filter may hold only the table's fields, values, operators, parentheses and filter words. */
    private static void checkFilter(List<Token> tokens, String table) {
        Set<String> columns;
        try (Connection con = SQLQueryAPI.getConnection()) {
            // An unknown table gives an empty set, so every non-filter word is rejected.
            columns = columnsOf(con, table);
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to read the fields of " + table, e);
        }
        for (Token t : tokens) {
            switch (t.kind) {
                case WORD:
                    String word = t.text.toUpperCase(Locale.ROOT);
                    // A dotted word is checked by the part before the dot, so c_params.key passes
                    // when c_params is a column.
                    String field = t.text.contains(".") ? t.text.substring(0, t.text.indexOf('.')) : t.text;
                    if (!FILTER_WORDS.contains(word) && !columns.contains(field)) {
                        throw new IllegalArgumentException("Unknown field in log query: " + t.text);
                    }
                    break;
                case SYMBOL:
                    // Only comparisons, parentheses and commas are allowed; characters such as
                    // ';', '*' or '+' are rejected. Strings, numbers and spaces always pass.
                    if (!t.text.matches("=|!=|<>|<=|>=|<|>|\\(|\\)|,")) {
                        throw new IllegalArgumentException("Operator not allowed in log query: " + t.text);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static String likeEscape(String value) {
        // Escapes the backslash first, so the backslashes added for % and _ are not escaped again.
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static String sqlString(String value) {
        // Quotes are doubled and backslashes escaped, for a MySQL-style literal. Together with
        // likeEscape, a literal % in the value reaches LIKE as \%.
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    private static void checkLogType(String logType) {
        if (!LOG_TYPES.contains(logType)) {
            throw new IllegalArgumentException("Unknown log type: " + logType);
        }
    }

    private static Set<String> columnsOf(Connection con, String table) throws SQLException {
        synchronized (COLUMNS) {
            // The cache is read under the lock, but information_schema is queried outside it. Two
            // threads that both miss each read the columns, and the later put replaces an equal
            // set.
            Set<String> cached = COLUMNS.get(con.getCatalog() + "." + table);
            if (cached != null) {
                return cached;
            }
        }
        Set<String> columns = new HashSet<>();
        // DATABASE() and getCatalog both refer to the connection's current schema, so the cache
        // key and the lookup agree.
        try (PreparedStatement ps = con.prepareStatement("SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    columns.add(rs.getString(1));
                }
            }
        }
        if (!columns.isEmpty()) {
            synchronized (COLUMNS) {
                COLUMNS.put(con.getCatalog() + "." + table, columns);
            }
        }
        return columns;
    }

    // ---------------------------------------------------------------- typed executors of the callers

    /** A trace query (its table named in the query) over the time range, newest first. */
    public static JSONArray executeTraceQuery(String query, Long[] timePair) {
        // A null type means run does not check the type, since the query names its table; newest
        // first applies only when the query has no order of its own.
        return queryLogs(null, timePair, "DESC", null, query);
    }

    /** As executeTraceQuery, limited to the range "a-b". */
    public static JSONArray executeTraceQuery(String query, Long[] timePair, String range) {
        return queryLogs(null, timePair, "DESC", range, query);
    }

    /**
     * Agent trace rows (s247apmtraces) sorted by the sort field descending (newest first when null),
     * the first limit of them, laid out as processResultJson does.
     */
    public static List<Object[]> executeTraceQuery(String query, Long[] timePair, Integer limit, String sortField) {
        // A limit of n becomes the range "1-n"; a null or non-positive limit reads every row. The
        // sort adds an ORDER BY, so run adds no default one.
        String sorted = StringUtils.isEmptyString(sortField) ? query : getQueryWithSort(query, sortField, "DESC");
        return processResultJson(queryLogs(null, timePair, "DESC", limit == null || limit <= 0 ? null : "1-" + limit, sorted));
    }

    /** Agent trace rows of the range, sorted by the sort field in the given order, laid out as processResultJson does. */
    public static List<Object[]> executeTraceQueryWithSort(String query, Long[] timePair, String range, String sortField, String order) {
        String sorted = StringUtils.isEmptyString(sortField) ? query : getQueryWithSort(query, sortField, order);
        // order sets both the sort direction and the default direction used when no sort field is
        // given.
        return processResultJson(queryLogs(null, timePair, order, range, sorted));
    }

    /** Trace info rows sorted by the sort field, descending or not, the first limit of them. */
    public static List<Object[]> executeTxnTraceQuery(String query, Long[] timePair, Integer limit, String sortField, boolean descending) {
        String order = descending ? "DESC" : "ASC";
        String sorted = StringUtils.isEmptyString(sortField) ? query : getQueryWithSort(query, sortField, order);
        // Rows come back in the 17-slot layout of toTraceInfoRows.
        return toTraceInfoRows(queryLogs(null, timePair, order, limit == null || limit <= 0 ? null : "1-" + limit, sorted), null);
    }

    /** Trace info rows of the range sorted by the sort field; nonZeroOnly keeps only rows whose sort value is above 0. */
    public static List<Object[]> executeTxnTraceQueryWithSort(String query, Long[] timePair, String range, String sortField, String order,
            boolean nonZeroOnly) {
        String sorted = StringUtils.isEmptyString(sortField) ? query : getQueryWithSort(query, sortField, order);
        // The zero filter runs after the range is applied, so a page can come back shorter than
        // the range asked for.
        return toTraceInfoRows(queryLogs(null, timePair, order, range, sorted), nonZeroOnly ? sortField : null);
    }

    private static List<Object[]> toTraceInfoRows(JSONArray rows, String positiveField) {
        List<Object[]> result = new ArrayList<>();
        for (Object each : rows) {
            JSONObject row = (JSONObject) each;
            // A missing or non-numeric sort value counts as 0.0 and drops the row.
            if (positiveField != null && StringUtils.getAsDouble(row.get(positiveField), 0.0) <= 0) {
                continue;
            }
            Object params = row.get(APM_APPLOG_KEYS.parameters.name());
            // Slots: 0 instanceid, 1 collectiontime, 2 transactionid, 3-5 response, cpu and sql
            // time, 6 exceptioncount, 7 externalcomponentcount, 8 iserrortrace, 9 httpstatuscode,
            // 10 bytesin, 11 bytesout, 12 memoryallocated, 13 distributedtracecount, 14 traceid,
            // 15 transactionname, 16 parameters as JSON text ("{}" when absent).
            result.add(new Object[]{
                    longOf(row, APM_APPLOG_KEYS.instanceid), longOf(row, APM_APPLOG_KEYS.collectiontime), longOf(row, APM_APPLOG_KEYS.transactionid),
                    doubleOf(row, APM_APPLOG_KEYS.responsetime), doubleOf(row, APM_APPLOG_KEYS.cputime), doubleOf(row, APM_APPLOG_KEYS.sqltime),
                    longOf(row, APM_APPLOG_KEYS.exceptioncount), longOf(row, APM_APPLOG_KEYS.externalcomponentcount),
                    longOf(row, APM_APPLOG_KEYS.iserrortrace), longOf(row, APM_APPLOG_KEYS.httpstatuscode), longOf(row, APM_APPLOG_KEYS.bytesin),
                    longOf(row, APM_APPLOG_KEYS.bytesout), longOf(row, APM_APPLOG_KEYS.memoryallocated),
                    longOf(row, APM_APPLOG_KEYS.distributedtracecount), row.get(APM_APPLOG_KEYS.traceid.name()),
                    row.get(APM_APPLOG_KEYS.transactionname.name()), jsonText(params, "{}")});
        }
        return result;
    }

    /**
     * Per-transaction figures of the agent trace rows the query selects: 0 transactionid,
     * 1 count, 2 errors, 3 exceptions, 4 total rt, 5 min rt, 6 max rt, 7 avg cpu, 8-11 bytes in (total, min,
     * max, rows), 12-15 bytes out (same). Sorted by the average of the sort field (by count when null),
     * the first limit of them. Background transactions carry no bytes.
     */
    public static List<Object[]> executeTxnQuery(String query, Long[] timePair, boolean background, Integer limit, String sortField) {
        // Every row of the window is read with no range and aggregated here; the limit applies
        // only after sorting.
        JSONArray rows = queryLogs(null, timePair, "DESC", null, query);
        Map<Long, Object[]> byTxn = new LinkedHashMap<>();
        Map<Long, double[]> sortSums = new HashMap<>();
        for (Object each : rows) {
            JSONObject row = (JSONObject) each;
            Long txnId = longOf(row, APM_APPLOG_KEYS.transactionid);
            // longOf turns a missing transactionid into 0, so such rows group under id 0. Min and
            // max start as null, which means no value yet.
            Object[] agg = byTxn.computeIfAbsent(txnId, id -> new Object[]{id, 0L, 0L, 0L, 0.0, null, null, 0.0, 0L, null, null, 0L, 0L, null, null, 0L});
            double rt = doubleOf(row, APM_APPLOG_KEYS.responsetime);
            // The boxed Long and Double slots are replaced, not mutated, so the casts must match
            // the types set in the initial array.
            agg[1] = (Long) agg[1] + 1;
            agg[2] = (Long) agg[2] + (longOf(row, APM_APPLOG_KEYS.iserrortrace) > 0 ? 1 : 0);
            agg[3] = (Long) agg[3] + longOf(row, APM_APPLOG_KEYS.exceptioncount);
            agg[4] = (Double) agg[4] + rt;
            agg[5] = agg[5] == null ? rt : Math.min((Double) agg[5], rt);
            agg[6] = agg[6] == null ? rt : Math.max((Double) agg[6], rt);
            agg[7] = (Double) agg[7] + doubleOf(row, APM_APPLOG_KEYS.cputime);
            if (!background) {
                addBytes(agg, 8, longOf(row, APM_APPLOG_KEYS.bytesin));
                addBytes(agg, 12, longOf(row, APM_APPLOG_KEYS.bytesout));
            }
            double[] sum = sortSums.computeIfAbsent(txnId, id -> new double[1]);
            // With no sort field each row adds 1, so the later average is 1 for every transaction
            // and the count decides the order.
            sum[0] += sortField == null ? 1 : StringUtils.getAsDouble(row.get(sortField), 0.0);
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] agg : byTxn.values()) {
            long count = (Long) agg[1];
            // The cpu slot becomes a per-row average. The count is at least 1 for any transaction
            // that appears.
            agg[7] = count > 0 ? (Double) agg[7] / count : 0.0;
            for (int i : new int[]{9, 10, 13, 14}) {
                // The byte min/max slots stay null when no row had positive bytes, as in
                // background transactions; they are reported as 0.
                agg[i] = agg[i] == null ? 0L : agg[i];
            }
            result.add(agg);
        }
        result.sort((a, b) -> {
            // Example: A with response times 100 and 300 averages 200; B with a single 250
            // averages 250, so B sorts first in descending order.
            double sa = sortSums.get(a[0])[0] / (Long) a[1];
            double sb = sortSums.get(b[0])[0] / (Long) b[1];
            return sortField == null ? Long.compare((Long) b[1], (Long) a[1]) : Double.compare(sb, sa);
        });
        // The result is copied, not a view of the sorted list.
        return limit != null && limit > 0 && result.size() > limit ? new ArrayList<>(result.subList(0, limit)) : result;
    }

    private static void addBytes(Object[] agg, int at, long bytes) {
        // Zero or negative byte counts are skipped. Example: 0, 100, 300 gives total 400, min 100,
        // max 300 and a row count of 2, so an average excludes rows without bytes.
        if (bytes <= 0) {
            return;
        }
        agg[at] = (Long) agg[at] + bytes;
        agg[at + 1] = agg[at + 1] == null ? bytes : Math.min((Long) agg[at + 1], bytes);
        agg[at + 2] = agg[at + 2] == null ? bytes : Math.max((Long) agg[at + 2], bytes);
        agg[at + 3] = (Long) agg[at + 3] + 1;
    }

    /** Exception rows (s247apmexceptions) of the query over the time range. */
    public static JSONArray executeExceptionQuery(String query, Long[] timePair) {
        return queryLogs(null, timePair, "DESC", null, query);
    }

    /** Event rows (s247oneindex) of the query over the time range, newest first, within the range "a-b". */
    public static JSONArray executeEventQuery(String query, Long[] timePair, String range) {
        return queryLogs(null, timePair, "DESC", range, query);
    }

    /** Rows of a memory-leak log type in the given time order, the first limit of them. */
    public static JSONArray executeMemoryLeakQuery(String logType, String query, Long[] timePair, String order, int limit) {
        // The type is passed, so run rejects a type outside LOG_TYPES; a limit of 0 or less reads
        // every row.
        return queryLogs(logType, timePair, order, limit > 0 ? "1-" + limit : null, query);
    }

    /**
     * Error-code counts over time as arrays in the query's column order ([time, code, count]). With
     * total, the rows are summed per time: [time, count].
     */
    public static ArrayList<Object[]> getErrorCodeCountList(String query, Long[] timePair, boolean total) throws SQLException {
        // Calls run directly, so an SQLException reaches the caller instead of being logged.
        Result r = run(null, timePair, "ASC", null, query, new Object[0], false);
        if (!total) {
            return new ArrayList<>(r.arrays);
        }
        // Keys are ordered by numeric value, so Long 1000 and "1000" merge under the first key
        // seen; non-numeric times all compare as 0.0 and merge together.
        Map<Object, Double> sums = new TreeMap<>((a, b) -> Double.compare(StringUtils.getAsDouble(a, 0.0), StringUtils.getAsDouble(b, 0.0)));
        for (Object[] row : r.arrays) {
            if (row.length > 0) {
                // Example: [1000,"500",3], [1000,"404",2], [2000,"500",1] gives [1000, 5.0] and
                // [2000, 1.0]; the sums are doubles.
                sums.merge(row[0], StringUtils.getAsDouble(row[row.length - 1], 0.0), Double::sum);
            }
        }
        ArrayList<Object[]> result = new ArrayList<>();
        for (Map.Entry<Object, Double> e : sums.entrySet()) {
            result.add(new Object[]{e.getKey(), e.getValue()});
        }
        return result;
    }

    /** The distinct values of the query's first column (error codes), in the query's order. */
    public static List<String> getDistinctErrorCodeCountList(String query, Long[] timePair) throws SQLException {
        Result r = run(null, timePair, "DESC", null, query, new Object[0], false);
        Set<String> codes = new LinkedHashSet<>();
        for (Object[] row : r.arrays) {
            if (row.length > 0 && row[0] != null) {
                // The first occurrence fixes each code's place; null codes are skipped and values
                // are compared as text.
                codes.add(String.valueOf(row[0]));
            }
        }
        return new ArrayList<>(codes);
    }

    /**
     * [key, count] per value of the key field (exceptionid, transactionid): counts of at least the
     * threshold, largest first, the first limit of them. The count is the query's "count" column, else
     * its last column.
     */
    public static List<Object[]> getExceptionCountList(String query, Long[] timePair, String keyField, long threshold, int limit) {
        JSONArray rows = queryLogs(null, timePair, "DESC", null, query);
        Map<Object, Double> counts = new LinkedHashMap<>();
        for (Object each : rows) {
            JSONObject row = (JSONObject) each;
            Object key = row.get(keyField);
            if (key == null) {
                continue;
            }
            // Counts from rows sharing a key add up, even when the query already grouped them.
            counts.merge(key, countOf(row, keyField), Double::sum);
        }
        List<Object[]> result = new ArrayList<>();
        for (Map.Entry<Object, Double> e : counts.entrySet()) {
            // The threshold is inclusive. The double count is truncated to a long, so 2.9 is
            // reported as 2.
            if (e.getValue() >= threshold) {
                result.add(new Object[]{e.getKey(), e.getValue().longValue()});
            }
        }
        // The sort is stable: equal counts keep the order in which their keys first appeared.
        result.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
        return limit > 0 && result.size() > limit ? new ArrayList<>(result.subList(0, limit)) : result;
    }

    private static double countOf(JSONObject row, String keyField) {
        // A "count" column wins over any other numeric value.
        if (row.containsKey("count")) {
            return StringUtils.getAsDouble(row.get("count"), 0.0);
        }
        Object last = null;
        // Visits the entries in the JSON object's own iteration order; the last Number that is not
        // the key field is taken.
        for (Object e : row.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
            if (!keyField.equals(entry.getKey()) && entry.getValue() instanceof Number) {
                last = entry.getValue();
            }
        }
        // A row with no numeric value counts once.
        return StringUtils.getAsDouble(last, 1.0);
    }

    /**
     * [time, count] per render interval (minutes): the query's first column is a time (ms) and its last a
     * count; rows are summed into interval buckets, in time order.
     */
    public static List<Object[]> getTimeVsExceptionCount(String query, Long[] timePair, Long renderInterval) throws SQLException {
        Result r = run(null, timePair, "ASC", null, query, new Object[0], false);
        // A null or non-positive interval becomes 1 minute. Example: with a 5-minute bucket of
        // 300000 ms, time 1234567 falls in bucket 1200000.
        long bucket = Math.max(renderInterval == null ? 1L : renderInterval, 1L) * ApmTimeUnit.Minute.getValue();
        TreeMap<Long, Long> counts = new TreeMap<>();
        for (Object[] row : r.arrays) {
            if (row.length < 2 || row[0] == null) {
                continue;
            }
            long time = StringUtils.getAsLong(row[0]);
            // A missing or non-numeric count adds 0; the TreeMap returns the buckets in ascending
            // time.
            counts.merge((time / bucket) * bucket, StringUtils.getAsLong(row[row.length - 1], 0L), Long::sum);
        }
        List<Object[]> result = new ArrayList<>();
        for (Map.Entry<Long, Long> e : counts.entrySet()) {
            result.add(new Object[]{e.getKey(), e.getValue()});
        }
        return result;
    }

    /**
     * [method, count] per method of the query's rows (first column the method name, last a count),
     * largest first; the drill-down map gets method -> method name.
     */
    public static List<Object[]> getExpTxnMethodCountList(String query, Long[] timePair, Map metaData) throws SQLException {
        Result r = run(null, timePair, "DESC", null, query, new Object[0], false);
        Map<String, Long> counts = new LinkedHashMap<>();
        for (Object[] row : r.arrays) {
            if (row.length == 0 || row[0] == null) {
                continue;
            }
            // A single-column row counts once; otherwise the last column is the count, and names
            // are merged as text.
            counts.merge(String.valueOf(row[0]), row.length > 1 ? StringUtils.getAsLong(row[row.length - 1], 0L) : 1L, Long::sum);
        }
        List<Object[]> result = new ArrayList<>();
        for (Map.Entry<String, Long> e : counts.entrySet()) {
            result.add(new Object[]{e.getKey(), e.getValue()});
            if (metaData != null) {
                // Each method name maps to itself.
                metaData.put(e.getKey(), e.getKey());
            }
        }
        result.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
        return result;
    }

    // ---------------------------------------------------------------- result shaping

    /** Adds (or replaces) the query's top-level ORDER BY: sort field, then the log time, in the order given. */
    public static String getQueryWithSort(String query, String sortField, String order) {
        if (StringUtils.isEmptyString(sortField)) {
            return query;
        }
        // Only a plain name, a dotted name or a call like avg(dur) is accepted, because the field
        // is written into the SQL unquoted.
        if (!sortField.matches("[A-Za-z_][A-Za-z0-9_.()]*")) {
            throw new IllegalArgumentException("Not a field to sort by: " + sortField);
        }
        String direction = "ASC".equalsIgnoreCase(order == null ? null : order.trim()) ? "ASC" : "DESC";
        // Offsets found in the masked text apply to the query because masking keeps the length; an
        // ORDER BY or LIMIT inside parentheses is ignored.
        String masked = mask(query);
        Matcher m = Pattern.compile("(?i)\\bORDER\\s+BY\\b").matcher(masked);
        int at = -1;
        while (m.find()) {
            at = m.start();
        }
        // A call name is backquoted so it refers to the column labelled "avg(dur)", not a new
        // aggregate.
        String column = sortField.contains("(") ? "`" + sortField + "`" : sortField;
        String tail = "";
        Matcher limit = Pattern.compile("(?i)\\bLIMIT\\b").matcher(masked);
        int limitAt = -1;
        while (limit.find()) {
            limitAt = limit.start();
        }
        // A LIMIT after the last ORDER BY is kept and re-appended; a LIMIT before it is not
        // carried over.
        if (limitAt > at) {
            tail = " " + query.substring(limitAt);
        }
        if (at >= 0) {
            // Any existing top-level ORDER BY is replaced entirely, not extended.
            query = query.substring(0, at);
        } else if (limitAt >= 0) {
            query = query.substring(0, limitAt);
        }
        // Example: "... WHERE a=1 ORDER BY x ASC LIMIT 10" sorted by responsetime DESC gives "...
        // WHERE a=1 ORDER BY responsetime DESC, <time> DESC LIMIT 10".
        return query.trim() + " ORDER BY " + column + " " + direction + ", " + TIME_COLUMN + " " + direction + tail;
    }

    /**
     * Agent trace rows (s247apmtraces) as Object[25]: 0 transactionid, 1 collectiontime,
     * 2 instanceid_transactionid_collectiontime, 3 instanceid, 4 responsetime, 5 iserrortrace, 6 cputime,
     * 7 sqltime, 8 exceptioncount, 9 externalcomponentcount, 10 memoryallocated, 11 httpstatuscode,
     * 12 bytesin, 13 bytesout, 14 distributedtracecount, 15 transactionname, 16 exacttransactionname,
     * 17 exceptions (map), 18 parameters (JSON text), 19 externalcomponents, 20 failedcomponents,
     * 21 operations, 22 groupids, 23 traceid, 24 datacollectiontime.
     */
    public static List<Object[]> processResultJson(JSONArray rows) {
        List<Object[]> result = new ArrayList<>();
        if (rows == null) {
            return result;
        }
        for (Object each : rows) {
            JSONObject row = (JSONObject) each;
            Object[] trace = new Object[25];
            trace[0] = longOf(row, APM_APPLOG_KEYS.transactionid);
            trace[1] = longOf(row, APM_APPLOG_KEYS.collectiontime);
            trace[3] = longOf(row, APM_APPLOG_KEYS.instanceid);
            // Set after slot 3. Example: instance 12, transaction 34, time 56 gives "12_34_56";
            // missing numbers appear as 0.
            trace[2] = trace[3] + "_" + trace[0] + "_" + trace[1];
            trace[4] = doubleOf(row, APM_APPLOG_KEYS.responsetime);
            trace[5] = longOf(row, APM_APPLOG_KEYS.iserrortrace);
            trace[6] = doubleOf(row, APM_APPLOG_KEYS.cputime);
            trace[7] = doubleOf(row, APM_APPLOG_KEYS.sqltime);
            trace[8] = longOf(row, APM_APPLOG_KEYS.exceptioncount);
            trace[9] = longOf(row, APM_APPLOG_KEYS.externalcomponentcount);
            trace[10] = longOf(row, APM_APPLOG_KEYS.memoryallocated);
            trace[11] = longOf(row, APM_APPLOG_KEYS.httpstatuscode);
            trace[12] = longOf(row, APM_APPLOG_KEYS.bytesin);
            trace[13] = longOf(row, APM_APPLOG_KEYS.bytesout);
            trace[14] = longOf(row, APM_APPLOG_KEYS.distributedtracecount);
            trace[15] = row.get(APM_APPLOG_KEYS.transactionname.name());
            trace[16] = row.get(APM_APPLOG_KEYS.exacttransactionname.name());
            // Exceptions stored as text are parsed into a map, with an empty map when absent or
            // unparseable.
            trace[17] = parsedObject(row.get(APM_APPLOG_KEYS.exceptions.name()));
            trace[18] = jsonText(row.get(APM_APPLOG_KEYS.parameters.name()), "{}");
            trace[19] = row.get(APM_APPLOG_KEYS.externalcomponents.name());
            trace[20] = row.get(APM_APPLOG_KEYS.failedcomponents.name());
            trace[21] = row.get(APM_APPLOG_KEYS.operations.name());
            trace[22] = row.get(APM_APPLOG_KEYS.groupids.name());
            trace[23] = row.get(APM_APPLOG_KEYS.traceid.name());
            trace[24] = longOf(row, APM_APPLOG_KEYS.datacollectiontime);
            result.add(trace);
        }
        return result;
    }

    /**
     * All-traces rows as Object[23] (the layout of AlltracesApplogQueryAPI.processTracesList), slot 18
     * holding the average duration of the row's transaction found in avgrtList (rows with "avg(dur)" and
     * the origin name or url).
     */
    public static JSONArray processTraceList(JSONArray rows, Object avgrtList) {
        Map<Object, Object> averages = new HashMap<>();
        if (avgrtList instanceof JSONArray) {
            for (Object each : (JSONArray) avgrtList) {
                JSONObject avg = (JSONObject) each;
                // Averages are keyed by origin name when the row has one, else by url; a later
                // entry with the same name overwrites an earlier one.
                Object name = avg.containsKey(ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue()) ? avg.get(ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue())
                        : avg.get(ALLTRACES_APPLOGS_KEYS.URL.getValue());
                averages.put(name, avg.get("avg(dur)"));
            }
        }
        JSONArray result = new JSONArray();
        if (rows == null) {
            return result;
        }
        for (Object each : rows) {
            JSONObject row = (JSONObject) each;
            // The result is a JSONArray holding Object[23] arrays, not JSON objects; slots 15 and
            // 16 stay null.
            Object[] trace = new Object[23];
            JSONObject txn = new JSONObject();
            // A missing url becomes the text "null".
            txn.put("transaction_name", String.valueOf(row.get(ALLTRACES_APPLOGS_KEYS.URL.getValue())));
            trace[0] = txn;
            trace[1] = StringUtils.getAsLong(row.get(ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue()), 0L);
            trace[3] = StringUtils.getAsLong(row.get(ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()), 0L);
            trace[2] = trace[3] + "_" + row.get(ALLTRACES_APPLOGS_KEYS.TRACE_ID.getValue()) + "_" + trace[1];
            double duration = StringUtils.getAsDouble(row.get(ALLTRACES_APPLOGS_KEYS.TXN_DURATION.getValue()), 0.0);
            long status = StringUtils.getAsLong(row.get(ALLTRACES_APPLOGS_KEYS.STATUS.getValue()), 0L);
            trace[4] = duration;
            // A status of 400 or above marks the trace as an error. Slot 11 keeps the status
            // itself.
            trace[5] = status >= 400L ? 1 : 0;
            trace[6] = StringUtils.getAsDouble(row.get(ALLTRACES_APPLOGS_KEYS.CPU.getValue()), 0.0);
            // Slot 7 repeats the cpu value, and slots 9 and 10 repeat the duration.
            trace[7] = trace[6];
            trace[8] = StringUtils.getAsLong(row.get(ALLTRACES_APPLOGS_KEYS.EXCEPTION_COUNT.getValue()), 0L);
            trace[9] = duration;
            trace[10] = duration;
            trace[11] = status;
            trace[12] = StringUtils.getAsLong(row.get(ALLTRACES_APPLOGS_KEYS.BYTES_IN.getValue()), 0L);
            trace[13] = StringUtils.getAsLong(row.get(ALLTRACES_APPLOGS_KEYS.BYTES_OUT.getValue()), 0L);
            trace[14] = StringUtils.getAsLong(row.get(ALLTRACES_APPLOGS_KEYS.MEMORY_USAGE.getValue()), 0L);
            trace[17] = StringUtils.getAsLong(row.get(ALLTRACES_APPLOGS_KEYS.DISTRIBUTED_COUNT.getValue()), 0L);
            Object origin = row.get(ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue());
            // Looks the average up by origin name first, then by url.
            trace[18] = averages.containsKey(origin) ? averages.get(origin) : averages.get(row.get(ALLTRACES_APPLOGS_KEYS.URL.getValue()));
            JSONObject params = new JSONObject();
            params.put("Custom Parameters", keyValueText(row.get(ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS.getValue())));
            params.put("appcode_params", keyValueText(row.get(ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM.getValue())));
            params.put("http_headers", keyValueText(row.get(ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS.getValue())));
            params.put("HTTP Method", String.valueOf(row.get(ALLTRACES_APPLOGS_KEYS.HTTP_METHOD.getValue())));
            trace[19] = params;
            trace[20] = row.get(ALLTRACES_APPLOGS_KEYS.SPAN_ID.getValue());
            trace[21] = row.get(ALLTRACES_APPLOGS_KEYS.URL.getValue());
            String originText = origin == null ? "" : origin.toString();
            trace[22] = originText.contains("//") ? originText.substring(originText.indexOf("//") + 2) : originText;
            result.add(trace);
        }
        return result;
    }

    /** A key/value list as read back ([{"key":k,"value":v}, ...]) as "k=v&k2=v2"; empty text for none. */
    private static String keyValueText(Object list) {
        StringBuilder sb = new StringBuilder();
        if (list instanceof List) {
            for (Object each : (List<?>) list) {
                if (each instanceof Map) {
                    Map<?, ?> entry = (Map<?, ?>) each;
                    // Reads the lowercase key/value names that convert writes. Example:
                    // [{"key":"a","value":"1"},{"key":"b","value":"2"}] gives "a=1&b=2"; a missing
                    // key or value appears as "null".
                    sb.append(sb.length() == 0 ? "" : "&").append(entry.get("key")).append('=').append(entry.get("value"));
                }
            }
        }
        return sb.toString();
    }

    /** Sorts the rows by the numeric value at the index, largest first (missing or non-numeric values last). */
    public static void sortResultJson(List<Object[]> rows, int index) {
        // Arguments are swapped for descending order. The list is sorted in place and the sort is
        // stable.
        rows.sort((a, b) -> Double.compare(numberAt(b, index), numberAt(a, index)));
    }

    private static double numberAt(Object[] row, int index) {
        if (row == null || index >= row.length || row[index] == null) {
            // Missing, null or unparseable values rank as negative infinity and so sort last.
            return Double.NEGATIVE_INFINITY;
        }
        Object v = row[index];
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        try {
            return Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            return Double.NEGATIVE_INFINITY;
        }
    }

    /**
     * A graph's data from chart rows [time, value of legend 0, value of legend 1, ...]:
     * {"chart_data": rows, and per legend column "total", "average", "min", "max", "percentile_95"}
     * (null for a column without numbers), as the graph constructor gives it.
     */
    public static JSONObject processRespData(List<String> legends, List<?> chart) {
        List<List<Object>> rows = new ArrayList<>();
        for (Object each : chart) {
            if (each instanceof List) {
                rows.add(new ArrayList<>((List<?>) each));
            } else if (each instanceof Object[]) {
                // Rows are copied into lists; entries that are neither lists nor arrays are
                // dropped.
                rows.add(new ArrayList<>(Arrays.asList((Object[]) each)));
            }
        }
        int columns = legends == null ? 0 : legends.size();
        List<Double> total = new ArrayList<>();
        List<Double> average = new ArrayList<>();
        List<Double> min = new ArrayList<>();
        List<Double> max = new ArrayList<>();
        List<Double> percentile = new ArrayList<>();
        // Column c (1-based, after the time) belongs to legend c-1; columns beyond the legends are
        // ignored and only Number values count.
        for (int c = 1; c <= columns; c++) {
            List<Double> values = new ArrayList<>();
            for (List<Object> row : rows) {
                if (row.size() > c && row.get(c) instanceof Number) {
                    values.add(((Number) row.get(c)).doubleValue());
                }
            }
            if (values.isEmpty()) {
                total.add(null);
                average.add(null);
                min.add(null);
                max.add(null);
                percentile.add(null);
                continue;
            }
            Collections.sort(values);
            double sum = 0;
            for (double v : values) {
                sum += v;
            }
            total.add(round(sum));
            average.add(round(sum / values.size()));
            // Min and max are not rounded, unlike the total, average and percentile.
            min.add(values.get(0));
            max.add(values.get(values.size() - 1));
            // The index is size*95/100 in integer division: 4 values give index 3 (the max), and
            // 100 values give index 95. Example: 1, 2, 3, 4 gives total 10, average 2.5, min 1,
            // max 4, p95 4.
            percentile.add(round(values.get(values.size() * 95 / 100)));
        }
        JSONObject result = new JSONObject();
        result.put("chart_data", rows);
        result.put("total", total);
        result.put("average", average);
        result.put("min", min);
        result.put("max", max);
        result.put("percentile_95", percentile);
        return result;
    }

    /**
     * Response time and throughput graph of time-bucketed rows ("timehisto_raw", "avg(dur)", "count"):
     * rows [time, avg response time, count per minute of the render interval].
     */
    public static JSONObject processServerlessRtAndThroughputJson(JSONArray rows, int renderInterval) {
        JSONObject result = new JSONObject();
        if (rows == null || rows.isEmpty()) {
            return result;
        }
        SimpleDateFormat iso = I18NHandlerApi.getISOFormatter();
        // A render interval of 0 or less is treated as 1 minute.
        int interval = Math.max(renderInterval, 1);
        List<List<Object>> chart = new ArrayList<>();
        List<JSONObject> sorted = new ArrayList<>();
        for (Object each : rows) {
            sorted.add((JSONObject) each);
        }
        // Points are plotted in ascending bucket time, whatever order the rows came in.
        sorted.sort((a, b) -> Long.compare(StringUtils.getAsLong(a.get("timehisto_raw"), 0L), StringUtils.getAsLong(b.get("timehisto_raw"), 0L)));
        for (JSONObject row : sorted) {
            List<Object> point = new ArrayList<>();
            point.add(iso.format(StringUtils.getAsLong(row.get("timehisto_raw"), 0L)));
            point.add(StringUtils.roundOff(StringUtils.getAsDouble(row.get("avg(dur)"), 0.0)));
            // Throughput per minute: a count of 300 in a 5-minute interval gives 60.
            point.add(StringUtils.roundOff(StringUtils.getAsDouble(row.get("count"), 0.0) / interval));
            chart.add(point);
        }
        List<String> legends = Arrays.asList(GraphType.AVGRESPONSETIME.getLegendName(), GraphType.TXNTHROUGHPUT.getLegendName());
        JSONObject graph = new JSONObject();
        graph.put("avgresponsetimethroughputgraph", processRespData(legends, chart));
        // The graph sits under key "0", with legends and units in the order of the two chart
        // columns.
        result.put("0", graph);
        result.put("legends", legends);
        result.put("units", Arrays.asList(GraphType.AVGRESPONSETIME.getUnits(), GraphType.TXNTHROUGHPUT.getUnits()));
        return result;
    }

    private static double round(double value) {
        // Rounds half up to two decimals, e.g. 1.006 gives 1.01.
        return Math.round(value * 100.0) / 100.0;
    }

    private static Long longOf(JSONObject row, APM_APPLOG_KEYS key) {
        // A missing or unparseable value becomes 0.
        return StringUtils.getAsLong(row.get(key.name()), 0L);
    }

    private static Double doubleOf(JSONObject row, APM_APPLOG_KEYS key) {
        return StringUtils.getAsDouble(row.get(key.name()), 0.0);
    }

    /** A JSON object field (stored as text) as a map; an empty object when absent or not an object. */
    private static Map<?, ?> parsedObject(Object value) {
        if (value instanceof Map) {
            return (Map<?, ?>) value;
        }
        if (value != null) {
            try {
                Object parsed = new JSONParser().parse(value.toString());
                if (parsed instanceof Map) {
                    return (Map<?, ?>) parsed;
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.FINE, "Not a JSON object: {0}", value);
            }
        }
        // A new empty object is returned on each call, so callers may fill it.
        return new JSONObject();
    }

    private static String jsonText(Object value, String empty) {
        if (value == null) {
            return empty;
        }
        // Text is returned as it stands, so a JSON column read back unparsed passes through
        // unchanged.
        if (value instanceof Map || value instanceof Collection) {
            return JSONValueText(value);
        }
        return value.toString();
    }
}
