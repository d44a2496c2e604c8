package com.dratevex.device.access.sdk.utils;

import java.util.Arrays;

/**
 * 数组工具
 */
public class ArrayUtil {

    /**
     * The bytes [start, end); end is clamped to the array's length, so near the end the result is
     * shorter than end - start.
     */
    public static byte[] sub(byte[] array, int start, int end) {
        // Clamping end means an end past the array is not an error.
        end = Math.min(end, array.length);
        // When start is at or past end, the result is an empty array rather than an exception.
        if (start >= end) {
            return new byte[0];
        }
        return Arrays.copyOfRange(array, start, end);
    }

    /**
     * Same as sub.
     */
    public static byte[] subarray(byte[] array, int start, int end) {
        return sub(array, start, end);
    }
}
