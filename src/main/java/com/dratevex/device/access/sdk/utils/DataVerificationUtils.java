/*
 * Checks device and access-point identifier strings: a length limit of 12 characters, and
 * rejection of AP strings that match A0A3 followed by eight uppercase letters or digits.
 */
package com.dratevex.device.access.sdk.utils;

/**
 * @Description 分析上传的数据是否合法
 */
public class DataVerificationUtils {

    private static final String AP_MATCHING = "^A0A3[A-Z0-9]{8}$";

    private static final Integer MAC_LENGTH = 12;

    /**
     * Combines the device length limit with the same AP rules as apVerification; null arguments
     * throw.
     */
    public static boolean deviceOrApVerification(String deviceMac, String apMac) {

        if (deviceMac.length() > MAC_LENGTH){
            return false;
        }

        if (apMac.matches(AP_MATCHING)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only for a length of exactly 12.
     */
    public static boolean deviceVerification (String deviceMac){
        if (deviceMac.length() == MAC_LENGTH){
            return true;
        }
        return false;
    }

    public static boolean apVerification (String apMac){
        if (apMac.length() > MAC_LENGTH){
            return false;
        }

        if (apMac.matches(AP_MATCHING)) {
            return false;
        }
        return true;
    }
}
