/*
 * Exercises the cache API's list, counter and map operations on test keys. The list test depends
 * on the push and pop sides: LPUSH adds at the head, so popping from the right returns items in
 * the order they were added.
 */
package com.calvodex.apminsight.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

class APMInsightCacheAPITest {

    /** LPUSH + RPOP is the queue the connection servlet takes non-communicating instances from. */
    @Test
    void listIsFirstInFirstOutWithLpushAndRpop() {
        String key = APMInsightCacheAPI.getCacheKeyWithId("TEST_QUEUE", 1L);
        // After both pushes the list holds 13, 12, 11 from head to tail.
        APMInsightCacheAPI.addToList(key, "LPUSH", new String[]{"11", "12"});
        APMInsightCacheAPI.addToList(key, "LPUSH", new String[]{"13"});
        // RPOP takes 11 from the tail, LPOP then takes 13 from the head, RPOP takes 12, and the
        // empty list gives null.
        assertEquals("11", APMInsightCacheAPI.popFromList(key, "RPOP"));
        assertEquals("13", APMInsightCacheAPI.popFromList(key, "LPOP"));
        assertEquals("12", APMInsightCacheAPI.popFromList(key, "RPOP"));
        assertNull(APMInsightCacheAPI.popFromList(key, "RPOP"));
    }

    @Test
    void countersAndMapsExpire() throws Exception {
        String counter = "TEST_COUNT_2";
        assertEquals(1L, APMInsightCacheAPI.incrementValue(counter));
        // An expiry of 0 followed by a 5 ms sleep lets the counter lapse before it is read.
        APMInsightCacheAPI.setExpire(counter, 0);
        Thread.sleep(5);
        assertNull(APMInsightCacheAPI.getSimpleValue(counter));

        String map = "TEST_MAP_3";
        // Long key and value go in, but the map reads back with string keys and values, as the
        // expected Map.of("8", "80") shows.
        APMInsightCacheAPI.addToMap(map, 7L, 70L);
        APMInsightCacheAPI.updateMap(map, Map.of("8", "80"));
        APMInsightCacheAPI.removeFromMap(map, 7L);
        assertEquals(Map.of("8", "80"), APMInsightCacheAPI.getMap(map));
        assertEquals(1L, APMInsightCacheAPI.getMapLength(map));
    }
}
