/*
 * Packs a grid of pixel levels into a bitmap of one bit per pixel, most significant bit first,
 * returned as the single result element. Device type 0 gets one plane marking pixels equal to 1;
 * other types get two planes, the second marking pixels above 1. Width and direction choose
 * between a column-by-column scan and a bottom-up row scan.
 */
package com.dratevex.device.access.sdk.image.algorithm;

public class SegmentationImageAlgorithm implements ImageAlgorithm {
    @Override
    public Object[] execute(Object... objects) {

        // The grid is indexed [row][column], imageHeight rows by imageWidth columns; width is only
        // compared with imageWidth to pick the scan order.
        byte[][] result = (byte[][]) objects[0];
        int width = (int) objects[1];
        int imageWidth = (int) objects[2];
        int imageHeight = (int) objects[3];
        int direction = (int) objects[4];
        boolean doubleFlag = (boolean) objects[5];
        int deviceType = (int) objects[6];

        int count = 0;
        // One bit per pixel, rounded up to whole bytes; e.g. 250x121 gives 3782 bytes.
        int imageSize = (imageWidth * imageHeight + 7) / 8;
        byte[] bytesRes;
        // k is the next bit inside bytesRes[count], starting at 7; e.g. pixel 0 sets 0x80 of byte
        // 0, pixel 7 sets 0x01, and pixel 8 moves to bit 7 of byte 1. Trailing bits of the last
        // byte stay zero.
        int i, j, k = 7;

        // doubleFlag swaps the direction: 1 becomes 2, and any other value, 2 included, becomes 1.
        if (doubleFlag) {
            if (direction == 1) {
                direction = 2;
            } else {
                direction = 1;
            }
        }

        if (deviceType == 0) {
            bytesRes = new byte[imageSize];
            // Column by column, left to right, each column read top to bottom.
            if (width == imageWidth && direction != 2) {
                for (i = 0; i < imageWidth; i++) {
                    for (j = 0; j < imageHeight; j++) {
                        if (result[j][i] == 1) {
                            bytesRes[count] |= 1 << k;
                        }
                        k--;
                        if (k < 0) {
                            k = 7;
                            count++;
                        }
                    }
                }
            } else {
                // Row by row from the bottom row upward, each row read left to right.
                for (i = imageHeight - 1; i >= 0; i--) {
                    for (j = 0; j < imageWidth; j++) {
                        if (result[i][j] == 1) {
                            bytesRes[count] |= 1 << k;
                        }
                        k--;
                        if (k < 0) {
                            k = 7;
                            count++;
                        }
                    }
                }
            }
        } else {
            // The second plane starts at offset imageSize; e.g. a pixel of 2 sets its bit only
            // there, a pixel of 1 only in the first plane, and 0 in neither.
            bytesRes = new byte[2 * imageSize];
            if (width == imageWidth && direction != 2) {
                for (i = 0; i < imageWidth; i++) {
                    for (j = 0; j < imageHeight; j++) {
                        if (result[j][i] == 1) {
                            bytesRes[count] |= 1 << k;
                        }
                        if (result[j][i] > 1) {
                            bytesRes[count + imageSize] |= 1 << k;
                        }
                        k--;
                        if (k < 0) {
                            k = 7;
                            count++;
                        }
                    }
                }
            } else {
                for (i = imageHeight - 1; i >= 0; i--) {
                    for (j = 0; j < imageWidth; j++) {
                        if (result[i][j] == 1) {
                            bytesRes[count] |= 1 << k;
                        }
                        if (result[i][j] > 1) {
                            bytesRes[count + imageSize] |= 1 << k;
                        }
                        k--;
                        if (k < 0) {
                            k = 7;
                            count++;
                        }
                    }
                }
            }
        }
        Object[] results = new Object[1];
        results[0] = bytesRes;
        return results;
    }
}
