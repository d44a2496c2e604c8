/*
 * A string is blank when it is null, empty or made only of characters that Character.isWhitespace
 * accepts; the non-breaking space is not one of them.
 */
package com.dratevex.device.access.sdk.utils;

/**
 * 字符串工具
 */
public class StrUtil {

    /**
     * null, empty, or only whitespace.
     */
    public static boolean isBlank(CharSequence str) {
        if (str == null) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence str) {
        return !isBlank(str);
    }
}
