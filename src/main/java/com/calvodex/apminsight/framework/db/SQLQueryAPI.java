package com.calvodex.apminsight.framework.db;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.db.DefaultRSHandlers.ListOfFillableArrayHandler;
import com.calvodex.apminsight.framework.db.DefaultRSHandlers.ResultSetHandler;
import com.calvodex.apminsight.framework.db.QueryEnvironment.DBAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Entry point of the data layer: settings, connections to the MariaDB schema, the named SQL
 * templates and the result forms that the callers read.
 */
public class SQLQueryAPI {

    public static final String SETTINGS_FILE = "apminsight.properties";
    public static final String SCHEMA_FILE = "apminsight-schema.sql";

    /** Ids of one account lie in a block of this size: account N owns ((N-1)*size, N*size]. */
    static final long ACCOUNT_ID_RANGE = 1L << 40;
    /**
     * Replaced by getSQLStringWithSasRange, which refuses a template that lacks it.
     */
    static final String SAS_RANGE_TOKEN = "{SASRANGE}";

    private static final QueryEnvironment QUERY_ENVIRONMENT = new QueryEnvironment();
    /**
     * Schemas already created and loaded by this process, so later connections skip that setup.
     */
    private static final Set<String> PREPARED_SCHEMAS = ConcurrentHashMap.newKeySet();
    /**
     * volatile, so a thread that sees the reference also sees the loaded contents.
     */
    private static volatile Properties settings;

    // ---------------------------------------------------------------- settings

    /** The setting of that key: a -D system property of the same name first, then the settings file. */
    public static String getProperty(String key) {
        // A system property, even an empty one, takes precedence over the file.
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        return getSettings().getProperty(key);
    }

    private static Properties getSettings() {
        // The field is read once here and again under the lock; the second check stops two threads
        // from both loading the file.
        Properties loaded = settings;
        if (loaded == null) {
            synchronized (SQLQueryAPI.class) {
                loaded = settings;
                if (loaded == null) {
                    loaded = new Properties();
                    try (InputStream in = SQLQueryAPI.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
                        if (in != null) {
                            loaded.load(in);
                        } else {
                            // The empty settings are still cached, so lookups fall back to system
                            // properties alone and this warning is logged once.
                            APMInsightLogger.getLogger().log(Level.WARNING, "Settings file {0} not found", SETTINGS_FILE);
                        }
                    } catch (IOException e) {
                        // Nothing is cached on a read error, so the next call tries again.
                        throw new IllegalStateException("Unable to read " + SETTINGS_FILE, e);
                    }
                    settings = loaded;
                }
            }
        }
        return loaded;
    }

    // ---------------------------------------------------------------- connections

    /**
     * A new connection to the configured schema. The schema is created if absent, and the schema
     * file is applied on the first connection of this process to it.
     */
    public static Connection getConnection() throws SQLException {
        String schema = getProperty("db.schema");
        // The name goes into the URL and between backticks in CREATE DATABASE, so only these
        // characters are let through.
        if (schema == null || !schema.matches("[A-Za-z0-9_$]+")) {
            throw new SQLException("Invalid db.schema setting: " + schema);
        }
        String user = getProperty("db.user");
        String password = getProperty("db.password");
        String url = getProperty("db.url");
        // user and password may be absent; a null password is sent as an empty string.
        if (url == null) {
            throw new SQLException("db.url is not set");
        }
        loadDriver();
        // The unlocked check keeps the common path off the class lock; prepareSchema checks again
        // under it.
        if (!PREPARED_SCHEMAS.contains(schema)) {
            prepareSchema(url, schema, user, password);
        }
        return DriverManager.getConnection(urlWithSchema(url, schema), user, password == null ? "" : password);
    }

