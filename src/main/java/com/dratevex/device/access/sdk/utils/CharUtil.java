/*
 * Exposes CharPool's character constants through a class that adds nothing.
 */
package com.dratevex.device.access.sdk.utils;

public class CharUtil implements CharPool {

}
