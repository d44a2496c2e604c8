/*
 * Request validation checks. Every public method reduces to isTrue, which throws
 * IllegalArgumentException with the caller's message. A body is validated by its own valid method,
 * which valid calls only after rejecting null.
 */
package com.dratevex.device.access.sdk.utils;

import com.dratevex.device.access.sdk.entity.Request;

import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.List;

/**
 * 请求参数断言: every failed check throws IllegalArgumentException with the given message.
 */
public class AssertUtils {

    /** 颜色取值范围 */
    private static final int MIN_RANGE = 1;
    private static final int MAX_RANGE = 100;
    /** 字符串长度范围 */
    private static final int MAX_LENGTH = 500;
    /** 图片数量上限 */
    private static final int MAX_QUANTITY = 4;

    public static void notEmpty(String str, String message) {
        isTrue(str != null && !str.isEmpty(), message);
    }

    public static void notNull(Object object, String message) {
        isTrue(object != null, message);
    }

    public static void assertNotBlank(String str, String message) {
        isTrue(StrUtil.isNotBlank(str), message);
    }

    public static void assertNotEmpty(Collection<?> collection, String message) {
        isTrue(collection != null && !collection.isEmpty(), message);
    }

    /**
     * A null body fails with message; otherwise the body checks itself.
     */
    public static void valid(Request.Body body, String message) {
        notNull(body, message);
        body.valid();
    }

    /**
     * The bounds are inclusive: 1 and 100 pass, 0 and 101 fail.
     */
    public static void range(int value, String message) {
        isTrue(value >= MIN_RANGE && value <= MAX_RANGE, message);
    }

    /**
     * Length must be 1 to 500 inclusive and null fails. Unlike assertNotBlank, a string of spaces
     * passes.
     */
    public static void range(String str, String message) {
        isTrue(str != null && str.length() >= 1 && str.length() <= MAX_LENGTH, message);
    }

    /**
     * The index form is exclusive, so 0 to 3 pass and 4 fails; the List overload allows a size of
     * up to four.
     */
    public static void quantity(int index, String message) {
        isTrue(index < MAX_QUANTITY, message);
    }

    /**
     * A null list throws NullPointerException instead of the message.
     */
    public static void quantity(List<?> list, String message) {
        isTrue(list.size() <= MAX_QUANTITY, message);
    }

    /**
     * Passes whenever index is below size, including negative indexes.
     */
    public static void quantity(int size, int index, String message) {
        isTrue(index < size, message);
    }

    /**
     * All images must share the first image's width and height.
     */
    public static void oneSize(List<BufferedImage> images, String message) {
        // An empty list throws IndexOutOfBoundsException before any check. Every image, the first
        // included, is compared with the first one.
        BufferedImage first = images.get(0);
        for (BufferedImage image : images) {
            isTrue(image.getWidth() == first.getWidth() && image.getHeight() == first.getHeight(), message);
        }
    }

    /**
     * Only the width is compared with the device width; the height is not checked.
     */
    public static void checkSize(BufferedImage image, short deviceWidth, String message) {
        isTrue(image.getWidth() == deviceWidth, message);
    }

    private static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }
}
