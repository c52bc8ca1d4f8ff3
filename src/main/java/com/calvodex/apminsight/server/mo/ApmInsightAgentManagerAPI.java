/*
 * Switches monitors between managed and suspended by writing APM_MO.MANAGED and STATEMODE, where
 * STATEMODE records whether the user or auto-scaling did the suspending. An application id is
 * first widened to its INSTANCE children, and only INSTANCE rows are queued an agent response
 * after the update. autoscaleManageAgents reads STATEMODE so that it never undoes a suspension the
 * user made. The rest creates hosts after a licence check, creates serverless child instances, and
 * looks up or renames applications and their config profiles through UtilSQL.
 */
package com.calvodex.apminsight.server.mo;

import com.calvodex.apminsight.common.exception.APMException;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.AgentResponseQueue;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.apminsight.server.util.UtilSQL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Manage state of the agents' monitors (APM_MO.MANAGED / STATEMODE): manage and suspend, by the
 * user or by auto-scaling, with the agents told through {@link AgentResponseQueue}; and the
 * agent-side entities made on their behalf (hosts, serverless children, application names).
 */
public class ApmInsightAgentManagerAPI {

    /**
     * STATEMODE values: MODE_NONE is written whenever monitors are managed again; MODE_USER and
     * MODE_AUTO tell who suspended a monitor, which autoscaleManageAgents relies on.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_USER = 1;
    private static final int MODE_AUTO = 2;

    private ApmInsightAgentManagerAPI() {
    }

    /** The monitors and, for an application, all of its instances. */
    private static List<Long> withInstances(List<Long> ids) throws Exception {
        // Goes down one level only: the given ids plus INSTANCE rows whose PARENTID is among them,
        // without duplicates; e.g. [10] with instances 11 and 12 gives [10, 11, 12].
        List<Long> all = new ArrayList<>(ids);
        // With no ids the child query is skipped, since its IN list would hold no placeholders.
        if (!ids.isEmpty()) {
            for (Long child : UtilSQL.longs("SELECT RESOURCEID FROM APM_MO WHERE RESOURCETYPE = 'INSTANCE' AND PARENTID IN (" + UtilSQL.marks(ids.size()) + ")", UtilSQL.values(ids))) {
                if (!all.contains(child)) {
                    all.add(child);
                }
            }
        }
        return all;
    }

    private static int setState(List<Long> ids, boolean managed, int mode) throws Exception {
        // Returns 0 before building an IN list with no placeholders.
        if (ids.isEmpty()) {
            return 0;
        }
        List<Object> params = new ArrayList<>();
        // Param order must match the placeholders: MANAGED, then STATEMODE, then one value per id.
        params.add(managed ? 1 : 0);
        params.add(mode);
        params.addAll(ids);
        int updated = UtilSQL.update("UPDATE APM_MO SET MANAGED = ?, STATEMODE = ? WHERE RESOURCEID IN (" + UtilSQL.marks(ids.size()) + ")", params.toArray());
        // Only INSTANCE rows are agents, so an application id in the list changes its row but gets
        // no queued response.
        List<Long> agents = UtilSQL.longs("SELECT RESOURCEID FROM APM_MO WHERE RESOURCETYPE = 'INSTANCE' AND RESOURCEID IN (" + UtilSQL.marks(ids.size()) + ")", UtilSQL.values(ids));
        AgentResponseQueue.add(agents.toArray(), managed ? ResponseCode.MANAGE_AGENT : ResponseCode.UNMANAGE_AGENT);
        return updated;
    }

    /** Manages the monitors again (an application with its instances). */
    public static void manageAgents(Long[] resourceIds) throws Exception {
        if (resourceIds == null || resourceIds.length == 0) {
            return;
        }
        // Resets STATEMODE to MODE_NONE whoever suspended the monitors, so this also undoes an
        // auto-scaling suspension.
        List<Long> ids = withInstances(Arrays.asList(resourceIds));
        setState(ids, true, MODE_NONE);
        APMInsightLogger.getLogger().log(Level.INFO, "Managed monitors {0}", ids);
    }

    /** Suspends the monitor (an application with its instances) on the user's behalf. */
    public static void unManageAgents(ResourceType resourceType, long resourceId) throws Exception {
        // Any type other than APPLICATION suspends just that one monitor.
        List<Long> ids = ResourceType.APPLICATION.equals(resourceType) ? withInstances(List.of(resourceId)) : List.of(resourceId);
        setState(ids, false, MODE_USER);
    }

    public static void unManageAgents(ResourceType resourceType, Long resourceId) throws Exception {
        if (resourceId != null) {
            unManageAgents(resourceType, resourceId.longValue());
        }
    }

    /** Suspends the monitor because auto-scaling retired it; a later agent may take it over. */
    public static void autoscaleUnmanageAgents(ResourceType resourceType, long resourceId) throws Exception {
        List<Long> ids = ResourceType.APPLICATION.equals(resourceType) ? withInstances(List.of(resourceId)) : List.of(resourceId);
        setState(ids, false, MODE_AUTO);
    }

