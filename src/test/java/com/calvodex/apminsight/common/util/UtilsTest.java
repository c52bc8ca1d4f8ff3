/*
 * Pins the array helpers used on query rows. Utils.spliceArray takes a fixed-width slice,
 * mergeArrays concatenates in order, and ArrayUtils inserts or removes one element, shifting the
 * others.
 */
package com.calvodex.apminsight.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void spliceTakesAFixedWidthSliceOfARow() {
        Object[] row = {1, 2, 3, 4, 5};
        assertArrayEquals(new Object[]{2, 3}, Utils.spliceArray(row, 1, 2));
        // A slice running past the end is padded with null: from index 4 with width 3, only the 5
        // exists.
        assertArrayEquals(new Object[]{5, null, null}, Utils.spliceArray(row, 4, 3));
    }

    @Test
    void mergeKeepsOrder() {
        assertArrayEquals(new String[]{"a", "b", "c"}, Utils.mergeArrays(new String[]{"a"}, new String[]{"b", "c"}));
    }

    @Test
    void insertAndRemoveShiftTheOtherElements() {
        Object[] params = {"a", "b", "c"};
        // Inserting at index 2 shifts "c" one place to the right.
        assertArrayEquals(new Object[]{"a", "b", 60, "c"}, ArrayUtils.insertElement(params, 60, 2));
        assertArrayEquals(new Object[]{60, "a", "b", "c"}, ArrayUtils.insertElement(params, 60, 0));
        // two removals in a row: the second index is taken in the already shortened array
        Object[] once = ArrayUtils.removeElement(new Object[]{0, 1, 2, 3}, 1);
        // Removing index 1 from [0,1,2,3] leaves [0,2,3], and removing index 2 of that leaves
        // [0,2].
        assertArrayEquals(new Object[]{0, 2}, ArrayUtils.removeElement(once, 2));
        // Index 3 equals the length of the three-element array, so the call throws.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ArrayUtils.removeElement(params, 3));
    }
}
