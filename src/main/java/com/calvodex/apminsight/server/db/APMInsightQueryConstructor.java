package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.db.TemplateAPI;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the SQL of a named metric template for the tables that hold its rows. The table name goes
 * into one param of the template (the "table name index", or the first null param when no index
 * is given); when the rows lie in several tables, the template is filled once per table and the
 * results joined with UNION ALL, then wrapped by the template "&lt;key&gt;.union" when the caller
 * gives params for it and that template exists.
 */
public class APMInsightQueryConstructor {

    /**
     * Any negative table name index means "use the first null param"; this is the one the
     * overloads pass.
     */
    private static final int FIRST_NULL_PARAM = -1;

    private final PartitionContext context;
    private final String lookupInfo;
    private final Long[] timeWindow;
    private final int rowLimit;

    /** Queries over the table lookupInfo (a table name from DataTableType.getLookupInfo). */
    public APMInsightQueryConstructor(String lookupInfo, Long[] timeWindow) {
        this(null, lookupInfo, timeWindow, 0, false);
    }

    /** Queries over the tables of the context's table type for the time window. */
    public APMInsightQueryConstructor(PartitionContext context, Long[] timeWindow) {
        this(context, null, timeWindow, 0, false);
    }

    /**
     * Queries over lookupInfo when given (else the context's tables); with limitRows set, each
     * query returns at most rowLimit rows (" LIMIT rowLimit" is added).
     */
    public APMInsightQueryConstructor(PartitionContext context, String lookupInfo, Long[] timeWindow, int rowLimit, boolean limitRows) {
        this.context = context;
        this.lookupInfo = lookupInfo;
        this.timeWindow = timeWindow;
        // 0 means no LIMIT clause, so a rowLimit given with limitRows false is dropped.
        this.rowLimit = limitRows ? rowLimit : 0;
    }

    public String constructQuery(String queryKey, PartitionContext context, Object[] queryParams) {
        return constructQuery(queryKey, context, queryParams, FIRST_NULL_PARAM, null);
    }

    public String constructQuery(String queryKey, PartitionContext context, Object[] queryParams, int tableNameIndex) {
        return constructQuery(queryKey, context, queryParams, tableNameIndex, null);
    }

    public String constructQuery(String queryKey, PartitionContext context, Object[] queryParams, Object[] unionQueryParams) {
        return constructQuery(queryKey, context, queryParams, FIRST_NULL_PARAM, unionQueryParams);
    }

    public String constructQuery(String queryKey, PartitionContext context, Object[] queryParams, int tableNameIndex, Object[] unionQueryParams) {
        // The application id comes from the caller's context, else the constructor's; getTables
        // falls back the same way for the table type.
        PartitionContext use = context != null ? context : this.context;
        return constructQuery(queryKey, getTables(queryKey, context), queryParams, tableNameIndex, unionQueryParams, use == null ? 0 : use.getApplicationId());
    }

    /** The query of queryKey over the given tables; the caller's params are not changed. */
    public String constructQuery(String queryKey, String[] tableNames, Object[] queryParams, int tableNameIndex, Object[] unionQueryParams) {
        // Here only the constructor's context gives the application id.
        return constructQuery(queryKey, tableNames, queryParams, tableNameIndex, unionQueryParams, context == null ? 0 : context.getApplicationId());
    }