    /** Manages monitors auto-scaling had suspended; true when every one of them was managed again. */
    public static boolean autoscaleManageAgents(Long[] resourceIds) throws Exception {
        if (resourceIds == null || resourceIds.length == 0) {
            return false;
        }
        List<Long> ids = Arrays.asList(resourceIds);
        // Counts the ids that are unmanaged and not suspended by the user; concat puts MODE_USER
        // first to match the STATEMODE placeholder. No instance widening is done here.
        List<Long> suspended = UtilSQL.longs("SELECT RESOURCEID FROM APM_MO WHERE MANAGED = 0 AND STATEMODE <> ? AND RESOURCEID IN (" + UtilSQL.marks(ids.size()) + ")",
                UtilSQL.concat(MODE_USER, ids));
        // All or nothing: ids [5, 6] with 6 suspended by the user give one row, so nothing is
        // changed and false is returned; a duplicated id fails the same way, as it yields one row
        // for two entries.
        if (suspended.size() != ids.size()) {
            APMInsightLogger.getLogger().log(Level.INFO, "Not all of {0} are auto-suspended monitors: {1}", new Object[]{ids, suspended});
            return false;
        }
        // True only when the update touched exactly as many rows as ids were asked for.
        return setState(suspended, true, MODE_NONE) == ids.size();
    }

    /** A host of a host-based licence; refused (APMException) when the licence server does not allow it. */
    public static long createHost(String hostName) throws APMException {
        if (StringUtils.isEmptyString(hostName)) {
            throw new APMException("No host name given");
        }
        // A positive value from isHostAllowed is returned as the host id, with no new row made.
        Long allowed = InsightUtilApi.getLicenseHandler().isHostAllowed(hostName);
        if (allowed != null && allowed > 0) {
            return allowed;
        }
        // Otherwise the licence must answer LICENSE_OK before a host row is created.
        ResponseCode code = InsightUtilApi.getLicenseHandler().isHostLicenseOkToAddNewInstance(hostName);
        if (code != ResponseCode.LICENSE_OK) {
            throw new APMException("The host licence does not allow host " + hostName + " :: " + code);
        }
        long hostId = ApmInsightMOCreater.createHostRow(hostName, false);
        // A non-positive id from createHostRow counts as failure.
        if (hostId <= 0) {
            throw new APMException("Unable to create host " + hostName);
        }
        return hostId;
    }

    /** A child monitor (one function / service instance) of a serverless application; -1 when it cannot be made. */
    public static long createServerlessChild(long applicationId, Map connectInfo) {
        if (applicationId <= 0 || connectInfo == null) {
            return -1L;
        }
        try {
            // The application row must exist; a failed read also gives -1, so callers cannot tell
            // it from a missing application.
            if (UtilSQL.first("SELECT APPLICATIONID FROM APM_APPLICATION WHERE APPLICATIONID = ?", applicationId) == null) {
                return -1L;
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read serverless application " + applicationId, e);
            return -1L;
        }
        // Works on a copy so the caller's map is left as it was; hostname falls back to
        // function.name, then application.name, and stays null when neither is set.
        Map childInfo = new HashMap(connectInfo);
        if (childInfo.get("hostname") == null) {
            Object name = childInfo.get("function.name") != null ? childInfo.get("function.name") : childInfo.get("application.name");
            childInfo.put("hostname", name);
        }
        return ApmInsightMOCreater.checkAndCreateInstance(applicationId, childInfo, -1L, false, false);
    }

    /** The application with this name; -1 when there is none. */
    public static long isApplicationExist(String applicationName) {
        try {
            // ORDER BY makes the lowest id win when several applications share the name; a read
            // error also gives -1, the same as not found.
            Object id = UtilSQL.first("SELECT APPLICATIONID FROM APM_APPLICATION WHERE APPLICATIONNAME = ? ORDER BY APPLICATIONID", applicationName);
            return id == null ? -1L : ((Number) id).longValue();
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to look up application " + applicationName, e);
            return -1L;
        }
    }

    /** Renames the application; false when the name is taken or there is no such application. */
    public static boolean renameAPMApplication(Long applicationId, String newName) {
        if (applicationId == null || StringUtils.isEmptyString(newName)) {
            return false;
        }
        // The name must be free or already held by this application, so renaming to the current
        // name passes.
        long existing = isApplicationExist(newName);
        if (existing != -1 && existing != applicationId) {
            return false;
        }
        try {
            int updated = UtilSQL.update("UPDATE APM_APPLICATION SET APPLICATIONNAME = ? WHERE APPLICATIONID = ?", newName, applicationId);
            // The APM_MO name is only updated when exactly one application row was renamed, which
            // keeps both names in step.
            if (updated == 1) {
                UtilSQL.update("UPDATE APM_MO SET RESOURCENAME = ?, DISPLAYNAME = ? WHERE RESOURCEID = ?", newName, newName, applicationId);
                return true;
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to rename application " + applicationId, e);
        }
        return false;
    }

    /** Application id -> its agent-config profile id (applications without one are left out). */
    public static HashMap<Long, Long> getAssociatedAPMKeyTxnConfigProfileIdForApplication(List<Long> applicationIds) {
        HashMap<Long, Long> result = new HashMap<>();
        if (applicationIds == null || applicationIds.isEmpty()) {
            return result;
        }
        try {
            // A later row with the same APPLICATIONID overwrites the earlier profile id; on an
            // error the map built so far is returned.
            for (Object[] row : UtilSQL.rows("SELECT APPLICATIONID, PROFILEID FROM APM_AGENT_CONFIG_PROFILE_APP WHERE APPLICATIONID IN (" + UtilSQL.marks(applicationIds.size()) + ")",
                    UtilSQL.values(applicationIds))) {
                result.put(((Number) row[0]).longValue(), ((Number) row[1]).longValue());
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read the config profiles of applications " + applicationIds, e);
        }
        return result;
    }
}
