/*
 * Runs the SQL helper layer against a live database: creating the schema on first connection,
 * filling query templates, shaping result rows, filtering by the account id range, and building
 * the connection URL. The db.schema system property is shared state. It is set once before all
 * tests, and one test switches it for a while and restores it in a finally block. Every test
 * except the URL check needs the server named by db.url, db.user and db.password.
 */
package com.calvodex.apminsight.framework.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.apminsight.framework.db.QueryEnvironment.DBAdapter;
import com.me.apminsight.client.api.data.helpers.APMAutoProfilerHelper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SQLQueryAPITest {

    /**
     * Runs once before any test, so every SQLQueryAPI connection in this class uses the test
     * schema rather than whatever db.schema held before.
     */
    @BeforeAll
    static void useTestSchema() {
        System.setProperty("db.schema", "apminsight_test");
    }

    /** A connection to the database server of the settings (db.url, db.user, db.password), no schema chosen. */
    private static Connection server() throws Exception {
        // An unset password is passed on as an empty string.
        String password = SQLQueryAPI.getProperty("db.password");
        // The empty schema name leaves the URL without a schema, so this connection works even
        // when the schema to be dropped or created does not exist.
        return DriverManager.getConnection(SQLQueryAPI.urlWithSchema(SQLQueryAPI.getProperty("db.url"), ""), SQLQueryAPI.getProperty("db.user"),
                password == null ? "" : password);
    }

    @Test
    void firstConnectionCreatesSchemaAndEveryTableOfTheSchemaFile() throws Exception {
        String fresh = "apminsight_test_fresh";
        try (Connection con = server(); Statement st = con.createStatement()) {
            // Dropping the schema first makes the getConnection below the first connection to it,
            // which is the case under test.
            st.executeUpdate("DROP DATABASE IF EXISTS " + fresh);
        }
        Set<String> expected = new HashSet<>();
        // Captures the table name of each CREATE TABLE IF NOT EXISTS statement, in any case and
        // with or without backticks; for example, "create table if not exists `T1` (" yields T1,
        // and statements of other kinds add nothing.
        Pattern create = Pattern.compile("(?i)CREATE\\s+TABLE\\s+IF\\s+NOT\\s+EXISTS\\s+`?(\\w+)`?");
        for (String statement : SQLQueryAPI.readSchemaStatements()) {
            Matcher m = create.matcher(statement);
            if (m.find()) {
                expected.add(m.group(1));
            }
        }
        Set<String> found = new HashSet<>();
        // The property must change before getConnection, so that the connection targets the fresh
        // schema.
        System.setProperty("db.schema", fresh);
        try (Connection con = SQLQueryAPI.getConnection(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE()")) {
            while (rs.next()) {
                found.add(rs.getString(1));
            }
            // Only expected tables that were not found remain, so extra tables in the schema do
            // not fail the test.
            expected.removeAll(found);
            assertTrue(expected.isEmpty(), "tables of the schema file not created: " + expected);
        } finally {
            // Restored in the finally block so later tests use the test schema again even after a
            // failure; the fresh schema is then dropped.
            System.setProperty("db.schema", "apminsight_test");
            try (Connection con = server(); Statement st = con.createStatement()) {
                st.executeUpdate("DROP DATABASE IF EXISTS " + fresh);
            }
        }
    }

    @Test
    void filledTemplateRunsAndRowsComeBackInTheCallersForms() throws Exception {
        DBAdapter adapter = SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter();
        SQLQueryAPI.executeUpdate("CREATE TABLE IF NOT EXISTS data_test_rows (id BIGINT, name VARCHAR(20), val DOUBLE NULL)", adapter);
        // Clears rows left by an earlier run, so the table holds exactly the three rows inserted
        // below.
        SQLQueryAPI.executeUpdate("DELETE FROM data_test_rows", adapter);
        String insert = "INSERT INTO data_test_rows VALUES ({0}, '{1}', '{2}')";
        SQLQueryAPI.executeUpdateSQLsInNONTxn(Arrays.asList(
                TemplateAPI.fill("t", insert, new Object[]{1, "a", 1.5}),
                TemplateAPI.fill("t", insert, new Object[]{2, "b", 2.5}),
                TemplateAPI.fill("t", insert, new Object[]{3, "c", TemplateAPI.NULL_OBJECT})), adapter);

        // An array value fills the placeholder with its elements joined by commas and no spaces:
        // {1L, 3L} gives "1,3".
        String sql = TemplateAPI.fill("t", "SELECT id, name, val FROM data_test_rows WHERE id IN ({0}) ORDER BY id",
                new Object[]{new Long[]{1L, 3L}});
        assertEquals("SELECT id, name, val FROM data_test_rows WHERE id IN (1,3) ORDER BY id", sql);

        // Each row keeps column order and the JDBC types: BIGINT comes back as Long, VARCHAR as
        // String, DOUBLE as Double.
        List<Object[]> rows = SQLQueryAPI.getAsListOfArray(sql, adapter);
        assertEquals(2, rows.size());
        assertArrayEquals(new Object[]{1L, "a", 1.5}, rows.get(0));
        assertNull(rows.get(1)[2]);

        // With the true flag, the NULL val of row 3 comes back as 0.0. In the next check, ROUND(id
        // / NULLIF(id - 3, 0), 2) gives NULL for id 3 (NULLIF(0, 0)) and -0.5 for id 1, so the
        // zero takes the DECIMAL type.
        assertEquals(0.0, SQLQueryAPI.getAsListOfFillableArray(sql, -1, true, adapter).get(1)[2]);
        // a DECIMAL column's NULL filled as a DECIMAL zero, like its other rows
        assertEquals(BigDecimal.ZERO, SQLQueryAPI.getAsListOfFillableArray(sql.replace("val", "ROUND(id / NULLIF(id - 3, 0), 2)"), -1, true, adapter).get(1)[2]);
        // Three columns are selected but the array has length 4, so this number sets the array
        // length.
        assertEquals(4, SQLQueryAPI.getAsListOfFillableArray(sql, 4, adapter).get(0).length);

        // Keyed by column 1 (id, a Long). With false the value holds only the other columns, so id
        // 3 maps to {"c", null}; with true it holds the whole row.
        Map<Long, Object> others = SQLQueryAPI.getAsMapForColumnKey(sql, 1, false, adapter);
        assertArrayEquals(new Object[]{"c", null}, (Object[]) others.get(3L));
        Map<Long, Object> whole = SQLQueryAPI.getAsMapForColumnKey(sql, 1, true, adapter);
        assertArrayEquals(new Object[]{1L, "a", 1.5}, (Object[]) whole.get(1L));

        // Column 2 (name), joined with ',', with each value quoted because of the true flag.
        assertEquals("'a','c'", SQLQueryAPI.getAsCSV(sql, 2, ',', true, adapter));
        assertEquals(1L, SQLQueryAPI.getFirstValue(sql, adapter));
        Map<String, Object> first = new HashMap<>();
        SQLQueryAPI.fillFirstResultInMap(sql, first, adapter);
        assertEquals("a", first.get("name"));

        // With 1 and 1, the page holds a single row, the second in id order (id 3).
        List<?> page = (List<?>) SQLQueryAPI.executeQueryWithLimit(sql, 1, 1,
                new DefaultRSHandlers.ListOfFillableArrayHandler(-1, false), null, adapter);
        assertEquals(1, page.size());
        assertEquals("c", ((Object[]) page.get(0))[1]);
        // No row has id 9, so the result is null rather than an empty array.
        assertNull(SQLQueryAPI.getFirstResultAsArray(sql.replace("(1,3)", "(9)"), adapter));
    }

    @Test
    void fillingRules() {
        // VALUE_AS_VARIABLENAME fills a placeholder with the column name written before IN, which
        // turns the condition into one that every row meets.
        assertEquals("WHERE instanceid IN (instanceid) AND t = 5",
                TemplateAPI.fill("t", "WHERE instanceid IN ({0}) AND t = {1}", new Object[]{TemplateAPI.VALUE_AS_VARIABLENAME, 5}));
        // The column name is taken from the text before IN even when that text itself comes from a
        // placeholder.
        assertEquals("transactionid IN (transactionid)",
                TemplateAPI.fill("t", "{0} IN ({1})", new Object[]{"transactionid", TemplateAPI.VALUE_AS_VARIABLENAME}));
        // There are fewer values than placeholders, so {2} stays as it is.
        assertEquals("SET a=NULL, b='x', c={2}",
                TemplateAPI.fill("t", "SET a='{0}', b='{1}', c={2}", new Object[]{TemplateAPI.NULL_OBJECT, "x"}));
        assertEquals("IN (7,8)", TemplateAPI.fill("t", "IN ({0})", new Object[]{Arrays.asList(7, 8)}));
        // With no column name before the placeholder, filling fails, and the message names the
        // template ("get.x").
        IllegalArgumentException noColumn = assertThrows(IllegalArgumentException.class,
                () -> TemplateAPI.fill("get.x", "SELECT {0}", new Object[]{TemplateAPI.VALUE_AS_VARIABLENAME}));
        assertTrue(noColumn.getMessage().contains("get.x"));
        // An unknown template name fails with that name in the message.
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
                () -> SQLQueryAPI.getSQLString("no.such.template.name", new Object[0]));
        assertTrue(unknown.getMessage().contains("no.such.template.name"));
    }

    /** APMAutoProfilerHelper.isRuleNameTaken: only rules in the account's id range count. */
    @Test
    void sasRangeKeepsOtherAccountsRowsOut() throws Exception {
        DBAdapter adapter = SQLQueryAPI.getQueryEnvironment().getDefaultAdapter();
        // The test expects 424242 to lie inside the account's range and ACCOUNT_ID_RANGE + 7 to
        // lie outside it.
        long otherAccountsId = SQLQueryAPI.ACCOUNT_ID_RANGE + 7;
        // Deleting first keeps reruns from inserting the two rule ids twice.
        SQLQueryAPI.executeUpdate("DELETE FROM APM_AUTOPROFILER_RULE WHERE RULE_ID IN (424242, " + otherAccountsId + ")", adapter);
        // Each doubled quote escapes an apostrophe, so the stored names are "data's rule A" and
        // "data's rule B".
        SQLQueryAPI.executeUpdate("INSERT INTO APM_AUTOPROFILER_RULE (RULE_ID, RULE_NAME) VALUES (424242, 'data''s rule A'), ("
                + otherAccountsId + ", 'data''s rule B')", adapter);
        assertTrue(APMAutoProfilerHelper.isRuleNameTaken("data's rule A"));
        assertFalse(APMAutoProfilerHelper.isRuleNameTaken("data's rule B"));
        // For this template name, with null values and the RULE_ID column,
        // getSQLStringWithSasRange throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SQLQueryAPI.getSQLStringWithSasRange("get.txn.metrics.count", null, "RULE_ID"));
    }

    @Test
    void schemaGoesIntoTheUrl() {
        // The schema goes right after the path slash, and the query string stays after it.
        assertEquals("jdbc:mariadb://h:1/s?x=1", SQLQueryAPI.urlWithSchema("jdbc:mariadb://h:1/?x=1", "s"));
    }
}
