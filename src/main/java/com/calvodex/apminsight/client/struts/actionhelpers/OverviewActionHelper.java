/*
 * Fills a servlet request with the attributes an overview view reads: the parsed RequestInfo, the
 * user-specific application info, action links, a recovery hash string, overall apdex and
 * response-time values and, for application scope, a per-instance split-up.
 * setOverviewAttributesToRequestObj runs these steps in order and stores requestInfo and appInfo
 * first, so setAttributesForInsSplitUp can reuse them. A separate path,
 * setAgentUpgradeStatusMessage, turns an instance's cached agent-upgrade status into a localized
 * message, or falls back to a manual-update prompt, with branches on instance type and the agent
 * versions 2.1 and 6.8.
 */
package com.calvodex.apminsight.client.struts.actionhelpers;

import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.agentupgrade.AgentUpgradeStatus;
import com.calvodex.apminsight.common.agentupgrade.AgentUpgradeStatusCode;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class OverviewActionHelper extends APMinsightBaseActionHelper
{

    /**
     * A failure while loading appInfo, links or the hash is logged and swallowed, so the apdex and
     * split-up steps still run; attributes after the failing call in the try block are then
     * absent.
     */
    public static void setOverviewAttributesToRequestObj(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        RequestInfo requestInfo = getRequestInfo(request);
        request.setAttribute("requestInfo", requestInfo);
        APMInsightLogger.getClientLogger().log(Level.INFO,"request info = "+requestInfo.toString());
        ApplicationInfo appInfo = null;
        try
        {
            appInfo = getApplicationInfo(requestInfo, request);
            request.setAttribute("appInfo", appInfo);
            request.setAttribute("actionLinks", ActionsMenuHelper.getActionLinks());
            // The hash is the scope's initial, "/O/", the resource id and the time-window id:
            // APPLICATION scope, resource 12 and window id 3 give "A/O/12/TW=3", and a non-empty
            // un parameter "x1" extends it to "A/O/12/TW=3/un=x1".
            StringBuilder recoverEmptyHash = new StringBuilder().append(requestInfo.getScope().name().charAt(0)).append("/O/").append(requestInfo.getResourceId()).append("/TW=").append(requestInfo.getTimeWindow().getId());
			String un = request.getParameter("un");
			if(!StringUtils.isEmptyString(un)) recoverEmptyHash = recoverEmptyHash.append('/').append("un="+un);
			request.setAttribute("recoverEmptyHash", recoverEmptyHash.toString());
        }
        catch(Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception while fetching appInfo and actionLinks",e);
        }
        // Outside the try block, so apdex and response-time values are set even when the
        // application lookup failed.
        setOverallApdexRTvalues(request,requestInfo);
        if(requestInfo.getScope().equals(ResourceType.APPLICATION)) {
        	setAttributesForInsSplitUp(mapping, form, request, response);
        }
       
    }
    
	/**
	 * Index 0 of the returned pair holds apdex values and index 1 response-time values; a null
	 * request or requestInfo leaves the request untouched.
	 */
	public static void setOverallApdexRTvalues(HttpServletRequest request ,RequestInfo requestInfo) {
		if( request != null && requestInfo !=null) {
			Object[] apdexandRTValues = getApdexAndRTvalues(requestInfo.getResourceId(),requestInfo);
			request.setAttribute("apdexValues", apdexandRTValues[0]);
	        request.setAttribute("rtValues", apdexandRTValues[1]);
		}
	}

	
	public static void setAttributesForInsSplitUp(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// Reuses the attributes already stored by setOverviewAttributesToRequestObj; when called
		// on its own, it resolves them here from the request.
		RequestInfo requestInfo = (RequestInfo)request.getAttribute("requestInfo");
		ApplicationInfo appInfo = (ApplicationInfo)request.getAttribute("appInfo");
		if(requestInfo == null) {
			requestInfo = getRequestInfo(request);
		}
		if(appInfo == null) {
			// A lookup failure is only logged, leaving appInfo null so the split-up below is
			// skipped.
			try{
				appInfo = getApplicationInfo(requestInfo, request);
			}catch(Exception e) {
				APMInsightLogger.getClientLogger().log(Level.WARNING, "Exception occured while fetching application info from the request");
			}
			
		}
		if(requestInfo.getScope().equals(ResourceType.APPLICATION) && appInfo!=null && requestInfo != null) { //fetch these only in application overview
			APMInsightLogger.getClientLogger().log(Level.INFO, "request info = "+requestInfo.toString());
			request.setAttribute("instanceSplitup", getApdexRTValuesByInstanceForApp(requestInfo, appInfo));
		}
	}
	
	/**
	 * The resource id is the scoped entity when the resource type equals the scope, otherwise its
	 * parent id is; an instance id is mapped to its application, an application id is used as is,
	 * and any other scope leaves appId at 0 for the DB lookup.
	 */
	public static ApplicationInfo getApplicationInfo(RequestInfo rInfo, HttpServletRequest request)throws Exception
    {

        long id = rInfo.getResourceType().equals(rInfo.getScope()) ? rInfo.getResourceId() : rInfo.getParentId();
        ResourceType scope = rInfo.getScope();
        long appId = 0;
        if(scope.equals(ResourceType.INSTANCE))
        {
            appId = APMInsightDBUtil.getAppIdForInsId(id);
        }
        else if(scope.equals(ResourceType.APPLICATION))
        {
            appId = id;
        }
        return APMInsightClientUtilAPI.getUserSpecificAppInfo(rInfo, APMInsightDBUtil.getApplicationInfo(appId));
    }
	
	private static boolean isAutoupgradeEnabledForAgent(long instanceId)
	{
	    return APMInsightDBUtil.getAgentConfigForInstanceId(instanceId).isAutoupgradeEnabled();
	}
	
	public static void setAgentUpgradeStatusMessage(HttpServletRequest request, InstanceInfo instanceInfo, Integer agentAvailabilityState)
	{
		// A cached status sets "message"; without one, "alertMessage" is set only for a
		// DOTNET_CORE agent below 6.8 or when auto-upgrade is off, and otherwise neither attribute
		// is set.
		AgentUpgradeStatus agentUpgradeStatus = APMInsightUtil.getUpgradeStatusFromCache(instanceInfo.getInstanceId());
		if (agentUpgradeStatus == null)
		{
		    if (instanceInfo.getiType().equals(InstanceType.DOTNET_CORE) && instanceInfo.getAgentVersion() < 6.8F || !isAutoupgradeEnabledForAgent(instanceInfo.getInstanceId()))
			{
				request.setAttribute("alertMessage", getManualUpdateLink(instanceInfo, agentAvailabilityState));
			}
		}
		else
		{
			request.setAttribute("message", constructUpgradeStatusMessage(agentUpgradeStatus, instanceInfo, agentAvailabilityState));
		}
	}
	
	/**
	 * Fills each status code's message key with titles, button labels, the instance id and, where
	 * needed, the cached schedule time or error text; the codes grouped with default return an
	 * empty string.
	 */
	private static String constructUpgradeStatusMessage(AgentUpgradeStatus agentUpgradeStatus, InstanceInfo instanceInfo, Integer agentAvailabilityState)
	{
		AgentUpgradeStatusCode agentUpgradeStatusCode = agentUpgradeStatus.getAgentUpgradeStatusCode();
		String message = "";
		switch (agentUpgradeStatusCode)
		{
		case DOWNLOAD_SUCCESS:
			message = I18NHandlerApi.getString(instanceInfo.getiType().getAgentDownloadSuccessMessage());
			break;

		case ERROR_OCCURRED:
			message = I18NHandlerApi.getString(agentUpgradeStatusCode.getStatusMessageKey(), 
					I18NHandlerApi.getString("apminsight.agent.upgrade.status.error.title"),
					agentUpgradeStatus.getStatusMessage(),
					isDateTimePickerSupported(instanceInfo), instanceInfo.getInstanceId(),
					I18NHandlerApi.getString("apminsight.confirm.cancel"),
					I18NHandlerApi.getString("apminsight.confirm.update"),
					I18NHandlerApi.getString("apminsight.agentupdate.retry.message")
					);
			break;
		case UPDATE_SCHEDULED:
		    // The cancel-confirmation text depends on the agent's auto-upgrade setting.
		    String messageKey = "apminsight.agentupdate.manual.cancel.schedule";
		    if (isAutoupgradeEnabledForAgent(instanceInfo.getInstanceId())) {
                messageKey = "apminsight.agentupdate.auto.cancel.schedule";
            }
			message = I18NHandlerApi.getString(agentUpgradeStatusCode.getStatusMessageKey(), 
					APMInsightUtil.getUpdateScheduleTimeFromCache(instanceInfo.getInstanceId()),
					I18NHandlerApi.getString("apminsight.agent.update.cancel.title"),
					I18NHandlerApi.getString(messageKey),
					I18NHandlerApi.getString("apminsight.confirm.cancel"),
					I18NHandlerApi.getString("apminsight.confirm.update"),
					instanceInfo.getInstanceId()
					);
			break;
		case SCHEDULE_CANCELLED:
			// After a cancelled schedule the manual update prompt is offered again.
			message = getManualUpdateLink(instanceInfo, agentAvailabilityState);
			break;
		case AGENT_REQUEST:
		case UPDATE_AGENT:
			message = I18NHandlerApi.getString(agentUpgradeStatusCode.getStatusMessageKey());
			break;
		case ERROR_INVALID_SCHEDULE:
		    // Falls through to the shared break below, so the message built here is returned.
		    message = I18NHandlerApi.getString(agentUpgradeStatusCode.getStatusMessageKey(), 
					I18NHandlerApi.getString("apminsight.agent.update.action.title"),
					I18NHandlerApi.getString("apminsight.agentupdate.configure.scheduletime"),
					I18NHandlerApi.getString("apminsight.confirm.cancel"),
					I18NHandlerApi.getString("apminsight.confirm.update"),
					instanceInfo.getInstanceId()
					);
		case AUTO_UPGRADE_SUCCESS:
		case FAIL_NO_MATCHING_VERSION:
		case ERROR_SCHEDULETIME_BEFORE_CT:
		default:
			break;
		}
		return message;
	}

	/**
	 * agentAvailabilityState is unboxed in the comparison, so it must not be null; 0 selects the
	 * agent-not-available text.
	 */
	private static String getManualUpdateLink(InstanceInfo instanceInfo, Integer agentAvailabilityState)
	{
		boolean showDateTimePicker = false;
		String upgradeConfirmMessageKey;
		if (agentAvailabilityState == 0)
		{
			upgradeConfirmMessageKey = "apminsight.agentupdate.agentnotavailable.alert";
		}
		else
		{
			upgradeConfirmMessageKey = instanceInfo.getiType().getAgentUpdateConfirmMessage();
			// Dotnet types other than DOTNET_CORE below 2.1 get the old-version confirmation; from
			// 2.1 on, the prompt enables the date-time picker.
			if (instanceInfo.getiType().isDotnet() && !instanceInfo.getiType().equals(InstanceType.DOTNET_CORE))
			{
				if (instanceInfo.getAgentVersion() < 2.1F) {
					upgradeConfirmMessageKey = "apminsight.confirm.update.instances.net.oldversion";
				}
				else {
					showDateTimePicker = true;
				}
			} 
		}

		// DOTNET_CORE agents below 6.8 get a version alert with the getAgentUpdateKbUrl link
		// appended, so the key and picker flag chosen above are not used for them.
		if (instanceInfo.getiType().equals(InstanceType.DOTNET_CORE) && instanceInfo.getAgentVersion() < 6.8F) {
			return I18NHandlerApi.getString("apminsight.version.update.alert.msg", I18NHandlerApi.formatDecimal(instanceInfo.getAgentVersion()), I18NHandlerApi.formatDecimal(instanceInfo.getiType().getCurrentAgentVersion())) + InsightUtilApi.getAgentUpdateKbUrl(instanceInfo);
		}
		else {
			return I18NHandlerApi.getString("apminsight.agent.update.action.msg",
					I18NHandlerApi.formatDecimal(instanceInfo.getAgentVersion()),
					I18NHandlerApi.getString("apminsight.agent.update.action.title"),
					I18NHandlerApi.getString(upgradeConfirmMessageKey),
					I18NHandlerApi.getString("apminsight.confirm.cancel"),
					I18NHandlerApi.getString("apminsight.confirm.update"),
					instanceInfo.getInstanceId(),
					showDateTimePicker,
					I18NHandlerApi.formatDecimal(instanceInfo.getiType().getCurrentAgentVersion()));
		}
	}
	
	/**
	 * Returns true only for dotnet agents at 2.1 or above that either have auto-upgrade off and
	 * are not DOTNET_CORE or are above 6.8, or are DOTNET_CORE at exactly 6.8; DOTNET_CORE 6.8
	 * gives true whatever the setting, while DOTNET_CORE 7.0 with auto-upgrade on gives false.
	 */
	private static boolean isDateTimePickerSupported(InstanceInfo iInfo) {
        if(iInfo.getiType().isDotnet() && iInfo.getAgentVersion() >= 2.1F)
        {
            boolean isAutoUpgradeEnabled = isAutoupgradeEnabledForAgent(iInfo.getInstanceId());
            if((!isAutoUpgradeEnabled  && (!iInfo.getiType().equals(InstanceType.DOTNET_CORE)||  iInfo.getAgentVersion() > 6.8F)) || (iInfo.getiType().equals(InstanceType.DOTNET_CORE) && iInfo.getAgentVersion() == 6.8F) )
            {
                return true;
            }
        }
        return false;
    }
	
	
    
}
