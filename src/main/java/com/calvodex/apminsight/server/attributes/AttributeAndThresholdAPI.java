/*
 * Works out whether monitors are available by reading their APM_MO rows and combining the stored
 * manage flag and status with the agent's last communication time and a cached down flag. Agent
 * contact is recorded through updateAgentCommunicationTime, which only moves the stored time
 * forward. getAvailability, getAvailabilityStatusFromCass and getAvailabilityAndReason all load
 * rows through readStates and judge each row with availabilityOf. When availabilityOf finds a
 * managed monitor silent past the configured limit, or reported down, it writes NOTAVAILABLE and a
 * reason back, so later reads return NOTAVAILABLE straight from the stored status. Failed SQL
 * updates and reads are logged here rather than thrown.
 */
package com.calvodex.apminsight.server.attributes;

import com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.util.UtilSQL;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Availability of the monitors (APM_MO): the stored status, the manage state, and the agents'
 * last communication. A managed monitor that has not communicated for {@code monitor.down.after.minutes}
 * (default 10) minutes, or whose agent reported its application down (cache APM_INS_DOWN_&lt;id&gt;),
 * is NOTAVAILABLE; the down state is stored so that the next communication turns it up again.
 */
public class AttributeAndThresholdAPI {

    /**
     * The query is left open: readStates appends the bind marks and the closing parenthesis. The
     * column order fixes the row indexes 0 to 4 that availabilityOf and getAvailabilityAndReason
     * read.
     */
    private static final String STATE_SQL = "SELECT RESOURCEID, MANAGED, STATUS, LASTCOMMUNICATEDTIME, STATUSREASON FROM APM_MO WHERE RESOURCEID IN (";

    private AttributeAndThresholdAPI() {
    }

    public static void updateAgentCommunicationTime(long resourceId, long communicationTime) {
        try {
            // The LASTCOMMUNICATEDTIME < ? condition keeps the stored time from moving backwards.
            // For example, a report carrying 1000 after 2000 is stored changes nothing. Under SQL
            // comparison rules, a row whose time is NULL does not match either.
            UtilSQL.update("UPDATE APM_MO SET LASTCOMMUNICATEDTIME = ? WHERE RESOURCEID = ? AND LASTCOMMUNICATEDTIME < ?", communicationTime, resourceId, communicationTime);
        } catch (Exception e) {
            // The failure is only logged, so the caller is not told that the time was not stored.
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to update the last communication time of monitor " + resourceId, e);
        }
    }

    public static void updateAgentCommunicationTime(long resourceId, Long communicationTime) {
        // A null time stands for now, read from the system clock.
        updateAgentCommunicationTime(resourceId, communicationTime == null ? System.currentTimeMillis() : communicationTime.longValue());
    }

    public static void updateAgentCommunicationTime(Long resourceId, Long communicationTime) {
        // A null id is ignored without touching the database.
        if (resourceId != null) {
            updateAgentCommunicationTime(resourceId.longValue(), communicationTime);
        }
    }

    public static AvailabilityState getAvailability(long resourceId, ResourceType resourceType) {
        // A missing row means either an unknown id or a failed read, since readStates logs errors
        // and returns an empty map. Both cases give NOTAVAILABLE.
        Map<Long, Object[]> rows = readStates(List.of(resourceId));
        Object[] row = rows.get(resourceId);
        if (row == null) {
            // resourceType is used only in this log message and may be null, as
            // getAvailabilityStatusFromCass passes.
            APMInsightLogger.getLogger().log(Level.FINE, "No {0} monitor with id {1}", new Object[]{resourceType, resourceId});
            return AvailabilityState.NOTAVAILABLE;
        }
        return availabilityOf(row);
    }

    public static Integer getAvailabilityStatusFromCass(Long resourceId) {
        // A null id gives NOTAVAILABLE's numerical form, 0, without reading the database.
        return resourceId == null ? Integer.valueOf(AvailabilityState.NOTAVAILABLE.getNumericalForm())
                : Integer.valueOf(getAvailability(resourceId.longValue(), null).getNumericalForm());
    }