    private static void loadDriver() {
        try {
            // Registers the driver by hand; when the class is absent, DriverManager still uses any
            // driver it finds on its own.
            Class.forName("org.mariadb.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            APMInsightLogger.getLogger().log(Level.FINE, "MariaDB driver class not found, relying on DriverManager", e);
        }
    }

    static String urlWithSchema(String url, String schema) {
        int query = url.indexOf('?');
        String base = query < 0 ? url : url.substring(0, query);
        String options = query < 0 ? "" : url.substring(query);
        int hostStart = base.indexOf("//");
        // Searching past the "//" keeps those slashes from being taken as the start of the path.
        int pathStart = base.indexOf('/', hostStart < 0 ? 0 : hostStart + 2);
        String server = pathStart < 0 ? base : base.substring(0, pathStart);
        return server + "/" + schema + options;
    }

    private static synchronized void prepareSchema(String url, String schema, String user, String password) throws SQLException {
        if (PREPARED_SCHEMAS.contains(schema)) {
            return;
        }
        // This connection names no schema, since the schema may not exist yet.
        try (Connection server = DriverManager.getConnection(urlWithSchema(url, ""), user, password == null ? "" : password);
             Statement st = server.createStatement()) {
            st.executeUpdate("CREATE DATABASE IF NOT EXISTS `" + schema + "`");
        }
        try (Connection con = DriverManager.getConnection(urlWithSchema(url, schema), user, password == null ? "" : password);
             Statement st = con.createStatement()) {
            for (String statement : readSchemaStatements()) {
                // A failing statement is logged and the rest still run; the schema is marked
                // prepared anyway, so it is not applied again in this process.
                try {
                    st.execute(statement);
                } catch (SQLException e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Schema statement failed: " + statement, e);
                }
            }
        }
        // Reached only when both connections succeeded; an exception before this leaves the schema
        // unmarked, so the next connection tries again.
        PREPARED_SCHEMAS.add(schema);
    }

    /** The statements of the schema file: each ends with ';' at the end of a line; '--' lines are skipped. */
    static List<String> readSchemaStatements() {
        List<String> statements = new ArrayList<>();
        try (InputStream in = SQLQueryAPI.class.getClassLoader().getResourceAsStream(SCHEMA_FILE)) {
            if (in == null) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Schema file {0} not found", SCHEMA_FILE);
                return statements;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder current = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                // Only whole lines starting with "--" are skipped; a comment after code on the
                // same line stays in the statement.
                if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                    continue;
                }
                // The untrimmed line is kept so the statement keeps its layout; a ';' in the
                // middle of a line does not end a statement.
                current.append(line).append('\n');
                if (trimmed.endsWith(";")) {
                    String statement = current.toString().trim();
                    // Drops the final ';'. Example: the lines "CREATE TABLE t (", "  id INT" and
                    // ");" give "CREATE TABLE t (\n  id INT\n)".
                    statement = statement.substring(0, statement.length() - 1).trim();
                    if (!statement.isEmpty()) {
                        statements.add(statement);
                    }
                    current.setLength(0);
                }
            }
            // Text after the last ';' is still run as one statement.
            if (current.toString().trim().length() > 0) {
                statements.add(current.toString().trim());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read " + SCHEMA_FILE, e);
        }
        return statements;
    }

    public static QueryEnvironment getQueryEnvironment() {
        return QUERY_ENVIRONMENT;
    }

    private static Connection connect(DBAdapter adapter) throws SQLException {
        // A null adapter goes straight to the configured schema; either way a new connection is
        // opened.
        return adapter != null ? adapter.getConnection() : getConnection();
    }

    // ---------------------------------------------------------------- templates

    public static String getSQLString(String name) {
        return TemplateAPI.getTemplate(name);
    }

    public static String getSQLString(String name, Object[] params) {
        return TemplateAPI.getFilledTemplate(name, params);
    }

    /**
     * The template filled with params and limited to the ids of this installation's account: the
     * template writes {SASRANGE} where the condition "column BETWEEN lo AND hi" goes (account N owns
     * the ids ((N-1)*2^40, N*2^40]).
     */
    public static String getSQLStringWithSasRange(String name, Object[] params, String columnName) {
        String sql = getSQLString(name, params);
        if (!sql.contains(SAS_RANGE_TOKEN)) {
            throw new IllegalArgumentException("SQL template " + name + " has no " + SAS_RANGE_TOKEN);
        }
        // A missing or non-numeric account.id throws here.
        long account = Long.parseLong(getProperty("account.id").trim());
        // Example: account 3 gives low 2,199,023,255,553 and high 3,298,534,883,328, the ids in
        // ((3-1)*2^40, 3*2^40]. Every occurrence of the token is replaced.
        long low = (account - 1) * ACCOUNT_ID_RANGE + 1;
        long high = account * ACCOUNT_ID_RANGE;
        return sql.replace(SAS_RANGE_TOKEN, "(" + columnName + " BETWEEN " + low + " AND " + high + ")");
    }

    /** Turns "INSERT INTO" into "INSERT IGNORE INTO", so that rows that already exist are skipped. */
    public static String addIgnoreModifierToQuery(String sql) {
        // Matches only at the start, in any case; the lookahead leaves a statement that already
        // has IGNORE unchanged, and text that is not an INSERT comes back as it is. Example:
        // "insert into t" becomes "INSERT IGNORE into t".
        return sql.replaceFirst("(?i)^\\s*INSERT\\s+(?!IGNORE\\b)", "INSERT IGNORE ");
    }

