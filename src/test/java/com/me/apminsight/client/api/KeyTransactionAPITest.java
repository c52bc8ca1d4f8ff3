/*
 * Creates a new application with one instance and stores one minute of /pay traffic through the
 * collector handler. Then makes /pay a key transaction with TxnAPI.updateTxn and checks the agent
 * notice, the key transaction list and the status counts. Finally it configures the transaction
 * away again. The key transaction id comes from a lookup by the transaction id, which exists only
 * after the metrics are stored.
 */
package com.me.apminsight.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.server.APMInsightOperationHandler;
import com.calvodex.apminsight.server.AgentResponseQueue;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

/** Key transactions, configured through TxnAPI.updateTxn, over collector data. */
class KeyTransactionAPITest {

    @Test
    void keyTransactionListCarriesItsResponseTimeAndAgents() throws Exception {
        System.setProperty("db.schema", "apminsight_test");
        Map info = (Map) new JSONParser().parse("{\"application.name\":\"keytxn-" + System.nanoTime() + "\",\"application.type\":\"JAVA\","
                + "\"hostname\":\"web-01\",\"port\":8080,\"agent.version\":\"6.4\"}");
        long appId = ApmInsightMOCreater.checkAndCreateApplication(info);
        long insId = ApmInsightMOCreater.checkAndCreateInstance(appId, info, -1L, false, false);
        // Start of the minute ten minutes ago, floored to whole minutes; both the one-minute
        // context and the query range below include it.
        long minute = (System.currentTimeMillis() / 60000L - 10) * 60000L;
        new APMInsightOperationHandler().handleMetricData(new JSONParser().parse("[{\"type\":\"txn\",\"name\":\"/pay\",\"requestcount\":4,"
                + "\"responsetime\":400,\"satisfied\":4}]"), new OperationContext(minute, minute + 60000L, insId));
        long txnId = APMInsightDBUtil.getTransactionIdByName("/pay", appId, "HTTP");
        // The txnid array is the whole set of key transactions for the application; here it holds
        // only the /pay id.
        TxnAPI.updateTxn("/apminsight/app/" + appId, "{\"action\":\"configure\",\"txnid\":[" + txnId + "]}");
        long keyId = APMInsightDBUtil.getKeyTxnMonIdForTxnId(txnId, appId);
        // the application's agents, not the application, are told to fetch their new configuration
        assertEquals(ResponseCode.AGENT_COFIG_UPDATED + " null", AgentResponseQueue.get(insId) + " " + AgentResponseQueue.get(appId));

        // The range runs from one minute before the stored minute to one minute after it.
        String uri = "/apminsight/app/" + appId + "/keytxn/ST=" + (minute - 60000L) + "/ET=" + (minute + 60000L);
        List<?> list = (List<?>) KeyTransactionAPI.getAllKeyTransaction(uri, -1, -1, null);
        // keyId is boxed to Long to compare it with the id of each entry; orElseThrow fails the
        // test when the key transaction is not listed.
        JSONObject mine = (JSONObject) list.stream().filter(k -> Long.valueOf(keyId).equals(((Map<?, ?>) k).get("id"))).findFirst().orElseThrow();
        // avg_rt is 400 ms over 4 requests, which gives 100.
        assertEquals("/pay 100.0", mine.get("name") + " " + ((Map<?, ?>) mine.get("response_time_data")).get("avg_rt"), mine.toJSONString());
        // the agent types are those of the key transactions' applications
        JSONObject counts = KeyTransactionAPI.getStatusVsMonitorsCount("/apminsight/keytxn", null);
        assertTrue(Arrays.asList((String[]) counts.get(APMInsightAPIConstants.COMMON_DATA_KEYS.agents)).contains("JAVA"), counts.toJSONString());
        // configured without it, the transaction is no key transaction any more
        TxnAPI.updateTxn("/apminsight/app/" + appId, "{\"action\":\"configure\",\"txnid\":[]}");
        // The lookup answers -1 once no key transaction is left, and the id kept from before no
        // longer appears in the list.
        assertEquals(-1L, APMInsightDBUtil.getKeyTxnMonIdForTxnId(txnId, appId));
        assertTrue(((List<?>) KeyTransactionAPI.getAllKeyTransaction(uri, -1, -1, null)).stream().noneMatch(k -> Long.valueOf(keyId).equals(((Map<?, ?>) k).get("id"))));
    }
}
