/*
 * Fills the overview screen through OverviewActionHelper, then reads back the appInfo attribute
 * that call set to choose between a 404 and the page. For an instance scope it also looks up that
 * instance in the application, reads its availability and adds the agent upgrade message. Each
 * value is passed to the view as a request attribute.
 */
package com.calvodex.apminsight.client.struts.actions;

import com.calvodex.apminsight.client.struts.actionhelpers.OverviewActionHelper;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.attributes.AttributeAndThresholdAPI;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Overview of an application or an instance: what OverviewActionHelper sets (appInfo, apdexValues,
 * rtValues, instanceSplitup for an application, recoverEmptyHash) and, for an instance, its agent
 * upgrade message (message / alertMessage).
 */
public class OverviewAction extends APMInsightScreenAction {

    @Override
    ActionForward show(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response, RequestInfo requestInfo)
            throws Exception {
        // This call must come first, because the appInfo read below is taken from the request
        // attribute it sets.
        OverviewActionHelper.setOverviewAttributesToRequestObj(mapping, form, request, response);
        ApplicationInfo appInfo = (ApplicationInfo) request.getAttribute("appInfo");
        if (appInfo == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No application for " + requestInfo.getRequestUrl());
            // Returning null after sendError tells Struts the response is already written, so no
            // forward takes place.
            return null;
        }
        if (requestInfo.getScope().equals(ResourceType.INSTANCE)) {
            InstanceInfo instanceInfo = appInfo.getInstanceInfoById(requestInfo.getScopeId());
            // An instance id that the application does not know is not an error. The page is
            // rendered without the instance attributes.
            if (instanceInfo != null) {
                request.setAttribute("instanceInfo", instanceInfo);
                Integer availability = AttributeAndThresholdAPI.getAvailabilityStatusFromCass(instanceInfo.getInstanceId());
                request.setAttribute("availability", availability);
                // The helper gets the same availability value that was just stored as the
                // "availability" attribute.
                OverviewActionHelper.setAgentUpgradeStatusMessage(request, instanceInfo, availability);
            }
        }
        return mapping.findForward(SUCCESS);
    }
}