    /** The SQL form of a boolean: 1 or 0. Other values are returned unchanged. */
    public static Object handleBooleanValue(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        // Only "true" and "false", in any case, are mapped; "yes" or "1" stay strings.
        if (value instanceof String && ("true".equalsIgnoreCase((String) value) || "false".equalsIgnoreCase((String) value))) {
            return Boolean.parseBoolean((String) value) ? 1 : 0;
        }
        return value;
    }

    // ---------------------------------------------------------------- queries

    private static Object query(String sql, Object[] params, DBAdapter adapter, ResultSetHandler handler) throws SQLException {
        // Each call opens and closes its own connection; the handler must read everything it needs
        // before returning, since the result set closes right after.
        try (Connection con = connect(adapter)) {
            // Without params the SQL runs as a plain statement, so a '?' in it is not bound.
            if (params != null && params.length > 0) {
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    for (int i = 0; i < params.length; i++) {
                        ps.setObject(i + 1, params[i]);
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        return handler.handle(rs);
                    }
                }
            }
            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                return handler.handle(rs);
            }
        } catch (SQLException e) {
            APMInsightLogger.getLogger().log(Level.FINE, "Query failed: " + sql, e);
            // The new exception keeps the SQLState and error code, so callers testing them see the
            // driver's values, with the SQL added to the message.
            throw new SQLException(e.getMessage() + " [query: " + sql + "]", e.getSQLState(), e.getErrorCode(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<Object[]> getAsListOfArray(String sql, DBAdapter adapter) throws SQLException {
        // -1: one slot per column; NULLs are not filled.
        return (ArrayList<Object[]>) query(sql, null, adapter, new ListOfFillableArrayHandler(-1, false));
    }

    public static ArrayList<Object[]> getAsListOfFillableArray(String sql, int arraySize, DBAdapter adapter) throws SQLException {
        return getAsListOfFillableArray(sql, arraySize, false, adapter);
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<Object[]> getAsListOfFillableArray(String sql, int arraySize, boolean fill, DBAdapter adapter) throws SQLException {
        return (ArrayList<Object[]>) query(sql, null, adapter, new ListOfFillableArrayHandler(arraySize, fill));
    }

    /** The first row, or null when there is none. */
    public static Object[] getFirstResultAsArray(String sql, DBAdapter adapter) throws SQLException {
        return (Object[]) query(sql, null, adapter, rs -> {
            if (!rs.next()) {
                return null;
            }
            int columns = rs.getMetaData().getColumnCount();
            Object[] row = new Object[columns];
            for (int i = 0; i < columns; i++) {
                row[i] = rs.getObject(i + 1);
            }
            return row;
        });
    }

    /** The first column of the first row, or null when there is no row. */
    public static Object getFirstValue(String sql, DBAdapter adapter) throws SQLException {
        // Both a SQL NULL in the first row and an empty result give null.
        return query(sql, null, adapter, rs -> rs.next() ? rs.getObject(1) : null);
    }

    /** The values of one column (1-based) joined by separator, each in single quotes when quote is set. */
    public static String getAsCSV(String sql, int column, char separator, boolean quote, DBAdapter adapter) throws SQLException {
        return (String) query(sql, null, adapter, rs -> {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            while (rs.next()) {
                if (!first) {
                    sb.append(separator);
                }
                first = false;
                // A SQL NULL is written as the text null ('null' when quoted); quotes inside a
                // value are doubled. An empty result gives "".
                String value = String.valueOf(rs.getObject(column));
                sb.append(quote ? "'" + value.replace("'", "''") + "'" : value);
            }
            return sb.toString();
        });
    }

    /** The values of one column (1-based). */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> getAsList(String sql, int column, DBAdapter adapter) throws SQLException {
        return (ArrayList<T>) query(sql, null, adapter, rs -> {
            ArrayList<Object> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getObject(column));
            }
            return values;
        });
    }

    /** The values of one column, read by columnName when given, else by its 1-based index. */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> getResultAsListFromColumn(String sql, int column, String columnName, DBAdapter adapter) throws SQLException {
        return (ArrayList<T>) query(sql, null, adapter, rs -> {
            ArrayList<Object> values = new ArrayList<>();
            while (rs.next()) {
                // columnName wins over column when both are given.
                values.add(columnName != null ? rs.getObject(columnName) : rs.getObject(column));
            }
            return values;
        });
    }

    /** The value of the first row in that column (by columnName when given, else 1-based index); null when no row. */
    public static Object getResultFromColumn(String sql, int column, String columnName, DBAdapter adapter) throws SQLException {
        return query(sql, null, adapter, rs -> {
            if (!rs.next()) {
                return null;
            }
            return columnName != null ? rs.getObject(columnName) : rs.getObject(column);
        });
    }

    /**
     * Rows keyed by the value of keyColumn (1-based), in query order. The value is the whole row
     * when wholeRow is set; otherwise the other columns: an Object[] when there are two or more,
     * the value itself when there is one.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> getAsMapForColumnKey(String sql, int keyColumn, boolean wholeRow, DBAdapter adapter) throws SQLException {
        return (Map<K, V>) query(sql, null, adapter, rs -> {
            Map<Object, Object> map = new LinkedHashMap<>();
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                // A repeated key replaces the earlier value but keeps its first position in the
                // LinkedHashMap. keyColumn must lie in 1..column count.
                Object key = rs.getObject(keyColumn);
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                if (wholeRow) {
                    map.put(key, row);
                } else {
                    Object[] rest = new Object[columns - 1];
                    for (int i = 0, j = 0; i < columns; i++) {
                        if (i != keyColumn - 1) {
                            rest[j++] = row[i];
                        }
                    }
                    // A single-column result with wholeRow unset maps each key to an empty array.
                    map.put(key, rest.length == 1 ? rest[0] : rest);
                }
            }
            return map;
        });
    }

    /** Puts the first row into map, keyed by the column labels as the query writes them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void fillFirstResultInMap(String sql, Map map, DBAdapter adapter) throws SQLException {
        query(sql, null, adapter, rs -> {
            // When there is no row, map is left as it was; entries under other keys always stay.
            if (rs.next()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    // getColumnLabel gives the AS alias when the query sets one.
                    map.put(md.getColumnLabel(i), rs.getObject(i));
                }
            }
            return null;
        });
    }

    /** Runs sql with " LIMIT limit" added; params (may be null) are bound to its '?' marks. */
    public static Object executeQueryWithLimit(String sql, int limit, ResultSetHandler handler, Object[] params, DBAdapter adapter) throws SQLException {
        return executeQueryWithLimit(sql, limit, 0, handler, params, adapter);
    }

    /** Runs sql with " LIMIT limit OFFSET offset" added; params (may be null) are bound to its '?' marks. */
    public static Object executeQueryWithLimit(String sql, int limit, int offset, ResultSetHandler handler, Object[] params, DBAdapter adapter) throws SQLException {
        // The trailing ';' is dropped first, otherwise LIMIT would follow the end of the
        // statement; only one ';' is removed.
        String limited = stripSemicolon(sql);
        // A limit of 0 or less adds no LIMIT, and the offset is then ignored as well; an offset is
        // only used with a positive limit.
        if (limit > 0) {
            limited += " LIMIT " + limit + (offset > 0 ? " OFFSET " + offset : "");
        }
        return query(limited, params, adapter, handler);
    }

    private static String stripSemicolon(String sql) {
        String s = sql.trim();
        return s.endsWith(";") ? s.substring(0, s.length() - 1) : s;
    }

    // ---------------------------------------------------------------- updates

    /** Runs one statement and returns the number of rows it changed. */
    public static int executeUpdate(String sql, DBAdapter adapter) throws SQLException {
        try (Connection con = connect(adapter); Statement st = con.createStatement()) {
            return st.executeUpdate(sql);
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [statement: " + sql + "]", e.getSQLState(), e.getErrorCode(), e);
        }
    }

    /** Fills the named template with params, runs it and returns the number of rows it changed. */
    public static int executeUpdate(String templateName, Object[] params, DBAdapter adapter) throws SQLException {
        return executeUpdate(getSQLString(templateName, params), adapter);
    }

    /** Runs each statement on its own (auto-commit), in order; a failure stops the rest and keeps the earlier ones. */
    public static void executeUpdateSQLsInNONTxn(List<String> sqls, DBAdapter adapter) throws SQLException {
        try (Connection con = connect(adapter); Statement st = con.createStatement()) {
            // Set explicitly so each statement commits on its own, whatever the connection's
            // default; an empty list runs nothing.
            con.setAutoCommit(true);
            for (String sql : sqls) {
                try {
                    st.executeUpdate(sql);
                } catch (SQLException e) {
                    // Statements before the failing one stay committed; the ones after it are not
                    // run.
                    throw new SQLException(e.getMessage() + " [statement: " + sql + "]", e.getSQLState(), e.getErrorCode(), e);
                }
            }
        }
    }
}
