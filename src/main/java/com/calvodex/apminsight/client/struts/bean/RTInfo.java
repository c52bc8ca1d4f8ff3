package com.calvodex.apminsight.client.struts.bean;

import com.calvodex.apminsight.common.util.StringUtils;

import org.json.simple.JSONObject;

/**
 * Response time figures of a resource over a period. Built either from a row slice of the response
 * time templates in their column order (0 average rt, 1 min rt, 2 max rt, 3 throughput, 4 request
 * count, 5 error count; times in ms) or from the same values one by one. The http byte figures and the
 * cpu time are set afterwards where the reader has them.
 */
public class RTInfo {

    private final double avgRT;
    private final long minRT;
    private final long maxRT;
    private final double throughput;
    private final long requestCount;
    private final long errorCount;
    /**
     * -1 means not set: getTotalRT then derives the total from the average, and cpu is left out of
     * the JSON.
     */
    private long totalRT = -1;
    private double cpu = -1;
    /**
     * The byte figures stay 0 unless set, and are then reported as 0 rather than left out.
     */
    private double avgHttpBytesIn;
    private double avgHttpBytesOut;
    private double totalHttpBytesIn;
    private double totalHttpBytesOut;
    private double minBytesIn;
    private double maxBytesIn;
    private double minBytesOut;
    private double maxBytesOut;

    public RTInfo(Object[] values) {
        // Throughput defaults to -1, unlike the counts, so a missing column drops it from the JSON
        // instead of showing 0.
        this(StringUtils.getAsDouble(ApdexInfo.value(values, 0)), StringUtils.getAsLong(ApdexInfo.value(values, 1), 0L),
                StringUtils.getAsLong(ApdexInfo.value(values, 2), 0L), StringUtils.getAsDouble(ApdexInfo.value(values, 3), -1d),
                StringUtils.getAsLong(ApdexInfo.value(values, 4), 0L), StringUtils.getAsLong(ApdexInfo.value(values, 5), 0L));
    }

    /** @param throughput requests per minute; -1 when the reader does not compute it */
    public RTInfo(double avgRT, long minRT, long maxRT, double throughput, long requestCount, long errorCount) {
        this.avgRT = avgRT;
        this.minRT = minRT;
        this.maxRT = maxRT;
        this.throughput = throughput;
        this.requestCount = requestCount;
        this.errorCount = errorCount;
    }

    public double getAvgRT() {
        return avgRT;
    }

    public long getMinRT() {
        return minRT;
    }

    public long getMaxRT() {
        return maxRT;
    }

    public double getThroughput() {
        return throughput;
    }

    public long getRequestCount() {
        return requestCount;
    }

    public long getErrorCount() {
        return errorCount;
    }

    /** Total response time; when not set, average times requests. */
    public long getTotalRT() {
        // E.g. an average of 12.5 ms over 3 requests gives 37.5, rounded to 38.
        return totalRT >= 0 ? totalRT : Math.round(avgRT * requestCount);
    }

    public void setTotalRT(long totalRT) {
        this.totalRT = totalRT;
    }

    public void setCpu(double cpu) {
        this.cpu = cpu;
    }

    public void setAvgHttpBytesIn(double avgHttpBytesIn) {
        this.avgHttpBytesIn = avgHttpBytesIn;
    }

    public void setAvgHttpBytesOut(double avgHttpBytesOut) {
        this.avgHttpBytesOut = avgHttpBytesOut;
    }

    public void setTotalHttpBytesIn(double totalHttpBytesIn) {
        this.totalHttpBytesIn = totalHttpBytesIn;
    }

    public void setTotalHttpBytesOut(double totalHttpBytesOut) {
        this.totalHttpBytesOut = totalHttpBytesOut;
    }

    public void setMinBytesIn(double minBytesIn) {
        this.minBytesIn = minBytesIn;
    }

    public void setMaxBytesIn(double maxBytesIn) {
        this.maxBytesIn = maxBytesIn;
    }

    public void setMinBytesOut(double minBytesOut) {
        this.minBytesOut = minBytesOut;
    }

    public void setMaxBytesOut(double maxBytesOut) {
        this.maxBytesOut = maxBytesOut;
    }

    /** Error percentage of all requests (0 without requests). */
    public double getErrorRate() {
        // The base is requests plus errors: 90 requests and 10 errors give 10.0.
        long all = requestCount + errorCount;
        return all == 0 ? 0d : StringUtils.roundOff(errorCount * 100d / all);
    }

    /** With {@code detailed} the totals, cpu and the http byte figures are given as well. */
    public JSONObject getDataAsJSON(boolean detailed) {
        JSONObject json = new JSONObject();
        json.put("avg_rt", StringUtils.roundOff(avgRT));
        json.put("min_rt", minRT);
        json.put("max_rt", maxRT);
        json.put("request_count", requestCount);
        json.put("error_count", errorCount);
        // Left out when not computed (negative).
        if (throughput >= 0) {
            json.put("throughput", StringUtils.roundOff(throughput));
        }
        if (detailed) {
            json.put("total_rt", getTotalRT());
            json.put("error_rate", getErrorRate());
            if (cpu >= 0) {
                json.put("cpu", StringUtils.roundOff(cpu));
            }
            json.put("avg_http_bytes_in", StringUtils.roundOff(avgHttpBytesIn));
            json.put("avg_http_bytes_out", StringUtils.roundOff(avgHttpBytesOut));
            json.put("total_http_bytes_in", StringUtils.roundOff(totalHttpBytesIn));
            json.put("total_http_bytes_out", StringUtils.roundOff(totalHttpBytesOut));
            json.put("min_http_bytes_in", StringUtils.roundOff(minBytesIn));
            json.put("max_http_bytes_in", StringUtils.roundOff(maxBytesIn));
            json.put("min_http_bytes_out", StringUtils.roundOff(minBytesOut));
            json.put("max_http_bytes_out", StringUtils.roundOff(maxBytesOut));
        }
        return json;
    }
}