    /** For each monitor: [status (numerical form) as text, reason]. Unknown ids are left out. */
    public static Map<Long, String[]> getAvailabilityAndReason(List<Long> resourceIds) {
        Map<Long, String[]> result = new HashMap<>();
        for (Map.Entry<Long, Object[]> entry : readStates(resourceIds).entrySet()) {
            Object[] row = entry.getValue();
            AvailabilityState state = availabilityOf(row);
            String reason;
            // Reason rules: suspended and not-available states always get text. AVAILABLE always
            // gets "". Other states show STATUSREASON when it is set, so TROUBLE with reason "x"
            // gives ["2", "x"].
            if (state == AvailabilityState.SUSPENDED) {
                reason = "Monitor is suspended";
            } else if (state == AvailabilityState.NOTAVAILABLE) {
                reason = row[4] != null ? row[4].toString() : "No data received from the agent";
            } else {
                reason = row[4] != null && state != AvailabilityState.AVAILABLE ? row[4].toString() : "";
            }
            result.put(entry.getKey(), new String[]{String.valueOf(state.getNumericalForm()), reason});
        }
        return result;
    }

    /** Rows [RESOURCEID, MANAGED, STATUS, LASTCOMMUNICATEDTIME, STATUSREASON] by id. */
    public static Map<Long, Object[]> readStates(List<Long> resourceIds) {
        Map<Long, Object[]> rows = new HashMap<>();
        // A null or empty list returns an empty map without querying, which also avoids an empty
        // IN list.
        if (resourceIds == null || resourceIds.isEmpty()) {
            return rows;
        }
        try {
            for (Object[] row : UtilSQL.rows(STATE_SQL + UtilSQL.marks(resourceIds.size()) + ")", UtilSQL.values(resourceIds))) {
                // Rows are keyed by RESOURCEID as a long, so a lookup with the boxed id the caller
                // passed finds them.
                rows.put(((Number) row[0]).longValue(), row);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read the state of monitors " + resourceIds, e);
        }
        return rows;
    }

    /** The availability of one state row (see {@link #readStates}); stores a newly found down state. */
    public static AvailabilityState availabilityOf(Object[] row) {
        long resourceId = ((Number) row[0]).longValue();
        // MANAGED 0 is checked first, so a suspended monitor is never judged down or written back.
        if (StringUtils.getAsInteger(row[1]) == 0) {
            return AvailabilityState.SUSPENDED;
        }
        int status = StringUtils.getAsInteger(row[2]);
        // A stored NOTAVAILABLE is returned as is, with no time or cache check, until something
        // else rewrites STATUS.
        if (status == AvailabilityState.NOTAVAILABLE.getNumericalForm()) {
            return AvailabilityState.NOTAVAILABLE;
        }
        long lastCommunicated = StringUtils.getAsLong(row[3]);
        // Any non-null cached value under the APM_INS_DOWN key for this id counts as reported
        // down.
        boolean reportedDown = APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("APM_INS_DOWN", resourceId)) != null;
        // A last time of 0 or less never counts as silent. With the default limit of 10 minutes, a
        // contact 11 minutes ago gives 660000 > 600000, so the monitor is silent.
        boolean silent = lastCommunicated > 0 && System.currentTimeMillis() - lastCommunicated > getDownAfterMillis();
        if (reportedDown || silent) {
            // When both apply, the reported-down reason is the one stored.
            String reason = reportedDown ? "The agent reported the application down" : "No data received since " + new java.util.Date(lastCommunicated);
            try {
                // If this write fails, this call still returns NOTAVAILABLE, and the next call
                // repeats the same check.
                UtilSQL.update("UPDATE APM_MO SET STATUS = ?, STATUSREASON = ? WHERE RESOURCEID = ?", AvailabilityState.NOTAVAILABLE.getNumericalForm(), reason, resourceId);
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to store the down state of monitor " + resourceId, e);
            }
            return AvailabilityState.NOTAVAILABLE;
        }
        // Any other status maps through fromNumericalForm, so an unknown status comes back as
        // AVAILABLE.
        return AvailabilityState.fromNumericalForm(status);
    }

    private static long getDownAfterMillis() {
        // The property is read on every call. A missing value falls back to 10, and a value of 0
        // or below is also replaced by 10 on the next line.
        long minutes = StringUtils.getAsLong(SQLQueryAPI.getProperty("monitor.down.after.minutes"), 10L);
        return (minutes > 0 ? minutes : 10L) * ApmTimeUnit.Minute.getValue();
    }
}
