/*
 * Tests how APMInsightBaseAPI turns a request path and an optional JSON body into a RequestInfo.
 * Path segments give the scope, ids and resource type. KEY=value tokens give the time window, list
 * size, attribute, threshold and sub-resources. Also covered: defaults when no tokens are given,
 * refusal of bad input with error codes, clone independence, and the error responses built from
 * exceptions.
 */
package com.me.apminsight.client.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.dao.ResourceType;

class APMInsightBaseAPITest {

    /** The trace URI TracesDataHelper builds, and its nested_trace child, as TracesDataHelper reads them. */
    @Test
    void traceUriGivesScopeTraceIdAndAppLogsFlag() throws Exception {
        // The last segment is kept whole as traceInfoId. The scope id and the parent id are both
        // the instance id 5.
        String url = "/apminsight/ins/5/tr/5_12_1700000000000";
        for (String uri : new String[]{url, url + "/nested_trace"}) {
            RequestInfo r = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, uri, null);
            assertEquals(ResourceType.INSTANCE, r.getScope());
            assertEquals(5L, r.getScopeId());
            assertEquals(ResourceType.TRACE, r.getResourceType());
            assertEquals(5L, r.getParentId());
            assertEquals("5_12_1700000000000", r.getCustom("traceInfoId").toString());
            // No body is passed, yet applogs_data is set, so a default is filled in.
            assertNotNull((Boolean) r.getCustom("applogs_data"));
            assertEquals(uri.endsWith("/nested_trace"), r.getRequestUrl().contains("nested_trace"));
        }
    }

    @Test
    void tokensGiveTimePairListSizeThresholdAndSubResources() throws Exception {
        // TW=50 is the custom range and ST/ET give its ends. LS is the list size, AT the
        // attribute, TH a threshold and SR the sub-resources. ET minus ST is 3601000 − 1000 =
        // 3600000 ms, which is 60 minutes.
        RequestInfo r = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN,
                "/apminsight/app/7/txn/42/errtxn/table/TW=50/ST=1000/ET=3601000/LS=25/AT=sql/TH=300/SR=3,4",
                "{\"sort_order\":\"ASC\",\"applogs_data\":true}");
        assertEquals(ResourceType.APPLICATION, r.getScope());
        assertEquals(7L, r.getApplicationId());
        assertEquals(ResourceType.TRANSACTION, r.getResourceType());
        assertEquals(42L, r.getResourceId());
        // For a transaction the parent is its application, 7.
        assertEquals(7L, r.getParentId());
        assertEquals(TimeWindow.CUSTOM_RANGE, r.getTimeWindow());
        assertArrayEquals(new Long[]{1000L, 3601000L}, r.getTimePair());
        assertEquals(60, r.getTimeWindow().getTimeIntervalInMinutes(r.getTimePair()));
        assertEquals(1L, r.getRenderInterval());
        assertEquals(25, r.getListSize());
        assertEquals("sql", r.getAttribute());
        // TH is kept as a custom value under the token's enum name and parsed to a long.
        assertEquals(300L, StringUtils.getAsLong(r.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name())));
        assertEquals(Arrays.asList(3L, 4L), r.getSubResources());
        assertEquals("3,4", r.checkAndGetSubResourceParam(true));
        assertEquals("table", r.getViewType());
        assertTrue(r.getRequestUrl().contains("errtxn"));
        assertEquals("ASC", r.getCustom("sort_order"));
        assertEquals(Boolean.TRUE, r.getCustom("applogs_data"));
        // Parsing leaves the data table type unset.
        assertEquals(null, r.getPartitionContext().getDataTableType());
    }

    @Test
    void defaultsAndSelectedDay() throws Exception {
        long before = System.currentTimeMillis();
        // With no id in the path, the sub-resource parameter becomes the all-ids variable.
        assertEquals(RequestInfo.ALL_IDS_VARIABLE, APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_SHORT_URL_PATTERN, "/apminsight/app")
                .checkAndGetSubResourceParam(true));
        RequestInfo r = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_SHORT_URL_PATTERN, "/apminsight/app/7");
        // With no tokens, the window is HOUR: it ends at the current time and spans 3600000 ms,
        // and the view is graph.
        assertEquals(TimeWindow.HOUR, r.getTimeWindow());
        assertEquals(3600000L, r.getEndTime() - r.getStartTime());
        assertTrue(r.getEndTime() >= before);
        assertEquals("graph", r.getViewType());
        assertEquals(ResourceType.APPLICATION, r.getResourceType());

        // SD gives the day starting at that time: 86400000 to 86400000 + 86400000 = 172800000. The
        // days-diff pair for one day moves both ends back by that amount, to 0 and 86400000.
        RequestInfo day = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, "/apminsight/app/7/SD=86400000");
        assertEquals(TimeWindow.SELECTED_DAY, day.getTimeWindow());
        assertArrayEquals(new Long[]{86400000L, 172800000L}, day.getTimePair());
        assertEquals(86400000L, day.getTimeWindowSelectedDay());
        assertArrayEquals(new Long[]{0L, 86400000L}, day.getDaysDiffTimePair(86400000L));
    }

    @Test
    void badUrisAndInputAreRefused() {
        // A TW token on the action pattern, a start after the end, and the unknown window 99 each
        // give INVALID_URI. A body that is not JSON gives 1111 instead.
        assertEquals(ApmApiException.INVALID_URI, assertThrows(ApmApiException.class, () -> APMInsightBaseAPI
                .constructRequestInfo(APMInsightBaseAPI.API_ACTION_URL_PATTERN, "/apminsight/ins/5/TW=1")).getErrorCode());
        assertEquals(ApmApiException.INVALID_URI, assertThrows(ApmApiException.class, () -> APMInsightBaseAPI
                .constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, "/apminsight/app/1/ST=5000/ET=1000")).getErrorCode());
        assertEquals(ApmApiException.INVALID_URI, assertThrows(ApmApiException.class, () -> APMInsightBaseAPI
                .constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, "/apminsight/app/1/TW=99")).getErrorCode());
        assertEquals(1111, assertThrows(ApmApiException.class, () -> APMInsightBaseAPI
                .constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, "/apminsight/app/1", "not json")).getErrorCode());
    }

    /** GraphDataHelper and others change a clone; the request they were given must stay as it was. */
    @Test
    void cloneIsIndependent() throws Exception {
        RequestInfo r = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, "/apminsight/app/7/ST=1000/ET=5000");
        // The clone's custom map, time pair array and partition context are each changed, and the
        // original must keep its own values for all three.
        RequestInfo c = (RequestInfo) r.clone();
        c.addCustom("isBgn", true);
        c.getTimePair()[0] = 2000L;
        c.getPartitionContext().setDataTableType(com.calvodex.apminsight.framework.mo.APMDataTableType.WT_APDEX_DATA);
        assertEquals(null, r.getCustom("isBgn"));
        assertEquals(1000L, r.getStartTime());
        assertEquals(null, r.getPartitionContext().getDataTableType());
    }

    @Test
    void errorResponsesCarryCodeAndStatus() {
        // Code 1001 maps to HTTP 404 with a fixed message. Any other exception becomes 500. Code
        // 2163 formats its argument, 50, into its message.
        APMInsightBaseAPI.ErrorResponse notFound = (APMInsightBaseAPI.ErrorResponse) APMInsightBaseAPI.handleApiException(new ApmApiException(1001));
        assertEquals(404, notFound.getHttpStatus());
        assertEquals(1001, notFound.get("error_code"));
        assertEquals("The requested resource does not exist.", notFound.get("message"));
        APMInsightBaseAPI.ErrorResponse internal = (APMInsightBaseAPI.ErrorResponse) APMInsightBaseAPI.processErrorResponse(new IllegalStateException("x"));
        assertEquals(500, internal.getHttpStatus());
        assertEquals("A profile can hold at most 50 rules.", new ApmApiException(2163, new Object[]{50}).getMessage());
    }
}
