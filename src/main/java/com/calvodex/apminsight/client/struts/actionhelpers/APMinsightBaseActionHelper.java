package com.calvodex.apminsight.client.struts.actionhelpers;

import com.calvodex.apminsight.client.struts.bean.ApdexInfo;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.me.apminsight.client.api.APMInsightAPIConstants.COMMON_DATA_KEYS;
import com.me.apminsight.client.api.APMInsightBaseAPI;
import com.me.apminsight.client.api.data.helpers.BaseDataHelper;
import com.me.apminsight.client.api.data.helpers.InstanceDataHelper;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Shared part of the screen helpers: the request model of a screen request and the figures that
 * several screens show. A screen request names its view with the request parameter "uri", a view
 * URI of the client API (e.g. /apminsight/app/5/TW=1, see APMInsightBaseAPI); without it the
 * request's path info is taken as the view URI.
 */
public class APMinsightBaseActionHelper {

    public static final String VIEW_URI_PARAM = "uri";

    protected APMinsightBaseActionHelper() {
    }

    public static RequestInfo getRequestInfo(HttpServletRequest request) {
        return getRequestInfo(request, null);
    }

    /**
     * The RequestInfo of the screen's view URI; jsonInput (a JSON object text or null) adds custom
     * values as for the API methods. A request without a view URI, or with one that does not parse,
     * is refused with an IllegalArgumentException.
     */
    public static RequestInfo getRequestInfo(HttpServletRequest request, String jsonInput) {
        String viewUri = request.getParameter(VIEW_URI_PARAM);
        // The "uri" request parameter wins; path info is only the fallback.
        if (StringUtils.isEmptyString(viewUri)) {
            viewUri = request.getPathInfo();
        }
        if (StringUtils.isEmptyString(viewUri)) {
            throw new IllegalArgumentException("The screen request names no view (parameter \"" + VIEW_URI_PARAM + "\")");
        }
        try {
            return APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, viewUri, jsonInput);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid view URI " + viewUri, e);
        }
    }

    /** The metric table of a resource type (metric "db" selects the instance database table). */
    public static DataTableType getDataTableType(ResourceType resourceType, String metric) {
        return BaseDataHelper.getDataTableType(resourceType, metric);
    }

    /** The parent id param of the metric templates for the request (see BaseDataHelper). */
    public static Object getParentIdParam(RequestInfo requestInfo) {
        return BaseDataHelper.getParentIdParam(requestInfo);
    }

    /** The apdex split, or null when it counts no request (nothing to show). */
    protected static ApdexInfo processApdex(ApdexInfo apdex) {
        if (apdex == null) {
            return null;
        }
        // The total of the three counts. 0 + 0 + 0 means no request was counted, so nothing is
        // shown.
        double count = apdex.getSatisfiedCount() + apdex.getToleratingCount() + apdex.getFrustratedCount();
        return count > 0 ? apdex : null;
    }

    /**
     * {apdex values (ApdexInfo or null), response time values (RTInfo or null)} of the resource
     * over the request's time window.
     */
    public static Object[] getApdexAndRTvalues(long resourceId, RequestInfo requestInfo) {
        Map<String, Object> values = BaseDataHelper.getApdexAndRTvalues(resourceId, requestInfo, false, null);
        if (values == null) {
            // There are always two slots, so callers can read index 0 and index 1 without a length
            // check.
            return new Object[] { null, null };
        }
        Object apdex = values.get(COMMON_DATA_KEYS.apdex_data.name());
        // Only an ApdexInfo goes through processApdex; any other value is passed on as it is.
        return new Object[] { apdex instanceof ApdexInfo ? processApdex((ApdexInfo) apdex) : apdex,
                values.get(COMMON_DATA_KEYS.response_time_data.name()) };
    }

    /** One entry per instance of the application: its info, availability and apdex/response time. */
    public static List<Map<String, Object>> getApdexRTValuesByInstanceForApp(RequestInfo requestInfo, ApplicationInfo appInfo) {
        return InstanceDataHelper.getAllInstancesData(appInfo, requestInfo, null);
    }
}
