package com.me.apminsight.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightOperationHandler;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

/** Key transaction monitors (made outside this code: a row of APM_KEY_TRANSACTION and its APM_MO monitor) over collector data. */
class KeyTransactionAPITest {

    @Test
    void keyTransactionListCarriesItsResponseTimeAndAgents() throws Exception {
        System.setProperty("db.schema", "apminsight_test");
        Map info = (Map) new JSONParser().parse("{\"application.name\":\"keytxn-" + System.nanoTime() + "\",\"application.type\":\"JAVA\","
                + "\"hostname\":\"web-01\",\"port\":8080,\"agent.version\":\"6.4\"}");
        long appId = ApmInsightMOCreater.checkAndCreateApplication(info);
        long insId = ApmInsightMOCreater.checkAndCreateInstance(appId, info, -1L, false, false);
        long minute = (System.currentTimeMillis() / 60000L - 10) * 60000L;
        new APMInsightOperationHandler().handleMetricData(new JSONParser().parse("[{\"type\":\"txn\",\"name\":\"/pay\",\"requestcount\":4,"
                + "\"responsetime\":400,\"satisfied\":4}]"), new OperationContext(minute, minute + 60000L, insId));
        long keyId;
        try (Connection conn = SQLQueryAPI.getConnection(); Statement st = conn.createStatement()) {
            var rs = st.executeQuery("SELECT NEXT VALUE FOR APM_ID_SEQ");
            rs.next();
            keyId = rs.getLong(1);
            st.executeUpdate("INSERT INTO APM_KEY_TRANSACTION (KEYTRANSACTIONID, APPLICATIONID, TRANSACTIONID, KEYTRANSACTIONNAME) SELECT " + keyId
                    + ", APPLICATIONID, TRANSACTIONID, 'Payments' FROM APM_TRANSACTION WHERE APPLICATIONID = " + appId);
            st.executeUpdate("INSERT INTO APM_MO (RESOURCEID, RESOURCENAME, RESOURCETYPE, PARENTID, STATUS) VALUES (" + keyId + ", 'Payments', 'KEY_TRANSACTION', " + appId + ", 1)");
        }

        List<?> list = (List<?>) KeyTransactionAPI.getAllKeyTransaction("/apminsight/app/" + appId + "/keytxn/ST=" + (minute - 60000L) + "/ET=" + (minute + 60000L), -1, -1, null);
        JSONObject mine = (JSONObject) list.stream().filter(k -> Long.valueOf(keyId).equals(((Map<?, ?>) k).get("id"))).findFirst().orElseThrow();
        assertEquals("Payments 100.0", mine.get("name") + " " + ((Map<?, ?>) mine.get("response_time_data")).get("avg_rt"), mine.toJSONString());
        // the agent types are those of the key transactions' applications
        JSONObject counts = KeyTransactionAPI.getStatusVsMonitorsCount("/apminsight/keytxn", null);
        assertTrue(Arrays.asList((String[]) counts.get(APMInsightAPIConstants.COMMON_DATA_KEYS.agents)).contains("JAVA"), counts.toJSONString());
    }
}
