package com.me.apminsight.client.api.parser.data;

import java.util.Objects;

import org.json.simple.JSONObject;

/**
 * A lock (monitor or ownable synchronizer) seen in a thread dump, e.g. the
 * "java.lang.Object@1b2c3d" of a "-  locked java.lang.Object@1b2c3d" line: the class name and
 * the identity hash. Two details are the same lock when their ids (and names) match.
 */
public class LockDetails {

    private final String lockName;
    private final String lockId;

    public LockDetails(String lockName, String lockId) {
        this.lockName = lockName;
        this.lockId = lockId;
    }

    public String getLockName() {
        return lockName;
    }

    public String getLockId() {
        return lockId;
    }

    /** {"lockName", "lockId"}, as the deadlock graphs and the blocked-thread trees show a lock. */
    @SuppressWarnings("unchecked")
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("lockName", lockName);
        json.put("lockId", lockId);
        return json;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LockDetails)) {
            return false;
        }
        LockDetails other = (LockDetails) obj;
        // Both id and name must match. DeadLockAnalyzer matches owners on the id alone.
        return Objects.equals(lockId, other.lockId) && Objects.equals(lockName, other.lockName);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal details hash alike.
        return Objects.hash(lockId, lockName);
    }

    @Override
    public String toString() {
        // For example, "java.lang.Object@1b2c3d", the form the class comment shows from a dump
        // line.
        return lockName + "@" + lockId;
    }
}
