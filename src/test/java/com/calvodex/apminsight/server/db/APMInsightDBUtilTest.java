/*
 * Integration tests against a live database schema, chosen through the db.schema system property
 * before any test runs. Applications and instances are made through the same create-or-find calls
 * used when an agent connects. Transactions, components and environment rows are inserted with
 * plain SQL. The lookup methods are then checked for the objects, maps and id lists they build.
 * Names carry System.nanoTime(), so each run makes fresh applications in the shared schema and
 * does not find rows left by earlier runs.
 */
package com.calvodex.apminsight.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.util.APMInsightUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class APMInsightDBUtilTest {

    @BeforeAll
    static void useTestSchema() {
        // Set once, before any test in the class opens a connection.
        System.setProperty("db.schema", "apminsight_test");
    }

    /**
     * Builds the map an agent sends when it connects. The port goes in as an Integer. A null host
     * is stored as given, which the hostname test depends on.
     */
    private static Map agentInfo(String appName, String host, int port) {
        Map info = new HashMap();
        info.put("application.name", appName);
        info.put("application.type", "JAVA");
        info.put("hostname", host);
        info.put("port", port);
        info.put("agent.version", "6.4.1");
        return info;
    }

    /**
     * Runs one insert with positional parameters; JDBC numbers them from 1, hence i + 1. It
     * returns the new row's id, read as the previous value of APM_ID_SEQ. That read goes through
     * the same connection, because a sequence's previous value belongs to that session.
     */
    private static long insert(String sql, Object... params) throws Exception {
        try (Connection c = SQLQueryAPI.getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                s.setObject(i + 1, params[i]);
            }
            s.executeUpdate();
            // The sequence query returns a single row, so the result of rs.next() is not checked.
            try (PreparedStatement p = c.prepareStatement("SELECT PREVIOUS VALUE FOR APM_ID_SEQ"); ResultSet rs = p.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /** An agent without a hostname finds its instance again (stored under the application name) on reconnecting. */
    @Test
    void anAgentWithoutHostnameKeepsItsOneInstance() {
        String appName = "nohost-" + System.nanoTime();
        long appId = ApmInsightMOCreater.checkAndCreateApplication(agentInfo(appName, null, 8080));
        // The second call passes equal agent info and must return the first id instead of creating
        // another instance.
        long first = ApmInsightMOCreater.checkAndCreateInstance(appId, agentInfo(appName, null, 8080), -1L, false, false);
        assertEquals(first, ApmInsightMOCreater.checkAndCreateInstance(appId, agentInfo(appName, null, 8080), -1L, false, false));
    }

    @Test
    void applicationWithTwoInstancesAndConfigIsReadBackAsTheClientApiDoes() {
        String appName = "billing-" + System.nanoTime();
        long appId = ApmInsightMOCreater.checkAndCreateApplication(agentInfo(appName, "web-01", 8080));
        // Two hosts on the same port give two instances. getInstanceIdsAsList is expected to
        // return them in creation order.
        long first = ApmInsightMOCreater.checkAndCreateInstance(appId, agentInfo(appName, "web-01", 8080), -1L, false, false);
        long second = ApmInsightMOCreater.checkAndCreateInstance(appId, agentInfo(appName, "web-02", 8080), -1L, false, false);
        JSONObject custom = new JSONObject();
        custom.put("apdex.threshold", 0.8d);
        custom.put("transaction.trace.enabled", true);
        JSONObject specific = new JSONObject();
        specific.put("transaction.skip.patterns", "*.css");
        // The configuration is stored at the application level. The double 0.8 is later read back
        // as the float 0.8f.
        APMInsightUtil.createAgentConfig(appId, custom, specific, true);

        ApplicationInfo app = APMInsightDBUtil.getAllApplicationInfo().get(appId);
        assertEquals(appName, app.getApplicationName());
        assertEquals(Arrays.asList(first, second), app.getInstanceIdsAsList());
        assertEquals(2, app.getHostCount());
        assertEquals(appName, app.getInstanceInfoById(second).getApplicationName());
        // The list form skips the unknown id -7 and still returns the known application with both
        // instances.
        assertEquals(Arrays.asList(first, second), APMInsightDBUtil.getAllApplicationInfo(Arrays.asList(appId, -7L)).get(appId).getInstanceIdsAsList());

        InstanceInfo instance = APMInsightDBUtil.getInstanceInfoForInsId(second);
        assertEquals("web-02", instance.getHost());
        assertEquals(8080, instance.getPort());
        assertEquals(InstanceType.JAVA, instance.getiType());
        // The version string "6.4.1" is expected back as 6.4f, so only the first two parts are
        // kept.
        assertEquals(6.4f, instance.getAgentVersion());
        assertEquals(appId, APMInsightDBUtil.getAppIdForInsId(second));
        assertEquals(appId, APMInsightDBUtil.getApplicationInfoForInsId(first).getApplicationId());

        // an instance without a configuration of its own gets its application's
        AgentConfigInfo config = APMInsightDBUtil.getAgentConfigForInstanceId(first);
        assertEquals(0.8f, config.getApdexThreshold());
        assertEquals("*.css", config.getAgentSpecificInfo().getConfigDetails().get("transaction.skip.patterns"));
        assertEquals(true, config.getConfigAsMapForAgent().get("transaction.trace.enabled"));
        assertEquals(appId, APMInsightDBUtil.getAgentConfigForApplicationId(appId).getResourceId());

        // An id one million above the newest is taken as one no row holds. Each lookup reports
        // absence its own way: null for objects, -1 for the application id, and a missing key for
        // the map.
        long unknown = second + 1_000_000L;
        assertNull(APMInsightDBUtil.getApplicationInfo(unknown));
        assertNull(APMInsightDBUtil.getInstanceInfoForInsId(unknown));
        assertNull(APMInsightDBUtil.getAgentConfigForInstanceId(unknown));
        assertEquals(-1L, APMInsightDBUtil.getAppIdForInsId(unknown));
        assertFalse(APMInsightDBUtil.getAllApplicationInfo(Arrays.asList(unknown)).containsKey(unknown));
    }

    @Test
    void transactionMapsGoBackToObjectsAndKeyMarksFollowTheUser() throws Exception {
        long appId = ApmInsightMOCreater.checkAndCreateApplication(agentInfo("shop-" + System.nanoTime(), "web-01", 8080));
        // Two HTTP transactions and one BGT transaction. Each id comes from the sequence.
        long login = insert("INSERT INTO APM_TRANSACTION (APPLICATIONID, TRANSACTIONNAME, TYPE) VALUES (?, ?, 'HTTP')", appId, "/login");
        long cart = insert("INSERT INTO APM_TRANSACTION (APPLICATIONID, TRANSACTIONNAME, TYPE) VALUES (?, ?, 'HTTP')", appId, "/cart");
        long job = insert("INSERT INTO APM_TRANSACTION (APPLICATIONID, TRANSACTIONNAME, TYPE) VALUES (?, ?, 'BGT')", appId, "nightly");

        // With false, the map is keyed by transaction id as a string and holds each transaction's
        // JSON text. Only the two HTTP transactions are included.
        Map byId = APMInsightDBUtil.getAllTransactionsByApp(appId, TransactionType.HTTP, false);
        assertEquals(2, byId.size());
        TransactionInfo info = JSONConverter.getDataAsObject((String) byId.get(String.valueOf(cart)), TransactionInfo.class);
        assertEquals("/cart", info.getTransactionName());
        // A transaction that has not been marked as key carries a key id of -1.
        assertEquals(-1L, info.getKeyTransactionId());
        // With true, the map is keyed by transaction name and holds the id. The overload without a
        // type counts all three transactions.
        assertEquals(job, APMInsightDBUtil.getAllTransactionsByApp(appId, TransactionType.BGT, true).get("nightly"));
        assertEquals(3, APMInsightDBUtil.getAllTransactionsByApp(appId).size());

        // Ids are passed comma-separated. The value 1 marks them as key transactions and 0 unmarks
        // them, so after job is unmarked only /login is left.
        APMInsightDBUtil.updateTxnKeyValue(appId, login + "," + job, 1);
        assertEquals(Arrays.asList(login, job), APMInsightDBUtil.getKeyTxnIds(appId));
        APMInsightDBUtil.updateTxnKeyValue(appId, String.valueOf(job), 0);
        assertEquals(Arrays.asList("/login"), APMInsightDBUtil.getKeyTxnList(appId));
        // The application id has to match as well: cart looked up under appId + 1 gives null.
        assertNull(APMInsightDBUtil.getTxnInfoById(cart, appId + 1));
    }

    @Test
    void componentIdsOfATypeAndVulnerableJarCounts() throws Exception {
        long appId = ApmInsightMOCreater.checkAndCreateApplication(agentInfo("crm-" + System.nanoTime(), "web-01", 8080));
        long insId = ApmInsightMOCreater.checkAndCreateInstance(appId, agentInfo("crm", "web-01", 8080), -1L, false, false);
        long db1 = insert("INSERT INTO APM_COMPONENT (APPLICATIONID, COMPONENTNAME, HOST, PORT) VALUES (?, 'MYSQL', 'db1', 3306)", appId);
        long db2 = insert("INSERT INTO APM_COMPONENT (APPLICATIONID, COMPONENTNAME, HOST, PORT) VALUES (?, 'MYSQL', 'db2', 3306)", appId);
        // Ids of one type are joined with commas in insertion order. A type with no components
        // gives "-1", not an empty string.
        assertEquals(db1 + "," + db2, APMInsightDBUtil.getComponentIdsForType(appId, "MYSQL"));
        assertEquals("-1", APMInsightDBUtil.getComponentIdsForType(appId, "ORACLE"));

        // VULNERABLEJARS is stored as the text '2'. The per-application count comes back as the
        // integer 2, and the per-instance read returns the text.
        insert("INSERT INTO APM_APP_ENVIRONMENT (INSTANCEID, ENVIRONMENT, VULNERABLEJARS) VALUES (?, '{}', '2')", insId);
        Map<Long, Integer> counts = APMInsightDBUtil.getVulnerableJarsCount(Arrays.asList(appId));
        assertEquals(2, counts.get(appId));
        assertEquals("2", APMInsightDBUtil.getVulnerableJarsForInstance(appId, insId));
        // An empty type name gives an empty list, not null.
        List<Long> none = APMInsightDBUtil.getInstanceResourceIdsByType("");
        assertTrue(none.isEmpty());
        assertNotNull(APMInsightDBUtil.getAllVulnerableJars(Arrays.asList(insId)).get(String.valueOf(insId)));
    }
}
