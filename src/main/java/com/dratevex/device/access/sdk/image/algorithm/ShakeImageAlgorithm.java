/*
 * Quantizes an image to a device palette: it is drawn onto an RGB canvas of the given size, split
 * into an RGBTriple grid, then dithered against BMPConverter.getPalette for the device type. The
 * converter's result array is returned as is.
 */
package com.dratevex.device.access.sdk.image.algorithm;

import com.dratevex.device.access.sdk.entity.RGBTriple;
import com.dratevex.device.access.sdk.utils.BMPConverter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShakeImageAlgorithm implements ImageAlgorithm {
    private static final Logger log = LoggerFactory.getLogger(ShakeImageAlgorithm.class);

    @Override
    public Object[] execute(Object... objects) {
        // deviceType must arrive boxed as a Short, since casting a boxed Integer to short throws
        // ClassCastException.
        int width = (int) objects[0];
        int height = (int) objects[1];
        BufferedImage bufferedImage = (BufferedImage) objects[2];
        short deviceType = (short) objects[3];
        int parseAlgorithm = (int) objects[4];

        BufferedImage newBufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = newBufferedImage.createGraphics();
        // Transparent pixels become black, and anything beyond width by height is cut off.
        graphics.drawImage(bufferedImage, 0, 0, Color.BLACK, null);
        graphics.dispose();

        // Indexed [row][column], matching getRGB(x = j, y = i) below.
        RGBTriple[][] image = new RGBTriple[height][width];
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int rgb = newBufferedImage.getRGB(j, i);
                // e.g. 0x12AB34 gives R 18, G 171, B 52; the top alpha byte is masked off.
                int R = (rgb & 0xff0000) >> 16;
                int G = (rgb & 0xff00) >> 8;
                int B = (rgb & 0xff);

                image[i][j] = new RGBTriple(R, G, B);
            }
        }

        RGBTriple[] eslPalette = BMPConverter.getPalette(deviceType);
        Object[] result;
        // 1 selects eslDither; every other value uses Floyd–Steinberg dithering.
        if (parseAlgorithm == 1) {
            result = BMPConverter.eslDither(image, eslPalette);
        } else {
            result = BMPConverter.floydSteinbergDither(image, eslPalette);
        }
        return result;
    }
}
