package com.calvodex.apminsight.common.util;

import java.util.Arrays;

public final class Utils {

    private Utils() {
    }

    /**
     * The operation named by a request URI: what follows the pattern (for the agents' requests
     * "/arh/"), without a path parameter (";jsessionid=..."), a query string or surrounding
     * slashes. "/arh/serverless/connect?x=1" gives "serverless/connect". Null when the URI does
     * not hold the pattern; empty when nothing follows it.
     */
    public static String findOperation(String requestURI, String pattern) {
        if (requestURI == null || pattern == null) {
            return null;
        }
        // Only the first occurrence of the pattern is used.
        int index = requestURI.indexOf(pattern);
        if (index < 0) {
            return null;
        }
        String operation = requestURI.substring(index + pattern.length());
        int cut = operation.length();
        // The cut is at the earliest of the three characters, so "/arh/data;jsessionid=1?x" gives
        // "data".
        for (char stop : new char[]{'?', ';', '#'}) {
            int at = operation.indexOf(stop);
            if (at >= 0 && at < cut) {
                cut = at;
            }
        }
        operation = operation.substring(0, cut);
        int start = 0;
        int end = operation.length();
        // Only outer slashes are stripped. The inner one in "serverless/data" stays.
        while (start < end && operation.charAt(start) == '/') {
            start++;
        }
        while (end > start && operation.charAt(end - 1) == '/') {
            end--;
        }
        return operation.substring(start, end);
    }

    /** A new array holding the elements of first, then those of second (null counts as empty). */
    public static <T> T[] mergeArrays(T[] first, T[] second) {
        if (first == null) {
            // The input is cloned so that the result never shares an argument's array. Two nulls
            // give null.
            return second == null ? null : second.clone();
        }
        if (second == null) {
            return first.clone();
        }
        // The merged array takes the type of first. An element of second that does not fit that
        // type makes arraycopy throw ArrayStoreException.
        T[] merged = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    /**
     * The length elements of the array from index start on; positions past the end of the
     * array are null, so a short row still yields a slice of the asked length.
     */
    public static Object[] spliceArray(Object[] array, int start, int length) {
        // A negative length gives an empty slice. Positions before 0 or past the end are left
        // null.
        Object[] slice = new Object[Math.max(length, 0)];
        if (array != null) {
            for (int i = 0; i < slice.length; i++) {
                int from = start + i;
                if (from >= 0 && from < array.length) {
                    slice[i] = array[from];
                }
            }
        }
        return slice;
    }
}
