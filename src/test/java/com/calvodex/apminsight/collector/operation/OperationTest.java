/*
 * Turns agent request URIs into Operation constants. Utils.findOperation cuts out the part after
 * "/arh/", and Operation.getOperationByName looks that name up; unknown names and URIs without the
 * prefix give null.
 */
package com.calvodex.apminsight.collector.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.apminsight.common.util.Utils;
import org.junit.jupiter.api.Test;

class OperationTest {

    private static Operation operationOf(String uri) {
        return Operation.getOperationByName(Utils.findOperation(uri, "/arh/"));
    }

    @Test
    void agentRequestUriNamesItsOperation() {
        assertEquals(Operation.CONNECT, operationOf("/arh/connect"));
        // The query string is dropped before the name is looked up.
        assertEquals(Operation.SPAN_DATA, operationOf("/arh/span_data?license.key=k&instance_id=7"));
        assertEquals(Operation.SERVERLESSCONNECT, operationOf("/arh/serverless/connect"));
        // Text before the prefix, the trailing slash and the ;jsessionid part are all dropped.
        assertEquals(Operation.THREAD_PROFILER_V2, operationOf("/ctx/arh/THREAD_PROFILER_V2/;jsessionid=ab"));
        assertEquals(Operation.PROCESS_DISCOVERY, operationOf("/arh/process_discovery"));
    }

    @Test
    void unknownOrMissingOperationIsNull() {
        // An empty string comes back when nothing follows the prefix, and null when the prefix is
        // missing.
        assertEquals("", Utils.findOperation("/arh/", "/arh/"));
        assertNull(Utils.findOperation("/api/connect", "/arh/"));
        assertNull(operationOf("/arh/"));
        assertNull(operationOf("/arh/agent_unknown"));
        assertNull(operationOf("/other/connect"));
    }
}
