/*
 * Stand-in for the licence server's judgement of an account's licence (see LicenseServerClient):
 * it always refuses. No check answers LICENSE_OK, no host is allowed, no licensed feature is on.
 */
package com.calvodex.license;

import com.calvodex.apminsight.common.response.ResponseCode;

import java.util.Map;

public final class LicenseHandler {

    LicenseHandler() {
    }

    /** Whether an agent of this type may report at all: refused, there is no valid licence. */
    public ResponseCode isLicenseOK(String agentType) {
        return ResponseCode.INVALID_AGENT;
    }

    public ResponseCode isLicenseOK(String agentType, Map connectInfo) {
        return ResponseCode.INVALID_AGENT;
    }

    /** Whether one more instance may be added: refused, the licence allows no instance. */
    public ResponseCode isLicenseOKToAddNewInstance(String agentType) {
        return ResponseCode.LICENSE_INSTANCES_EXCEEDED;
    }

    public ResponseCode isLicenseOKToAddNewInstance(String agentType, Map connectInfo) {
        return ResponseCode.LICENSE_INSTANCES_EXCEEDED;
    }

    public ResponseCode isLicenseOkToAddNewInstanceIgnoringNonCommunicatingInstance() {
        return ResponseCode.LICENSE_INSTANCES_EXCEEDED;
    }

    /** The licensed host matching the name: none (null). */
    public Long isHostAllowed(String hostName) {
        return null;
    }

    public ResponseCode isHostLicenseOkToAddNewInstance(String hostName) {
        return ResponseCode.LICENSE_INSTANCES_EXCEEDED;
    }

    public ResponseCode isHostLicenseOkToAddNewInstance(long hostId) {
        return ResponseCode.LICENSE_INSTANCES_EXCEEDED;
    }

    public boolean isCustomInstrumentationSupported() {
        return false;
    }

    public boolean isCompareMilestonesSupported() {
        return false;
    }
}
