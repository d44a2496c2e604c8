/*
 * Flattens a two-dimensional pixel result indexed as result[row][column] into one byte array of
 * width times height. When deviceWidth equals width it writes column by column; otherwise it
 * copies row by row.
 */
package com.dratevex.device.access.sdk.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlgorithmUtils {
    private static final Logger log = LoggerFactory.getLogger(AlgorithmUtils.class);
    public static byte[] arrayConversion(byte[][] result,short deviceWidth,int width,int height){
        byte[] resultDown = new byte[width * height];
        if (deviceWidth == width) {
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    // Column-major order: with width 3 and height 2, result[1][2] lands at index
                    // 2*2+1 = 5.
                    resultDown[i * height + j] = result[j][i];
                }
            }
        } else {
            for (int i = 0; i < height; i++) {
                if (i == 0) {
                    System.arraycopy(result[i], 0, resultDown, 0, width);
                }
                else {
                    // Row i starts at i * width, so the i == 0 branch above writes to the same
                    // place this line would.
                    System.arraycopy(result[i], 0, resultDown, i * width, width);
                }
            }
        }
        return  resultDown;
    }
}
