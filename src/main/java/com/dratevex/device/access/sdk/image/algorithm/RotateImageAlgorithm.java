/*
 * Redraws an image rotated 180 degrees onto a new canvas of caller-chosen size and pixel type,
 * returning it as the single element of the result array.
 */
package com.dratevex.device.access.sdk.image.algorithm;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RotateImageAlgorithm implements ImageAlgorithm {
    private static final Logger log = LoggerFactory.getLogger(RotateImageAlgorithm.class);

    @Override
    public Object[] execute(Object... objects) {

        // Arguments by position: source image, canvas width, canvas height, BufferedImage type
        // constant; other types or fewer elements throw ClassCastException or
        // ArrayIndexOutOfBoundsException.
        BufferedImage bufferedImage = (BufferedImage) objects[0];
        int width = (int) objects[1];
        int height = (int) objects[2];
        int imageType = (int) objects[3];

        BufferedImage rotatedImage = new BufferedImage(width, height, imageType);
        Graphics2D graphics2D = rotatedImage.createGraphics();

        // Rotates 180 degrees about the centre; width / 2.0 keeps an odd width exact, e.g. 125.5.
        graphics2D.rotate(Math.PI, width / 2.0, height / 2.0);
        // Transparent source pixels are painted black, and parts of the source that fall beyond
        // the canvas are cut off.
        graphics2D.drawImage(bufferedImage, 0, 0, Color.BLACK, null);
        graphics2D.dispose();

        Object[] results = new Object[1];
        results[0] = rotatedImage;
        return results;
    }
}