    /** As above, reading only the rows of applicationId when it is > 0 (see forApplication). */
    private String constructQuery(String queryKey, String[] tableNames, Object[] queryParams, int tableNameIndex, Object[] unionQueryParams, long applicationId) {
        if (tableNames == null || tableNames.length == 0) {
            throw new IllegalArgumentException("No table to run " + queryKey + " on");
        }
        // A shallow copy, so writing the table name never touches the caller's array. With no
        // params, a single slot is made and the table name fills it.
        Object[] params = queryParams == null ? new Object[1] : queryParams.clone();
        // An explicit index is used even when that slot already holds a value, which is then
        // overwritten.
        int slot = tableNameIndex >= 0 ? tableNameIndex : firstNull(params);
        if (slot < 0 || slot >= params.length) {
            throw new IllegalArgumentException("No param slot for the table name of " + queryKey);
        }
        StringBuilder joined = new StringBuilder();
        for (String table : tableNames) {
            // The same array is reused; the slot is overwritten on every pass.
            params[slot] = table;
            // Each table's query is filtered by application on its own, before the queries are
            // joined.
            String query = forApplication(SQLQueryAPI.getSQLString(queryKey, params), table, applicationId);
            if (tableNames.length == 1) {
                joined.append(query);
            } else {
                // For tables a and b this gives "(qa) UNION ALL (qb)". A single table is left
                // without parentheses.
                joined.append(joined.length() > 0 ? " UNION ALL (" : "(").append(query).append(')');
            }
        }
        String query = joined.toString();
        String unionKey = queryKey + ".union";
        // The wrapper is applied only when there are several tables; a single table's query is
        // returned unwrapped even when union params are given.
        if (tableNames.length > 1 && unionQueryParams != null && TemplateAPI.hasTemplate(unionKey)) {
            Object[] outer = unionQueryParams.clone();
            // The inner UNION ALL text goes into the first null param of the outer template.
            int outerSlot = firstNull(outer);
            if (outerSlot < 0) {
                throw new IllegalArgumentException("No null param for the inner query of " + unionKey);
            }
            outer[outerSlot] = query;
            query = SQLQueryAPI.getSQLString(unionKey, outer);
        }
        // The limit is added last, so it caps the whole result (the union wrapper included), not
        // each table.
        if (rowLimit > 0) {
            query = query + " LIMIT " + rowLimit;
        }
        return query;
    }

    private String[] getTables(String queryKey, PartitionContext queryContext) {
        if (lookupInfo != null) {
            return new String[]{lookupInfo};
        }
        PartitionContext use = queryContext != null ? queryContext : context;
        if (use == null || use.getDataTableType() == null) {
            throw new IllegalArgumentException("No table type given for " + queryKey);
        }
        // A missing start or end is passed as null.
        Long start = timeWindow != null && timeWindow.length > 0 ? timeWindow[0] : null;
        Long end = timeWindow != null && timeWindow.length > 1 ? timeWindow[1] : null;
        return DefaultPartitionHandler.getTables(use, start, end);
    }

    /**
     * Words that can follow a table name but are SQL keywords, not aliases. For example, "FROM t
     * WHERE" keeps WHERE and gets t as alias.
     */
    private static final String NOT_AN_ALIAS = "WHERE|GROUP|ORDER|LIMIT|HAVING|WINDOW|UNION|EXCEPT|INTERSECT|JOIN|INNER|LEFT|RIGHT|CROSS|NATURAL|STRAIGHT_JOIN|ON|USING|FOR|LOCK|USE|FORCE|IGNORE|PARTITION|INTO";

    /**
     * The metric tables hold the rows of every application (the lookup made for one application
     * names the shared table): for an application (id > 0), each "FROM|JOIN table [[AS] alias]" of
     * the query becomes "FROM|JOIN (SELECT * FROM table WHERE applicationid = id) alias", the alias
     * being the table's name when the query gives none.
     */
    static String forApplication(String query, String table, long applicationId) {
        // An id of 0 or below leaves the query over all applications' rows.
        if (applicationId <= 0) {
            return query;
        }
        // Matching is case-insensitive. The table name is quoted, so its characters match
        // literally, and the lookahead keeps "FROM T" from matching inside "FROM T2" or "FROM
        // T.x".
        Matcher m = Pattern.compile("(?i)\\b(FROM|JOIN)\\s+" + Pattern.quote(table) + "(?![\\w.])(?:\\s+(?:AS\\s+)?(?!(?:" + NOT_AN_ALIAS + ")\\b)([A-Za-z_]\\w*))?").matcher(query);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            // Keeping the table name as alias lets "T.col" references still resolve. With id 5,
            // "FROM M1 WHERE" becomes "FROM (SELECT * FROM M1 WHERE applicationid = 5) M1 WHERE".
            String alias = m.group(2) != null ? m.group(2) : table;
            // The replacement is quoted so that a '$' or '\' in the text is not read as a group
            // reference.
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + " (SELECT * FROM " + table + " WHERE applicationid = " + applicationId + ") " + alias));
        }
        return m.appendTail(out).toString();
    }

    /**
     * Returns -1 when no param is null.
     */
    private static int firstNull(Object[] params) {
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                return i;
            }
        }
        return -1;
    }
}
