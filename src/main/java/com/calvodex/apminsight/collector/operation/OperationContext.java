package com.calvodex.apminsight.collector.operation;

/**
 * What an agent's data upload is about: the reporting period it covers (agent clock, epoch
 * milliseconds), the instance that sent it and, once the collector has looked it up, the
 * instance's application (-1 until then).
 */
public class OperationContext {

    private final long startTime;
    private final long endTime;
    private final long instanceId;
    /**
     * Boxed so that the setter can take null, but the setter maps null back to -1. The getter
     * therefore never returns null, and -1 means not looked up yet.
     */
    private Long applicationId = -1L;

    public OperationContext(long startTime, long endTime, long instanceId) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.instanceId = instanceId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getInstanceId() {
        return instanceId;
    }

    public Long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(Long applicationId) {
        this.applicationId = applicationId == null ? -1L : applicationId;
    }

    @Override
    public String toString() {
        return "OperationContext[instance=" + instanceId + ", application=" + applicationId + ", period=" + startTime + "-" + endTime + "]";
    }
}
