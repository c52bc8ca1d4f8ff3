/*
 * Reports, as JSON, which kinds of transaction data exist for one application or for every
 * application. When the request carries a positive scope id, the result is a single JSONObject.
 * Otherwise the result is a list holding one such object per application id. Each object holds the
 * id, two flags from TxnDataHelper.isBackGroundApplication and two flags from
 * TxnDataHelper.hasTxnData for web and background transactions.
 */
package com.me.apminsight.client.api;

import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.TxnDataHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class MonitorDataAvailabilityAPI extends APMInsightBaseAPI {

    /**
     * Parses the URI against the view URL pattern inherited from the base class, then follows the
     * same path as the RequestInfo overload.
     */
    public static Object getMonitorDataAvailability(String requestURI) throws Exception {
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN,requestURI);
        return getMonitorDataAvailability(requestInfo);
    }

    public static Object getMonitorDataAvailability(RequestInfo requestInfo) throws Exception {
        // In the scoped branch the id written is the scope id, but every flag is computed for the
        // request's application id, which is unboxed and so must be non-null here.
        if (requestInfo.getScopeId() > 0L) {
            Long applicationId = requestInfo.getApplicationId();
            JSONObject dataAvailability = new JSONObject();
            dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.id, requestInfo.getScopeId());
            // Both flags call the same helper and differ only in the trailing Boolean argument.
            dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.is_apdex_available, TxnDataHelper.isBackGroundApplication(requestInfo, applicationId.longValue(), Boolean.TRUE));
            dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.is_background, TxnDataHelper.isBackGroundApplication(requestInfo, applicationId.longValue(), Boolean.FALSE));
            // These two keys are stored by their enum names, while the keys above are stored as
            // the enum constants themselves; web is queried with false and background with true.
            dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.has_web.name(), TxnDataHelper.hasTxnData(requestInfo, applicationId, false));
            dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.has_background.name(), TxnDataHelper.hasTxnData(requestInfo, applicationId, true));
            return dataAvailability;
        } else {
            // Objects are added in the order the ids are returned, and no ids gives an empty list.
            List<Long> applicationIdList = InsightUtilApi.getAllApplicationIds();
            List<Object> dataAvailabilityList = new ArrayList<>();
            for(Long applicationId : applicationIdList) {
                JSONObject dataAvailability = new JSONObject();
                dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.id, applicationId);
                dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.is_apdex_available, TxnDataHelper.isBackGroundApplication(requestInfo, applicationId.longValue(), Boolean.TRUE));
                dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.is_background, TxnDataHelper.isBackGroundApplication(requestInfo, applicationId.longValue(), Boolean.FALSE));
                dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.has_web.name(), TxnDataHelper.hasTxnData(requestInfo, applicationId, false));
                dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.has_background.name(), TxnDataHelper.hasTxnData(requestInfo, applicationId, true));
                dataAvailabilityList.add(dataAvailability);
            }
            return dataAvailabilityList;
        }
    }
}
