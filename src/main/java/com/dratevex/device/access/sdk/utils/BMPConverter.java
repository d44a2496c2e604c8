/*
 * Reduces an RGB image to palette indices for a tag panel. getPalette chooses the colours by
 * device type. floydSteinbergDither and eslDither then map each pixel to the nearest palette entry
 * by squared RGB distance, the first passing each pixel's error on to its neighbours and the
 * second not. The output bytes index into the same array getPalette returned, so that array's
 * order must match what the panel expects.
 */
package com.dratevex.device.access.sdk.utils;

import com.dratevex.device.access.sdk.entity.RGBTriple;

/**
 * 图片抖动: maps each pixel to an index of the panel's palette, result indexed [row][column].
 */
public class BMPConverter {

    private static final RGBTriple BLACK = new RGBTriple(0, 0, 0);
    private static final RGBTriple WHITE = new RGBTriple(255, 255, 255);
    private static final RGBTriple RED = new RGBTriple(255, 0, 0);
    private static final RGBTriple YELLOW = new RGBTriple(255, 255, 0);
    private static final RGBTriple GREEN = new RGBTriple(0, 255, 0);
    private static final RGBTriple BLUE = new RGBTriple(0, 0, 255);
    private static final RGBTriple ORANGE = new RGBTriple(255, 128, 0);

    /**
     * Index 0 is black and 1 white, then the panel's colours: 0 black/white, 1 red, 2 yellow,
     * 5 yellow and red, 4 the seven-colour panel; any other type as 1.
     */
    public static RGBTriple[] getPalette(short deviceType) {
        // Every palette starts with black at 0 and white at 1, so those two indexes mean the same
        // for every type. Type 3, negative types and all other unlisted values take the default.
        switch (deviceType) {
            case 0:
                return new RGBTriple[]{BLACK, WHITE};
            case 2:
                return new RGBTriple[]{BLACK, WHITE, YELLOW};
            case 4:
                return new RGBTriple[]{BLACK, WHITE, GREEN, BLUE, RED, YELLOW, ORANGE};
            case 5:
                return new RGBTriple[]{BLACK, WHITE, YELLOW, RED};
            default:
                return new RGBTriple[]{BLACK, WHITE, RED};
        }
    }

    /**
     * 误差扩散: the error of each pixel goes 7/16 right, 3/16 down-left, 5/16 down, 1/16 down-right.
     */
    public static byte[][] floydSteinbergDither(RGBTriple[][] image, RGBTriple[] palette) {
        // Height is the row count and width is row 0's length, so all rows are read as that
        // length; an empty image gives an empty result. Channels are copied to int arrays so the
        // spread error can leave 0-255 without touching the caller's RGBTriples.
        int height = image.length;
        int width = height == 0 ? 0 : image[0].length;
        int[][][] pixels = new int[height][width][];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                RGBTriple p = image[y][x];
                pixels[y][x] = new int[]{p.getR(), p.getG(), p.getB()};
            }
        }
        byte[][] result = new byte[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int[] old = pixels[y][x];
                for (int c = 0; c < 3; c++) {
                    // Clamping comes before matching because spread error can push a channel to,
                    // for example, 300 or -40. The error is then measured from the clamped value,
                    // so no more than the 0-255 range is carried on.
                    old[c] = Math.max(0, Math.min(255, old[c]));
                }
                int index = nearest(old[0], old[1], old[2], palette);
                result[y][x] = (byte) index;
                RGBTriple chosen = palette[index];
                // Worked example with black, white and red: pixel (128,128,128) is 49152 from
                // black, 48387 from white and 48897 from red, so white (index 1) wins. The error
                // is -127 per channel, and the right neighbour gets -127*7/16 = -55 after integer
                // truncation toward zero.
                int[] error = {old[0] - chosen.getR(), old[1] - chosen.getG(), old[2] - chosen.getB()};
                spread(pixels, y, x + 1, error, 7);
                // The weights 7, 3, 5 and 1 add to 16, but each share is truncated, so slightly
                // less than the whole error moves on. Shares that would fall off the image are
                // dropped.
                spread(pixels, y + 1, x - 1, error, 3);
                spread(pixels, y + 1, x, error, 5);
                spread(pixels, y + 1, x + 1, error, 1);
            }
        }
        return result;
    }

    /**
     * 无误差扩散: nearest palette colour for each pixel, keeping text and barcodes sharp.
     */
    public static byte[][] eslDither(RGBTriple[][] image, RGBTriple[] palette) {
        // Each row's length is read separately, so ragged rows work here. Channels are matched as
        // given, with no clamping or carried error.
        byte[][] result = new byte[image.length][];
        for (int y = 0; y < image.length; y++) {
            result[y] = new byte[image[y].length];
            for (int x = 0; x < image[y].length; x++) {
                RGBTriple p = image[y][x];
                result[y][x] = (byte) nearest(p.getR(), p.getG(), p.getB(), palette);
            }
        }
        return result;
    }

    /**
     * Skips any target below the last row or outside its row. y is never negative because callers
     * pass y or y+1.
     */
    private static void spread(int[][][] pixels, int y, int x, int[] error, int weight) {
        if (y < pixels.length && x >= 0 && x < pixels[y].length) {
            for (int c = 0; c < 3; c++) {
                pixels[y][x][c] += error[c] * weight / 16;
            }
        }
    }

    /**
     * Distances are longs. A later entry wins only if it is strictly closer, so ties keep the
     * lower index (black or white first), and an empty palette returns 0.
     */
    private static int nearest(int r, int g, int b, RGBTriple[] palette) {
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            long dr = r - palette[i].getR(), dg = g - palette[i].getG(), db = b - palette[i].getB();
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }
}
