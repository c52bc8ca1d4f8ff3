package com.calvodex.apminsight.common.util;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * A new array with the element put at the index and the elements from there on moved one
     * place right (index 0 prepends, the array's length appends).
     */
    public static Object[] insertElement(Object[] array, Object element, int index) {
        // A null array counts as empty. Only index 0 is then valid, and the result is a
        // one-element array.
        Object[] source = array == null ? new Object[0] : array;
        // Index equal to the length is allowed and appends. For length 3, indexes 0 to 3 are
        // valid.
        if (index < 0 || index > source.length) {
            throw new ArrayIndexOutOfBoundsException("Index " + index + " out of bounds for insertion into length " + source.length);
        }
        Object[] result = new Object[source.length + 1];
        System.arraycopy(source, 0, result, 0, index);
        result[index] = element;
        System.arraycopy(source, index, result, index + 1, source.length - index);
        return result;
    }

    /** A new array without the element at the index; the elements after it move one place left. */
    public static Object[] removeElement(Object[] array, int index) {
        // Unlike insertElement, a null array is rejected here.
        if (array == null || index < 0 || index >= array.length) {
            throw new ArrayIndexOutOfBoundsException("Index " + index + " out of bounds for length " + (array == null ? 0 : array.length));
        }
        Object[] result = new Object[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        // This copies the tail after the removed slot. For length 5 and index 2, elements 3 and 4
        // move to slots 2 and 3.
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }
}
