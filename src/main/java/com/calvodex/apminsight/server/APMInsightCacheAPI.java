package com.calvodex.apminsight.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.util.InsightUtilApi;

/**
 * The server's cache, kept in this process. A key holds a simple value, a map of strings or a list
 * of strings, and may expire. The "system" values and maps are a second name space for entries that
 * belong to the installation rather than to an account.
 */
public class APMInsightCacheAPI {

    /**
     * expiresAt is 0 for "never". It is volatile because setExpire changes it on an entry that
     * other threads may be reading.
     */
    private static final class Entry {
        final Object value;
        volatile long expiresAt;

        Entry(Object value) {
            this.value = value;
        }

        boolean expired(long now) {
            // An entry counts as gone from the exact millisecond of expiresAt onward.
            return expiresAt > 0 && now >= expiresAt;
        }
    }

    private static final ConcurrentHashMap<String, Entry> CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Entry> SYSTEM = new ConcurrentHashMap<>();

    private APMInsightCacheAPI() {
    }

    // ---- keys

    public static String getCacheKeyWithId(String prefix, Long id) {
        // Both overloads give the same key for the same number: ("mon", 5) gives "mon_5". A null
        // Long gives "mon_null".
        return prefix + "_" + id;
    }

    public static String getCacheKeyWithId(String prefix, long id) {
        return prefix + "_" + id;
    }

    public static List<String> getCacheKeyWithIdBulk(String prefix, List<Long> ids) {
        List<String> keys = new ArrayList<>();
        if (ids != null) {
            for (Long id : ids) {
                keys.add(getCacheKeyWithId(prefix, id));
            }
        }
        return keys;
    }

    /** The key of an entry that belongs to the installation's account. */
    public static String getCacheKeyWithUserId(String prefix) {
        // The key follows getActualUserId at the time of the call.
        return prefix + "_" + InsightUtilApi.getActualUserId();
    }

    // ---- plumbing

