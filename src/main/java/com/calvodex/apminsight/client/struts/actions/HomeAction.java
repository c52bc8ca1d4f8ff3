/*
 * Builds the home screen from every application that APMInsightDBUtil returns, each with the first
 * apdex and response time row that HomeActionHelper reads for the request's window. getRequestInfo
 * picks a default view URI when the request names none. show collects the rows into a map keyed by
 * application id and stores both the list and the map as request attributes.
 */
package com.calvodex.apminsight.client.struts.actions;

import com.calvodex.apminsight.client.struts.actionhelpers.HomeActionHelper;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.me.apminsight.client.api.APMInsightBaseAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Home screen: every application with its apdex and response time over the view's time window.
 * Attributes: "applications" (List of ApplicationInfo) and "homeValues" (application id ->
 * {ApdexInfo or null, RTInfo or null}). Without a view URI the last hour of all applications is shown.
 */
public class HomeAction extends APMInsightScreenAction {

    static final String DEFAULT_VIEW_URI = "/apminsight/app";
    static final String QUERY_NAME = "get.apdexrtvalues.home";

    @Override
    RequestInfo getRequestInfo(HttpServletRequest request) {
        // The default is used only when both the "uri" parameter and the path info are empty; if
        // either is present, the superclass builds the request info.
        if (StringUtils.isEmptyString(request.getParameter("uri")) && StringUtils.isEmptyString(request.getPathInfo())) {
            try {
                return APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, DEFAULT_VIEW_URI, null);
            } catch (Exception e) {
                // The checked failure is wrapped, with the default URI in the message and the
                // original exception kept as the cause.
                throw new IllegalArgumentException("Invalid view URI " + DEFAULT_VIEW_URI, e);
            }
        }
        return super.getRequestInfo(request);
    }

    @Override
    ActionForward show(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response, RequestInfo requestInfo)
            throws Exception {
        List<ApplicationInfo> applications = new ArrayList<>(APMInsightDBUtil.getAllApplicationInfo().values());
        // A LinkedHashMap keeps the entries in the same order as the applications list.
        Map<Long, Object[]> homeValues = new LinkedHashMap<>();
        // The try wraps the whole loop, so a failure for one application ends the loop:
        // applications read before it keep their entries and later ones get none.
        try {
            for (ApplicationInfo appInfo : applications) {
                List<Object[]> values = HomeActionHelper.getApdexAndRTValues(appInfo, requestInfo, QUERY_NAME);
                // An application with no rows still gets an entry, new Object[2], which holds
                // {null, null}. Otherwise only the first row is kept.
                homeValues.put(appInfo.getApplicationId(), values.isEmpty() ? new Object[2] : values.get(0));
            }
        } catch (Exception e) {
            setError(request, "homeValues", e);
        }
        // Both attributes are set even after an error, so the page receives whatever values were
        // collected.
        request.setAttribute("applications", applications);
        request.setAttribute("homeValues", homeValues);
        return mapping.findForward(SUCCESS);
    }
}
