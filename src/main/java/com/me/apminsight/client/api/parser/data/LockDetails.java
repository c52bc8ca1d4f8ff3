package com.me.apminsight.client.api.parser.data;

import java.util.Objects;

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

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LockDetails)) {
            return false;
        }
        LockDetails other = (LockDetails) obj;
        return Objects.equals(lockId, other.lockId) && Objects.equals(lockName, other.lockName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(lockId, lockName);
    }

    @Override
    public String toString() {
        return lockName + "@" + lockId;
    }
}
