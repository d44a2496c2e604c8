/*
 * Argument checks for the MQTT client code; each failed check throws IllegalArgumentException
 * carrying the caller's message.
 */
package com.dratevex.common.emqtt.utils;

/**
 * MQTT客户端参数断言, 失败时抛出IllegalArgumentException
 */
public final class AssertUtils {

    private AssertUtils() {
    }

    public static void notNull(Object object, String message) {
        isTrue(object != null, message);
    }

    /**
     * A null array passes, and so does an empty one; otherwise the first null element throws.
     */
    public static void noNullElements(Object[] array, String message) {
        if (array != null) {
            for (Object element : array) {
                notNull(element, message);
            }
        }
    }

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }
}
