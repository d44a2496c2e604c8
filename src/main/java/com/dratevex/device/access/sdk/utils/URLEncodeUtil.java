/*
 * Declares an empty utility class with no fields or methods.
 */
package com.dratevex.device.access.sdk.utils;

public class URLEncodeUtil {
}
