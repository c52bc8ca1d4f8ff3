package com.calvodex.apminsight.client.struts.actions;

import com.calvodex.apminsight.client.struts.actionhelpers.APMinsightBaseActionHelper;
import com.calvodex.apminsight.client.struts.actionhelpers.ActionsMenuHelper;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.server.RequestInfo;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Shared part of the screen actions: the RequestInfo of the screen's view URI (request parameter
 * "uri"; a missing or bad one is answered with 400), the action menu, and the forward "success"
 * to the screen's JSP (struts-config.xml).
 */
abstract class APMInsightScreenAction extends Action {

    static final String SUCCESS = "success";

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        RequestInfo requestInfo;
        try {
            requestInfo = getRequestInfo(request);
        } catch (IllegalArgumentException e) {
            APMInsightLogger.getClientLogger().log(Level.INFO, "Screen request refused: {0}", e.getMessage());
            // Returning null tells Struts the response is already written, so no forward follows.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return null;
        }
        // These attributes are set before show, so both show and the JSP can rely on them.
        request.setAttribute("requestInfo", requestInfo);
        request.setAttribute("viewUri", requestInfo.getRequestUrl());
        request.setAttribute("actionLinks", ActionsMenuHelper.getActionLinks());
        return show(mapping, form, request, response, requestInfo);
    }

    /** The RequestInfo of the view URI; IllegalArgumentException when there is none or it does not parse. */
    RequestInfo getRequestInfo(HttpServletRequest request) {
        return APMinsightBaseActionHelper.getRequestInfo(request);
    }

    /** Sets the screen's request attributes and gives the forward to its JSP (null when the response is already written). */
    abstract ActionForward show(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response,
            RequestInfo requestInfo) throws Exception;

    /** Keeps a failure of one part of a screen on the page ("<name>Error") instead of failing the whole screen. */
    static void setError(HttpServletRequest request, String name, Exception e) {
        // The "uri" parameter may be null when the view came from path info.
        APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to fetch the " + name + " of " + request.getParameter("uri"), e);
        // Falls back to the exception's own text when it has no message.
        request.setAttribute(name + "Error", String.valueOf(e.getMessage() != null ? e.getMessage() : e));
    }
}
