package com.calvodex.apminsight.client.struts.bean;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.attributes.AvailabilityState;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import org.json.simple.JSONObject;

/**
 * Availability of a monitor (application, instance, key transaction, key parameter ...) as its row
 * in APM_MO holds it: the availability state, the reason, the last communication time, and whether it
 * is managed and under maintenance. A monitor that is not managed is suspended whatever its last
 * state; an unknown id is not available.
 */
public class AvailabilityHealthInfo {

    /** Monitor status of a monitor under maintenance (as InsightUtilApi.getMonitorStatus gives it). */
    public static final int UNDER_MAINTENANCE_STATUS = 7;

    private final long resourceId;
    private final ResourceType resourceType;
    private final AvailabilityState storedState;
    private String statusReason;
    private final long lastCommunicationTime;
    /**
     * Managed until the row or a caller says otherwise. Maintenance starts false.
     */
    private boolean managed = true;
    private boolean maintenance;

    public AvailabilityHealthInfo(long resourceId, ResourceType resourceType) {
        this(resourceId, resourceType, false);
    }

    /**
     * @param stateSetByCaller true when the caller sets the managed and maintenance state itself
     *        (from the monitor status it already has): they are not read then
     */
    public AvailabilityHealthInfo(long resourceId, ResourceType resourceType, boolean stateSetByCaller) {
        this.resourceId = resourceId;
        this.resourceType = resourceType;
        Object[] row = APMInsightDBUtil.getMonitorHealth(resourceId);
        // An unknown id is NOTAVAILABLE with time -1 and no reason. Managed and maintenance keep
        // their defaults even when stateSetByCaller is false.
        if (row == null) {
            storedState = AvailabilityState.NOTAVAILABLE;
            lastCommunicationTime = -1;
            return;
        }
        // Row columns: 0 managed, 1 maintenance, 2 state, 3 reason, 4 last communication time.
        storedState = AvailabilityState.fromNumericalForm(StringUtils.getAsInteger(row[2]));
        statusReason = row[3] != null ? row[3].toString() : null;
        lastCommunicationTime = StringUtils.getAsLong(row[4]);
        // When the caller sets the state, managed stays true and maintenance false until the
        // setters are called.
        if (!stateSetByCaller) {
            managed = StringUtils.getAsBoolean(row[0]);
            maintenance = StringUtils.getAsBoolean(row[1]);
        }
    }

    /** SUSPENDED for a monitor that is not managed, else the stored availability. */
    public AvailabilityState getAvailability() {
        // The managed flag overrides whatever state is stored.
        return managed ? storedState : AvailabilityState.SUSPENDED;
    }

    /** The monitor status number: 7 under maintenance, else that of {@link #getAvailability()}. */
    public int getStatus() {
        // Maintenance counts only for a managed monitor. An unmanaged monitor under maintenance
        // reports SUSPENDED's number.
        return managed && maintenance ? UNDER_MAINTENANCE_STATUS : getAvailability().getNumericalForm();
    }

    public String getStatusReason() {
        return statusReason;
    }

    public void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }

    public long getLastCommunicationTime() {
        return lastCommunicationTime;
    }

    public boolean getManagedState() {
        return managed;
    }

    public void setManagedState(boolean managed) {
        this.managed = managed;
    }

    public boolean isUnderMaintenance() {
        return maintenance;
    }

    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    public JSONObject getDataAsJSON() {
        return getDataAsJSON(false);
    }

    /** With {@code detailed} the monitor id and the state flags are given as well. */
    public JSONObject getDataAsJSON(boolean detailed) {
        JSONObject json = new JSONObject();
        json.put("availability", getAvailability().name());
        json.put("status", getStatus());
        json.put("status_reason", statusReason);
        json.put("last_communication_time", lastCommunicationTime);
        if (detailed) {
            json.put("resource_id", resourceId);
            json.put("resource_type", resourceType != null ? resourceType.name() : null);
            json.put("is_managed", managed);
            json.put("is_under_maintenance", maintenance);
        }
        return json;
    }
}
