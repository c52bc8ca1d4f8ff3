/*
 * Checks the MemoryPool round trip: a reported pool name is stored as a number, and that number
 * reads back as the pool name without its collector prefix, for example "PS Eden Space" to "Eden
 * Space". An unknown name gives -1, and an unknown number comes back as its decimal text.
 */
package com.calvodex.apminsight.common.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.apminsight.common.metric.MetricConstants.MemoryPool;
import org.junit.jupiter.api.Test;

class MetricConstantsTest {

    @Test
    void reportedPoolNameIsStoredAsNumberAndReadBack() {
        int stored = MemoryPool.getValueForPoolName("PS Eden Space");
        assertEquals("Eden Space", MemoryPool.getPoolNameForValue(stored));
        assertEquals("Old Gen", MemoryPool.getPoolNameForValue(MemoryPool.getValueForPoolName("G1 Old Gen")));
        assertEquals(-1, MemoryPool.getValueForPoolName("Unknown pool"));
        assertEquals("99", MemoryPool.getPoolNameForValue(99));
    }
}
