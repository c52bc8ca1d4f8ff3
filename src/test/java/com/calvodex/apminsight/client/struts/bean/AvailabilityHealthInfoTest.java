/*
 * Creates an application, then writes its MANAGED and MAINTENANCE columns in APM_MO directly with
 * SQL. After each write it builds a new AvailabilityHealthInfo, so that every check starts from
 * the row as just updated, and compares the reported availability and status. The third
 * constructor argument leaves the state to the caller, and an id without a created application
 * reports not available.
 */
package com.calvodex.apminsight.client.struts.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.attributes.AvailabilityState;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AvailabilityHealthInfoTest {

    @BeforeAll
    static void useTestSchema() {
        System.setProperty("db.schema", "apminsight_test");
    }

    /**
     * Sets both flags on the APM_MO row of the id; the count of updated rows is not checked.
     */
    private static void setState(long id, int managed, int maintenance) throws Exception {
        try (Connection c = SQLQueryAPI.getConnection(); PreparedStatement s = c.prepareStatement("UPDATE APM_MO SET MANAGED = ?, MAINTENANCE = ? WHERE RESOURCEID = ?")) {
            s.setInt(1, managed);
            s.setInt(2, maintenance);
            s.setLong(3, id);
            s.executeUpdate();
        }
    }

    @Test
    void suspendedAndMaintenanceStatesOverrideTheStoredAvailability() throws Exception {
        Map info = new HashMap();
        info.put("application.name", "health-" + System.nanoTime());
        info.put("application.type", "JAVA");
        info.put("hostname", "web-01");
        info.put("port", 8080);
        long appId = ApmInsightMOCreater.checkAndCreateApplication(info);

        // A freshly created application is reported as available.
        assertEquals(AvailabilityState.AVAILABLE, new AvailabilityHealthInfo(appId, ResourceType.APPLICATION).getAvailability());
        // Managed and under maintenance together give the under-maintenance status.
        setState(appId, 1, 1);
        assertEquals(AvailabilityHealthInfo.UNDER_MAINTENANCE_STATUS, new AvailabilityHealthInfo(appId, ResourceType.APPLICATION).getStatus());
        // Unmanaged gives suspended as the availability, and the status is that state's numerical
        // form.
        setState(appId, 0, 0);
        AvailabilityHealthInfo suspended = new AvailabilityHealthInfo(appId, ResourceType.APPLICATION);
        assertEquals(AvailabilityState.SUSPENDED, suspended.getAvailability());
        assertEquals(AvailabilityState.SUSPENDED.getNumericalForm(), suspended.getStatus());
        // with the state left to the caller, the stored one is not applied
        assertEquals(AvailabilityState.AVAILABLE, new AvailabilityHealthInfo(appId, ResourceType.APPLICATION, true).getAvailability());
        // An id a million above, for which no application was created here, is reported as not
        // available.
        assertEquals(AvailabilityState.NOTAVAILABLE, new AvailabilityHealthInfo(appId + 1_000_000L, ResourceType.APPLICATION).getAvailability());
    }
}
