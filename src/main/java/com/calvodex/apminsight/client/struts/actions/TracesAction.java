/*
 * Collects the trace lists for the view's scope in order: the slow transactions, then the traces
 * merged with them, then, if asked, the traces of one transaction. Each read has its own try, so a
 * failing read is passed to setError under its attribute name and the remaining reads still run.
 * An unknown "type" or a non-numeric "transactionid" ends the request with a 400 and no forward.
 */
package com.calvodex.apminsight.client.struts.actions;

import com.calvodex.apminsight.client.struts.actionhelpers.TraceActionHelper;
import com.calvodex.apminsight.client.struts.actionhelpers.TraceActionHelper.TraceType;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.RequestInfo;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Traces of an application or an instance (the view's scope) in the time window: the
 * transactions by average response time ("slowTransactions": {transaction id, avg ms}), the
 * traces of parameter "type" (ALL, SLOW_TRANSACTION, ERRORS; at most LS of the view URI) with
 * their TransactionInfo first and the transaction's average last ("traces"), and with parameter
 * "transactionid" the traces of that transaction ("otherTraces").
 */
public class TracesAction extends APMInsightScreenAction {

    @Override
    ActionForward show(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response, RequestInfo requestInfo)
            throws Exception {
        TraceType traceType = TraceType.ALL;
        String type = request.getParameter("type");
        if (!StringUtils.isEmptyString(type)) {
            try {
                // Upper-casing lets "errors" match ERRORS. A name that is not a constant throws
                // IllegalArgumentException, which is caught below.
                traceType = TraceType.valueOf(type.toUpperCase());
            } catch (IllegalArgumentException e) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown trace type " + type);
                return null;
            }
        }
        request.setAttribute("traceType", traceType.name());
        // The scope id is the application or instance id, and it is the parent id for all three
        // reads.
        long parentId = requestInfo.getScopeId();
        // This stays null if the read fails, and appendConfigInfoandAvgrt then receives null.
        List<Object[]> slowTransactions = null;
        try {
            slowTransactions = TraceActionHelper.getDistinctSlowTransactions(parentId, requestInfo);
            request.setAttribute("slowTransactions", slowTransactions);
        } catch (Exception e) {
            setError(request, "slowTransactions", e);
        }
        try {
            // The count is limited by the list size that the request info carries.
            List<Object[]> traces = TraceActionHelper.getTraces(parentId, requestInfo, requestInfo.getListSize(), traceType);
            request.setAttribute("traces", TraceActionHelper.appendConfigInfoandAvgrt(traces, slowTransactions, requestInfo.getApplicationId()));
        } catch (Exception e) {
            setError(request, "traces", e);
        }
        String transactionId = request.getParameter("transactionid");
        if (!StringUtils.isEmptyString(transactionId)) {
            long txnId;
            try {
                // Trimming lets " 42 " parse as 42. Text such as "abc" gives a 400, even though
                // traces may already be set.
                txnId = Long.parseLong(transactionId.trim());
            } catch (NumberFormatException e) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid transactionid " + transactionId);
                return null;
            }
            // The parsed number is stored rather than the raw parameter text.
            request.setAttribute("transactionid", txnId);
            try {
                request.setAttribute("otherTraces", TraceActionHelper.getOtherTraces(txnId, parentId, requestInfo, traceType));
            } catch (Exception e) {
                setError(request, "otherTraces", e);
            }
        }
        return mapping.findForward(SUCCESS);
    }
}
