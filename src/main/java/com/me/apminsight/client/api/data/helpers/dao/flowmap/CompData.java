/*
 * Accumulates request, error and response-time totals for one component node of a flow map,
 * starting from one metric row and adding more through the add methods. The derived averages are
 * not refreshed by those additions: setAvgrtValue and setThroughtPutValue must be called once the
 * totals are complete. status is refreshed on every error addition and is 0 while any errors are
 * counted, 1 otherwise.
 */
package com.me.apminsight.client.api.data.helpers.dao.flowmap;

import com.calvodex.apminsight.common.util.StringUtils;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CompData {
    private JSONArray parents;
    private Long reqCount;
    private Long respTime;
    private Long errCount;
    private Double throughtPut;
    private Double avgrt;
    private Integer status;

    /**
     * Reads index 1 as response time, 2 as request count, 3 as throughput and 4 as error count;
     * index 0 is not used, and the array needs at least five entries.
     */
    public CompData (Object[] metric){
        reqCount = StringUtils.getAsLong(metric[2]);
        respTime = StringUtils.getAsLong(metric[1]);
        errCount = StringUtils.getAsLong(metric[4]);
        throughtPut = StringUtils.getAsDouble(metric[3]);
        // Skips the division when there is no traffic or no time, which also keeps the divisor
        // from being zero.
        if((reqCount == 0 && errCount == 0) || respTime == 0){
            avgrt = 0d;
        } else {
            // The average spreads time over requests and errors together, e.g. respTime 300 with 2
            // requests and 1 error gives 300 / 3 = 100.0 before roundOff.
            avgrt = StringUtils.roundOff(StringUtils.getAsDouble(respTime)/StringUtils.getAsDouble(reqCount+errCount));
        }
        parents = new JSONArray();
        status = errCount > 0 ? 0 : 1;
    }

    public Integer getStatus() {
        return status;
    }

    public JSONArray getParents() {
        return parents;
    }

    public Long getReqCount() {
        return reqCount;
    }

    public Long getRespTime() {
        return respTime;
    }

    public Long getErrCount() {
        return errCount;
    }

    public Double getThroughtPut() {
        return throughtPut;
    }

    public Double getAvgrt() {
        return avgrt;
    }

    public void addResponseTimeValue(Long value) {
        this.respTime=this.respTime+value;
    }

    public void addErrorCountValue(Long value) {
        this.errCount=this.errCount+value;
        status = this.errCount > 0 ? 0 : 1;
    }

    public void addRequestCountValue(Long value) {
        this.reqCount=this.reqCount+value;
    }

    public void setThroughtPutValue(int timeInterval) {
        // Division is in double, so a timeInterval of 0 yields Infinity or NaN instead of
        // throwing.
        this.throughtPut= (double) (this.reqCount + this.errCount)/timeInterval;
    }

    public void setAvgrtValue() {
        if((this.reqCount == 0 && this.errCount == 0) || this.respTime == 0){
            avgrt = 0d;
        } else {
            avgrt = StringUtils.roundOff(StringUtils.getAsDouble(this.respTime)/StringUtils.getAsDouble(this.reqCount+this.errCount));
        }
    }

    public void addParent(JSONObject parent) {
        this.parents.add(parent);
    }
}
