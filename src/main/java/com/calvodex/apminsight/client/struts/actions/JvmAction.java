package com.calvodex.apminsight.client.struts.actions;

import com.calvodex.apminsight.client.struts.actionhelpers.JvmActionHelper;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ResourceType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * JVM screen of an application (its instances together) or an instance: latest JVM values
 * ("jvmInfo"), averages over the window ("jvmMetrics"), the first heap / non-heap pool row
 * ("heapPool", "nonHeapPool"), garbage collectors ("gcList", sorted by parameter "sortby"), the
 * minutes of one collector (parameter "gcname": "gcRawData"), threads ("threadDetails",
 * "dlThreads"); for an instance also its environment ("jvmEnvironment", "javaArgs", "paths").
 */
public class JvmAction extends APMInsightScreenAction {

    /** The sort attributes JvmActionHelper.getSortedGCList knows (the first is the default). */
    static final List<String> GC_SORT_ATTRIBUTES = Arrays.asList("TotalTime", "TotalCollections", "CurrentCollections", "CurrentTime");

    @Override
    ActionForward show(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response, RequestInfo requestInfo)
            throws Exception {
        ApplicationInfo appInfo = JvmActionHelper.getApplicationInfo(requestInfo, request);
        // After sendError the response is committed, so no forward is returned.
        if (appInfo == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No application for " + requestInfo.getRequestUrl());
            return null;
        }
        request.setAttribute("appInfo", appInfo);
        request.setAttribute("jvmInstances", JvmActionHelper.setAttributesForJvmInsSplitUp(mapping, form, request, response));
        request.setAttribute("jvmInfo", JvmActionHelper.getJvmInfo(requestInfo));
        request.setAttribute("jvmMetrics", JvmActionHelper.getJvmMetrics(requestInfo));
        request.setAttribute("heapPool", JvmActionHelper.getMemoryPoolDetails(requestInfo, "heap"));
        request.setAttribute("nonHeapPool", JvmActionHelper.getMemoryPoolDetails(requestInfo, "nonheap"));

        // A missing or unknown "sortby" falls back to the first attribute. The match ignores case,
        // but the canonical spelling is passed on, so the helper only ever sees a known name.
        String sortBy = GC_SORT_ATTRIBUTES.get(0);
        for (String attribute : GC_SORT_ATTRIBUTES) {
            if (attribute.equalsIgnoreCase(request.getParameter("sortby"))) {
                sortBy = attribute;
            }
        }
        request.setAttribute("sortby", sortBy);
        List<Object[]> gcList = JvmActionHelper.getSortedGCList(sortBy, "TableView", requestInfo);
        request.setAttribute("gcList", gcList);
        // only a collector of the list: the name goes into the query text
        String gcName = request.getParameter("gcname");
        // A missing "gcname" never matches, because equals(null) is false. Only a name from the
        // list reaches the raw-data query. A name listed twice is queried twice and the last
        // result wins.
        for (Object[] gc : gcList) {
            if (gc[0] != null && gc[0].equals(gcName)) {
                request.setAttribute("gcname", gcName);
                request.setAttribute("gcRawData", JvmActionHelper.getGCRawDataList(gcName, requestInfo));
            }
        }
        request.setAttribute("threadDetails", JvmActionHelper.getThreadDetails(requestInfo));
        request.setAttribute("dlThreads", JvmActionHelper.getDlThreadDetails(requestInfo));

        // Environment, arguments and paths exist only for an instance scope.
        if (requestInfo.getScope().equals(ResourceType.INSTANCE)) {
            HashMap environment = JvmActionHelper.getJvmEnvironment(requestInfo.getScopeId());
            request.setAttribute("jvmEnvironment", environment);
            request.setAttribute("javaArgs", JvmActionHelper.getJavaArgsAsList(environment));
            Map<String, List> paths = new LinkedHashMap<>();
            for (Object key : environment.keySet()) {
                // Any key ending in "path", in any case (e.g. "java.class.path"), is split into a
                // list. Entries follow the environment map's iteration order.
                if (key.toString().toLowerCase().endsWith("path")) {
                    paths.put(key.toString(), JvmActionHelper.getPathAsList(environment, key.toString()));
                }
            }
            request.setAttribute("paths", paths);
        }
        return mapping.findForward(SUCCESS);
    }
}