    private static Entry live(ConcurrentHashMap<String, Entry> space, String key) {
        // Expiry is lazy: an expired entry stays in the map until a read reaches it here.
        if (key == null) {
            return null;
        }
        Entry e = space.get(key);
        if (e != null && e.expired(System.currentTimeMillis())) {
            // The two-argument remove drops the key only while it still holds this expired entry,
            // so a value put by another thread in the meantime survives.
            space.remove(key, e);
            return null;
        }
        return e;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> liveMap(ConcurrentHashMap<String, Entry> space, String key, boolean create) {
        Entry e = live(space, key);
        // A non-map value under the key counts as absent. With create it is overwritten by an
        // empty map.
        if (e != null && e.value instanceof Map) {
            return (Map<String, String>) e.value;
        }
        if (!create) {
            return null;
        }
        // The new map entry has no expiry.
        Entry fresh = new Entry(new ConcurrentHashMap<String, String>());
        space.put(key, fresh);
        return (Map<String, String>) fresh.value;
    }

    // ---- simple values

    /** Keeps a value under a key (replacing what was there, without expiry). A map is kept as a map entry. */
    public static void addToCache(String key, Object value) {
        // Null keys and values are ignored, so storing null cannot be used to remove an entry.
        if (key == null || value == null) {
            return;
        }
        // A map is stored as a fresh String-to-String copy that drops null keys and values, not as
        // the object given.
        if (value instanceof Map) {
            updateMapOf(CACHE, key, (Map<?, ?>) value, true);
            return;
        }
        // Replacing an entry also drops any expiry set on the old one.
        CACHE.put(key, new Entry(value));
    }

    public static void addToCache(String key, boolean value) {
        addToCache(key, (Object) value);
    }

    public static void addToCache(String key, long value) {
        addToCache(key, (Object) value);
    }

    public static void addToCache(String key, Map<String, String> value) {
        addToCache(key, (Object) value);
    }

    /** The value kept under a key (the object given to addToCache), or null. */
    @SuppressWarnings("unchecked")
    public static <T> T getSimpleValue(String key) {
        Entry e = live(CACHE, key);
        // The cast is unchecked, so a wrong T fails with ClassCastException where the caller
        // assigns the result.
        return e == null ? null : (T) e.value;
    }

    public static void removeFromCache(String key) {
        if (key != null) {
            CACHE.remove(key);
        }
    }

    public static void removeFromCacheBulk(List<String> keys) {
        if (keys != null) {
            for (String key : keys) {
                removeFromCache(key);
            }
        }
    }

    /** Adds one to the number kept under a key (0 when absent) and returns the new number. */
    public static synchronized long incrementValue(String key) {
        Entry e = live(CACHE, key);
        long next = 1;
        if (e != null && e.value != null) {
            // The stored value must read as a long once trimmed ("41" gives 42). Anything else
            // throws NumberFormatException.
            next = Long.parseLong(String.valueOf(e.value).trim()) + 1;
        }
        Entry fresh = new Entry(next);
        if (e != null) {
            // The expiry carries over, so a counter with a time window expires at its first
            // deadline rather than sliding with each increment.
            fresh.expiresAt = e.expiresAt;
        }
        CACHE.put(key, fresh);
        return next;
    }

    /** Lets the entry under a key expire after the given number of seconds. */
    public static void setExpire(String key, int seconds) {
        Entry e = live(CACHE, key);
        if (e != null) {
            // Multiplying by 1000L keeps the product in long range. Zero or negative seconds make
            // the entry expire on its next read. A missing key is left alone.
            e.expiresAt = System.currentTimeMillis() + seconds * 1000L;
        }
    }

    // ---- maps

    private static void updateMapOf(ConcurrentHashMap<String, Entry> space, String key, Map<?, ?> values, boolean replace) {
        // A new map is built and swapped in whole, so a reader of the old entry never sees a
        // half-merged map.
        Map<String, String> map = new ConcurrentHashMap<>();
        long expiresAt = 0;
        if (!replace) {
            Map<String, String> old = liveMap(space, key, false);
            if (old != null) {
                map.putAll(old);
                // When merging, the old entry's expiry carries over. Replacing starts without one.
                Entry prev = space.get(key);
                if (prev != null) {
                    expiresAt = prev.expiresAt;
                }
            }
        }
        for (Map.Entry<?, ?> en : values.entrySet()) {
            // Pairs with a null key or value are dropped, and the rest are stored as
            // String.valueOf text.
            if (en.getKey() != null && en.getValue() != null) {
                map.put(String.valueOf(en.getKey()), String.valueOf(en.getValue()));
            }
        }
        Entry fresh = new Entry(map);
        fresh.expiresAt = expiresAt;
        space.put(key, fresh);
    }

    /** A copy of the map kept under a key; an empty map when there is none. */
    public static Map<String, String> getMap(String key) {
        Map<String, String> map = liveMap(CACHE, key, false);
        // A copy, so changes by the caller never reach the cache.
        return map == null ? new HashMap<>() : new HashMap<>(map);
    }

    /** The number of fields of the map under a key (0 when there is none). */
    public static Long getMapLength(String key) {
        Map<String, String> map = liveMap(CACHE, key, false);
        return map == null ? 0L : (long) map.size();
    }

    public static void addToMap(String key, Object field, Object value) {
        if (key == null || field == null || value == null) {
            return;
        }
        // Writes into the live map in place, so an expiry already set on it is kept.
        liveMap(CACHE, key, true).put(String.valueOf(field), String.valueOf(value));
    }

    /** Adds the fields of the given map to the map under a key. */
    public static void updateMap(String key, Map<String, String> values) {
        if (key != null && values != null) {
            updateMapOf(CACHE, key, values, false);
        }
    }

    public static void removeFromMap(String key, Long field) {
        // A null field becomes the field name "null".
        removeFromMap(key, new String[]{String.valueOf(field)});
    }

    public static void removeFromMap(String key, String[] fields) {
        Map<String, String> map = liveMap(CACHE, key, false);
        if (map != null && fields != null) {
            for (String field : fields) {
                if (field != null) {
                    map.remove(field);
                }
            }
        }
    }

    // ---- lists

    /** Pushes values onto the list under a key: "LPUSH" at its head, "RPUSH" at its tail. */
    @SuppressWarnings("unchecked")
    public static synchronized void addToList(String key, String operation, String[] values) {
        if (key == null || values == null) {
            return;
        }
        Entry e = live(CACHE, key);
        LinkedList<String> list;
        if (e != null && e.value instanceof LinkedList) {
            list = (LinkedList<String>) e.value;
        } else {
            list = new LinkedList<>();
            // A non-list value under the key is replaced by the new list.
            CACHE.put(key, new Entry(list));
        }
        // Any other operation, null included, appends at the tail. LPUSH of ["a","b"] leaves "b"
        // at the head.
        boolean head = "LPUSH".equalsIgnoreCase(operation);
        for (String value : values) {
            if (head) {
                list.addFirst(value);
            } else {
                list.addLast(value);
            }
        }
    }

    /** Takes a value off the list under a key: "LPOP" from its head, "RPOP" from its tail; null when empty. */
    @SuppressWarnings("unchecked")
    public static synchronized String popFromList(String key, String operation) {
        Entry e = live(CACHE, key);
        if (e == null || !(e.value instanceof LinkedList)) {
            return null;
        }
        LinkedList<String> list = (LinkedList<String>) e.value;
        if (list.isEmpty()) {
            return null;
        }
        // Any operation other than LPOP, null included, takes from the tail.
        return "LPOP".equalsIgnoreCase(operation) ? list.pollFirst() : list.pollLast();
    }

    // ---- the installation's own entries

    /** Replaces the system map under a key by the given one. */
    public static void addSystemMap(String key, Map<String, String> values) {
        if (key != null && values != null) {
            updateMapOf(SYSTEM, key, values, true);
        }
    }

    public static void addToSystemMap(String key, String field, String value) {
        if (key != null && field != null && value != null) {
            liveMap(SYSTEM, key, true).put(field, value);
        }
    }

    /** A copy of the system map under a key; an empty map when there is none. */
    public static Map<String, String> getSystemMap(String key) {
        Map<String, String> map = liveMap(SYSTEM, key, false);
        return map == null ? new HashMap<>() : new HashMap<>(map);
    }

    public static void removeFromSystemMap(String key, String[] fields) {
        Map<String, String> map = liveMap(SYSTEM, key, false);
        if (map != null && fields != null) {
            for (String field : fields) {
                if (field != null) {
                    map.remove(field);
                }
            }
        }
    }

    /**
     * The system value under a key as text: a system entry, else the setting of that name
     * (apminsight.properties or -D), else null.
     */
    public static String getSystemValue(String key) {
        // A system entry wins over a setting of the same name. A map stored under the key comes
        // back as its toString text.
        Entry e = live(SYSTEM, key);
        if (e != null && e.value != null) {
            return String.valueOf(e.value);
        }
        try {
            // A failed settings lookup is reported as null, the same as a missing one.
            return SQLQueryAPI.getProperty(key);
        } catch (Exception ex) {
            return null;
        }
    }
}
