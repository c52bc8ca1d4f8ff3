/*
 * Builds the per-instance data maps for an application, the localized agent and service upgrade
 * messages, and an instance's decoded environment settings. The getAllInstancesData overloads all
 * end in the four-argument version. That version loads apdex/RT rows and Java CPU figures once per
 * application, then builds one map per instance. The upgrade-message methods read each instance's
 * cached upgrade status and pick a message key from the status code, instance type and agent
 * version, falling back to a manual-update prompt. getEnvironmentInfo reads one stored column,
 * decrypts it, parses it as JSON and normalizes the keys.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.client.struts.bean.AvailabilityHealthInfo;
import com.calvodex.apminsight.common.agentupgrade.AgentUpgradeStatus;
import com.calvodex.apminsight.common.agentupgrade.AgentUpgradeStatusCode;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.attributes.AvailabilityState;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.APMInsightAPIConstants;

import java.sql.Clob;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class InstanceDataHelper extends BaseDataHelper{


    /**
     * Uses an empty docker list and keeps suspended instances.
     */
    public static List<Map<String,Object>> getAllInstancesData(ApplicationInfo appInfo, RequestInfo requestInfo){
        return getAllInstancesData(appInfo,requestInfo, new ArrayList<Long>(), false);
    }

    /**
     * Uses an empty docker list, so no instance gets an actual_host entry.
     */
    public static List<Map<String,Object>> getAllInstancesData(ApplicationInfo appInfo, RequestInfo requestInfo, boolean excludeSuspendedAutoScaleIns){
        return getAllInstancesData(appInfo,requestInfo, new ArrayList<Long>(), excludeSuspendedAutoScaleIns);
    }

    /**
     * A null docker list becomes an empty one, so the contains check in the main overload never
     * sees null.
     */
    public static List<Map<String,Object>> getAllInstancesData(ApplicationInfo appInfo, RequestInfo requestInfo, List<Long> dockerInstances){
        return getAllInstancesData(appInfo,requestInfo, dockerInstances != null ? dockerInstances : new ArrayList<Long>(), false);
    }

    /**
     * Returns one map per instance, in the order of appInfo.getInstanceIds(), with instance_info,
     * availability_health_info and show_instance_port_number entries, plus apdex/RT entries when
     * they are requested. Any exception is logged as SEVERE and the maps built up to that point
     * are returned.
     */
    public static List<Map<String,Object>> getAllInstancesData(ApplicationInfo appInfo, RequestInfo requestInfo, List<Long> dockerInstances, boolean excludeSuspendedAutoScaleIns){
        List<Map<String, Object>> allInstancesDataOfApplication = new ArrayList<>();
        try {
            Map<Long, Object> rows = null;
            boolean isJavaApp = appInfo.isJavaApp();
            // CPU figures are fetched only for Java apps. For other apps this stays null and a
            // constant 0.0 is passed instead, so it is never read when null.
            Map<Long, Object> cpuUsageRow = isJavaApp ? JVMDataHelper.getCPUUtilForInstanceSplitup(requestInfo, appInfo) : null;
            // Any request URL that contains the info key's enum name (the substring "info") skips
            // the apdex/RT query and its entries entirely.
            boolean includeApdexRt = !requestInfo.getRequestUrl().contains(APMInsightAPIConstants.COMMON_DATA_KEYS.info.name());
            boolean showInsPortNum = APMInsightDBUtil.getAgentConfigForApplicationId(appInfo.getApplicationId()).isShowInstancePortNumber();
            if (includeApdexRt) {
                // One query for the whole application returns rows keyed by instance id, and each
                // instance reads its row in the loop.
                rows = getApdexAndRTDataRows(appInfo, requestInfo, "get.apdexrtvalues.forins");
            }
            for (Long eachInstanceId : appInfo.getInstanceIds()) {
                AvailabilityHealthInfo availabilityHealthInfo = new AvailabilityHealthInfo(eachInstanceId, ResourceType.INSTANCE);
                // With the flag false every instance is kept. With it true, only instances whose
                // availability status differs from SUSPENDED's numeric form are kept.
                if (!excludeSuspendedAutoScaleIns || availabilityHealthInfo.getStatus() != AvailabilityState.SUSPENDED.getNumericalForm()) {
                    Map<String, Object> instanceData = new HashMap<>();
                    InstanceInfo instanceInfo = appInfo.getInstanceInfoById(eachInstanceId);
					// The application name is set before getDataAsJSON so that it appears in the
					// serialized instance JSON.
					instanceInfo.setApplicationName(appInfo.getApplicationName());
					JSONObject instanceInfoJson = instanceInfo.getDataAsJSON(true);
                    // Only ids listed in dockerInstances get actual_host, which is derived from
                    // the instance's host.
                    if (dockerInstances.contains(eachInstanceId)) {
                        instanceInfoJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.actual_host.name(),InsightUtilApi.getServerNameForDocker(instanceInfo.getHost()));
                    }

                    instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.instance_info.name(), instanceInfoJson);
                    instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.availability_health_info.name(),
                            availabilityHealthInfo.getDataAsJSON(true));
                    instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.show_instance_port_number.name(),showInsPortNum);
                    if (includeApdexRt) {
                        // An instance with no row gets null here, and that null is passed on
                        // unchanged.
                        Object[] apdexRTValues = (Object[]) rows.get(eachInstanceId);
                        // Java apps use the instance's CPU value; every other app uses 0.0.
                        instanceData.putAll(constructApdexAndRTData(apdexRTValues, isJavaApp ? cpuUsageRow.get(eachInstanceId) : 0.0d));
                    }
                    allInstancesDataOfApplication.add(instanceData);
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Couldn't fetch instance splitup.", e);
        }
        return allInstancesDataOfApplication;
    }
	
	/**
	 * With no cached status, a manual-update prompt goes under alert_message, but only when
	 * auto-upgrade is off; otherwise nothing is added. With a cached status, the built message
	 * goes under message.
	 */
	public static void setAgentUpgradeStatusMessage(Map<String, Object> instanceData, InstanceInfo instanceInfo,  Integer agentAvailabilityState){
        AgentUpgradeStatus agentUpgradeStatus = APMInsightUtil.getUpgradeStatusFromCache(instanceInfo.getInstanceId());
        if(agentUpgradeStatus == null){
            if(!isAutoupgradeEnabledForAgent(instanceInfo.getInstanceId())){
                instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.alert_message.name(),getManualUpdateLink(instanceInfo,agentAvailabilityState) );
            }
		}else{
			instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.message.name(),constructUpgradeStatusMessage(agentUpgradeStatus,instanceInfo,agentAvailabilityState));
        }
	}
	
	/**
	 * Only PHP, PHP_WINDOWS, PYTHON, GO and DOTNET_CORE instances get a support link. Every other
	 * type gets no service_update entry. The message is filled with the instance's service
	 * version, the link and the current service version.
	 */
	public static void setServiceUpgradeStatusMessage(Map<String, Object> instanceData, InstanceInfo instanceInfo, Integer agentAvailabilityState){
        String currVersion = InsightUtilApi.getServiceCurrentVersion();
        InstanceType insType = instanceInfo.getiType();
        String supportLink=null;
        if (insType == InstanceType.PHP){
            supportLink = I18NHandlerApi.getString("apminsight.agent.php.linux.link");
        }else if(insType == InstanceType.PHP_WINDOWS){
            supportLink = I18NHandlerApi.getString("apminsight.agent.php.windows.link");
        }else if(insType == InstanceType.PYTHON){
            supportLink = I18NHandlerApi.getString("apminsight.agent.python.link");
        }else if(insType == InstanceType.GO){
            supportLink = I18NHandlerApi.getString("apminsight.agent.go.link");
        }else if(insType == InstanceType.DOTNET_CORE){
            supportLink = I18NHandlerApi.getString("apminsight.agent.dotnet.core.linux.link");
        }
        if(supportLink!=null){
            String manualUpdateLink= I18NHandlerApi.getString("apminsight.agent.update.service.msg", instanceInfo.getServiceVersion(), supportLink, currVersion);
	        instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.service_update.name(),manualUpdateLink);
        }
	}
	/**
	 * Starts with the "update available" text for the type's current agent version. Status codes
	 * with no case here, such as SCHEDULE_CANCELLED, keep that default, and so does an instance
	 * with no cached status.
	 */
	public static String getAgentUpgradeStatusMessage(InstanceInfo insInfo){
		String message = I18NHandlerApi.getString("apminsight.agent.upgrade.status.message.update.available",insInfo.getiType().getCurrentAgentVersion());
		AgentUpgradeStatus agentUpgradeStatus = APMInsightUtil.getUpgradeStatusFromCache(insInfo.getInstanceId());
		if(agentUpgradeStatus != null){
			InstanceType insType = insInfo.getiType();
			AgentUpgradeStatusCode statusCode = agentUpgradeStatus.getAgentUpgradeStatusCode();
			switch(statusCode){
				case DOWNLOAD_SUCCESS:
					message = I18NHandlerApi.getString(insType.getAgentDownloadSuccessMessage());
					break;
				case UPDATE_SCHEDULED:
					// The scheduled text always uses the dotnet key, whatever the instance type,
					// filled with the cached schedule time.
					message = I18NHandlerApi.getString("apminsight.agent.upgrade.status.message.updatescheduled.dotnet",APMInsightUtil.getUpdateScheduleTimeFromCache(insInfo.getInstanceId()));
					break;
				case ERROR_OCCURRED:
					message = I18NHandlerApi.getString("apminsight.agent.upgrade.status.message.erroroccurred");
					break;
				case ERROR_INVALID_SCHEDULE:
					message = I18NHandlerApi.getString("apminsight.agent.upgrade.status.message.scheduleinvalid");
					break;
				case AGENT_REQUEST:
				case UPDATE_AGENT:
					message = I18NHandlerApi.getString(statusCode.getStatusMessageKey());
					break;
			}
		}
		return message;
	}
	
	/**
	 * Builds dialog-style messages whose arguments are titles, cancel/confirm labels and the
	 * instance id. Codes without a case return an empty string.
	 */
	private static String constructUpgradeStatusMessage(AgentUpgradeStatus agentUpgradeStatus, InstanceInfo instanceInfo, Integer agentAvailabilityState){
		AgentUpgradeStatusCode agentUpgradeStatusCode = agentUpgradeStatus.getAgentUpgradeStatusCode();
		String message = "";
		InstanceType iType = instanceInfo.getiType();
		switch(agentUpgradeStatusCode){
			case DOWNLOAD_SUCCESS:
				message = I18NHandlerApi.getString(iType.getAgentDownloadSuccessMessage());
				break;
			case UPDATE_SCHEDULED:
				String messageKey = "apminsight.agentupdate.manual.cancel.schedule";
				// The cancel-schedule text depends on whether the instance's agent has
				// auto-upgrade enabled.
				if(isAutoupgradeEnabledForAgent(instanceInfo.getInstanceId())){
					messageKey = "apminsight.agentupdate.auto.cancel.schedule";
				}
				message = I18NHandlerApi.getString(agentUpgradeStatusCode.getStatusMessageKey(),APMInsightUtil.getUpdateScheduleTimeFromCache(instanceInfo.getInstanceId()),I18NHandlerApi.getString("apminsight.agent.update.cancel.title"),I18NHandlerApi.getString(messageKey),I18NHandlerApi.getString("apminsight.confirm.cancel"),I18NHandlerApi.getString("apminsight.confirm.update"),instanceInfo.getInstanceId());
				break;
			case ERROR_OCCURRED:
				// The retry key with a time is used for .NET types other than DOTNET_CORE, and for
				// DOTNET_CORE at 6.8 or above; every other case uses the without-time key. For
				// example, DOTNET_CORE 6.5 gets the without-time key and DOTNET_CORE 7.0 gets the
				// time key.
				message = I18NHandlerApi.getString(agentUpgradeStatusCode.getStatusMessageKey(),I18NHandlerApi.getString("apminsight.agent.upgrade.status.error.title"),agentUpgradeStatus.getStatusMessage(),isDateTimePickerSupported(instanceInfo),instanceInfo.getInstanceId(),I18NHandlerApi.getString("apminsight.confirm.cancel"),I18NHandlerApi.getString("apminsight.confirm.update"),I18NHandlerApi.getString((iType.isDotnet() && (!iType.equals(InstanceType.DOTNET_CORE) || instanceInfo.getAgentVersion() >= 6.8f))?"apminsight.agentupdate.retry.message":"apminsight.agentupdate.retry.message.without.time"));
				break;
			case ERROR_INVALID_SCHEDULE:
				message = I18NHandlerApi.getString(agentUpgradeStatusCode.getStatusMessageKey(),I18NHandlerApi.getString("apminsight.agent.update.action.title"),I18NHandlerApi.getString("apminsight.agentupdate.configure.scheduletime"),I18NHandlerApi.getString("apminsight.confirm.cancel"),I18NHandlerApi.getString("apminsight.confirm.update"),instanceInfo.getInstanceId());
				break;
			case AGENT_REQUEST:
			case UPDATE_AGENT:
				message = I18NHandlerApi.getString(agentUpgradeStatusCode.getStatusMessageKey());
				break;
			case SCHEDULE_CANCELLED:
				// A cancelled schedule shows the same manual-update prompt as an instance with no
				// cached status.
				message = getManualUpdateLink(instanceInfo,agentAvailabilityState);
				break;
		}
		return message;
	}
	/**
	 * agentAvailabilityState is unboxed for the comparison, so it must not be null. A state of 0
	 * selects the agent-not-available alert, and the picker then stays off.
	 */
	private static String getManualUpdateLink(InstanceInfo instanceInfo, Integer agentAvailabilityState){
		boolean showDateTimePicker = false;
		String upgradeConfirmMessageKey;
        if(agentAvailabilityState == 0){
            upgradeConfirmMessageKey = "apminsight.agentupdate.agentnotavailable.alert";
        }
        else {
            upgradeConfirmMessageKey = instanceInfo.getiType().getAgentUpdateConfirmMessage();
            // For .NET types other than DOTNET_CORE, a version below 2.1 switches to the
            // old-version key with no picker. For example, 2.0 gets the old-version key and 3.0
            // keeps the type's key with the date-time picker on.
            if (instanceInfo.getiType().isDotnet() && !instanceInfo.getiType().equals(InstanceType.DOTNET_CORE)) {
                if (instanceInfo.getAgentVersion() < 2.1f) {
                    upgradeConfirmMessageKey = "apminsight.confirm.update.instances.net.oldversion";
                } else {
                    showDateTimePicker = true;
                }
            }
        }
        // DOTNET_CORE below 6.8 returns a version alert plus the knowledge-base URL and ignores
        // the key and picker chosen above, even when the agent is unavailable.
        if(instanceInfo.getiType().equals(InstanceType.DOTNET_CORE) && instanceInfo.getAgentVersion()<6.8f){
            return I18NHandlerApi.getString("apminsight.version.update.alert.msg", I18NHandlerApi.formatDecimal(instanceInfo.getAgentVersion()),I18NHandlerApi.formatDecimal(instanceInfo.getiType().getCurrentAgentVersion()))+InsightUtilApi.getAgentUpdateKbUrl(instanceInfo);
        }
        return I18NHandlerApi.getString("apminsight.agent.update.action.msg", I18NHandlerApi.formatDecimal(instanceInfo.getAgentVersion()),I18NHandlerApi.getString("apminsight.agent.update.action.title"),I18NHandlerApi.getString(upgradeConfirmMessageKey),I18NHandlerApi.getString("apminsight.confirm.cancel"),I18NHandlerApi.getString("apminsight.confirm.update"),instanceInfo.getInstanceId(),showDateTimePicker,I18NHandlerApi.formatDecimal(instanceInfo.getiType().getCurrentAgentVersion()));
	}
	/**
	 * Only .NET agents at 2.1 or above qualify. Among them, it returns true when auto-upgrade is
	 * off and the type is not DOTNET_CORE or is above 6.8, or when the type is DOTNET_CORE at
	 * exactly 6.8 whatever the auto-upgrade setting. For example, DOTNET_CORE 7.0 with
	 * auto-upgrade on gives false, and 6.8 with auto-upgrade on gives true.
	 */
	private static boolean isDateTimePickerSupported(InstanceInfo iInfo){
		if(iInfo.getiType().isDotnet() && iInfo.getAgentVersion()>=2.1f){
            boolean isAutoUpgradeEnabled=isAutoupgradeEnabledForAgent(iInfo.getInstanceId());
                if ((!isAutoUpgradeEnabled && ((!iInfo.getiType().equals(InstanceType.DOTNET_CORE) || iInfo.getAgentVersion() > 6.8f)))
                        || (iInfo.getiType().equals(InstanceType.DOTNET_CORE) && iInfo.getAgentVersion() == 6.8f)
                   ) {
                return true;
            }
		}
		return false;
	}

    /**
     * Reads the agent config on every call, so several message paths may look it up more than once
     * per instance.
     */
    private static boolean isAutoupgradeEnabledForAgent(long instanceId){
        return APMInsightDBUtil.getAgentConfigForInstanceId(instanceId).isAutoupgradeEnabled();
    }

    /**
     * Returns keys with spaces and hyphens removed, mapped to the string form of each value.
     * Returns an empty map when the stored JSON object has no keys.
     */
    public static HashMap getEnvironmentInfo(long resourceId){

        HashMap<String,Object> envInfoHasMap=new HashMap<>();
        try {
            String query = SQLQueryAPI.getSQLString("get.appenvironment.byins", new Object[]{resourceId});
            String envStr = "";
            Object envObj = SQLQueryAPI.getResultFromColumn(query, 1, null, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            // A CLOB is read whole: getSubString takes a 1-based start and the length is narrowed
            // to int.
            if (envObj instanceof Clob) {
                envStr = ((Clob) envObj).getSubString(1, new Long(((Clob) envObj).length()).intValue());
            } else {
                envStr = (String) envObj;
            }
            //Decryption
            envStr = InsightUtilApi.getDecryptedValue(resourceId,envStr);
            JSONObject envInfo = null;
            // The decrypted text must parse to a JSON object. Anything else throws inside the try,
            // is logged as WARNING, and yields an empty map.
            envInfo=(JSONObject)new JSONParser().parse((envStr).trim());
            if(!envInfo.keySet().isEmpty()){
                Iterator<String> envIterator=envInfo.keySet().iterator();
                while(envIterator.hasNext()){
                    String configKey=envIterator.next();
                    // Spaces and hyphens are removed from each key, so "Java Home" becomes
                    // "JavaHome" and "os-name" becomes "osname". Keys that match after stripping
                    // overwrite each other in the JSON object's iteration order. A null value
                    // throws here, leaving only the entries added before it.
                    envInfoHasMap.put(configKey.replaceAll("[ -]",""),envInfo.get(configKey).toString());
                }
            }
        } catch (Exception e) {
            // Failures are logged at WARNING rather than SEVERE, and whatever entries were added
            // before the failure are still returned.
            APMInsightLogger.getClientLogger().log(Level.WARNING,"Unable to fetch environment info", e);
        }
        return envInfoHasMap;
    }
}
