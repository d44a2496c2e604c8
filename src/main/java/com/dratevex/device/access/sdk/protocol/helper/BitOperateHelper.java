/*
 * Static conversions between ints, shorts, single bytes, hex text and bit strings, plus a
 * four-byte MIC over data. The readers mask every byte with 0xFF so Java's signed bytes do not
 * sign-extend into results. The _r variants put the low byte first.
 */
package com.dratevex.device.access.sdk.protocol.helper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 字节与位操作: big-endian unless the name ends in _r (little-endian); hex text is upper case.
 */
public class BitOperateHelper {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private static final String MIC_ALGORITHM = "HmacSHA256";

    /**
     * Big-endian: 0x01020304 gives {01, 02, 03, 04}. Each (byte) cast keeps only the low eight
     * bits of its shift.
     */
    public static byte[] int2ByteArray(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] short2ByteArray(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] short2ByteArray_r(short value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    /**
     * Folds the bytes left to right, most significant first: {0x01, 0xFF} gives 0x01FF = 511. An
     * empty array gives 0, and with more than four bytes the earliest ones are shifted out of the
     * int.
     */
    public static int byte2Int(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static int byte2Int(byte b) {
        return b & 0xFF;
    }

    /**
     * Reads only bytes[0] and bytes[1]: {0xFF, 0xFE} gives (short) 0xFFFE = -2, because the cast
     * keeps the sign bit. An array shorter than two throws ArrayIndexOutOfBoundsException.
     */
    public static short byte2Short(byte[] bytes) {
        return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }

    public static short byte2Short_r(byte[] bytes) {
        return (short) (((bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF));
    }

    /**
     * 十六进制字符串转字节, either case.
     */
    public static byte[] hexStringToByte(String hex) {
        // Each pair of characters becomes one byte, so "AB" gives 0xAB, stored as -85. A trailing
        // odd character is dropped, and a pair that is not hex throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The & 0x0F after the shift removes sign extension, so byte -1 gives "FF" and not a
            // negative index.
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * 字符串的UTF-8字节转十六进制
     */
    public static String str2HexStr(String str) {
        return bytesToHexString(str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Eight '0'/'1' characters, most significant bit first, to one byte.
     */
    public static byte BitToByte(String bits) {
        // Values above 127 wrap: "11111111" parses to 255 and casts to -1. A longer string keeps
        // only its low eight bits.
        return (byte) Integer.parseInt(bits, 2);
    }

    /**
     * 消息完整性校验码: the first four bytes of HmacSHA256(key, data).
     */
    public static byte[] MIC(byte[] data, byte[] key) {
        // Each call gets its own Mac instance, so calls share no state. Any failure in the lookup,
        // key init or digest is rethrown unchecked with the cause attached.
        try {
            Mac mac = Mac.getInstance(MIC_ALGORITHM);
            mac.init(new SecretKeySpec(key, MIC_ALGORITHM));
            // Only the first 4 of the 32 HMAC-SHA256 bytes are returned.
            return Arrays.copyOf(mac.doFinal(data), 4);
        } catch (Exception e) {
            throw new IllegalArgumentException("MIC failed: " + e.getMessage(), e);
        }
    }
}
