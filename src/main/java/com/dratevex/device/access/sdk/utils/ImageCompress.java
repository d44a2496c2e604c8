/*
 * Turns a BufferedImage into an ImageInfo of bytes for a device. doCompress may mirror and rotate
 * the image, runs ShakeImageAlgorithm to get a two-dimensional byte result, then picks an encoding
 * by deviceType. Type 4 uses the block encoder, type 5 packs 2-bit values and then run-length
 * compresses, and other types go through SegmentationImageAlgorithm and then run-length
 * compression. Run-length output is kept only when shorter, and the compressed flag records which
 * form was stored.
 */
package com.dratevex.device.access.sdk.utils;

import com.dratevex.device.access.sdk.entity.ImageInfo;
import com.dratevex.device.access.sdk.image.algorithm.ImageAlgorithmFactory;
import com.dratevex.device.access.sdk.image.algorithm.RotateImageAlgorithm;
import com.dratevex.device.access.sdk.image.algorithm.SegmentationImageAlgorithm;
import com.dratevex.device.access.sdk.image.algorithm.ShakeImageAlgorithm;

import java.awt.image.BufferedImage;

public class ImageCompress {

    public static ImageInfo doCompress(BufferedImage bufferedImage, short deviceType,
                                       boolean isReverse, String deviceSize, short deviceWidth,
                                       int drawLayout,Integer parseAlgorithm) {
        int height = bufferedImage.getHeight();
        int width = bufferedImage.getWidth();
        boolean isBigDevice = false;
        // deviceSize must parse as a number; 4.2 and above counts as a big device.
        if (Double.parseDouble(deviceSize) >= 4.2) {
            isBigDevice = true;
        }

        // 如果镜像翻转的话，在进行常规无损压缩算法以及压缩成专有格式时需要先将图片进行反转
        if (deviceType == 4 || (deviceType == 5 && isBigDevice)) {
            // Mirrors in place, so the caller's image is changed.
            imageMirror(bufferedImage, height, width);
        }

        // 图片反转
        if (isReverse) {
            // Rotation returns a new image that replaces the local reference; width and height are
            // not read again afterwards.
            Object[] execute = ImageAlgorithmFactory.getInstanceByName(RotateImageAlgorithm.class.getSimpleName())
                    .execute(bufferedImage, width, height, 1);
            bufferedImage = (BufferedImage) execute[0];
        }

        /*region图片算法模块*/
        if (width == 122) {
            width += 6;
        } else if (height == 122) {
            height += 6;
        }


        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setHeight((short)height);
        imageInfo.setWidth((short)width);

        byte[][] executeResult = (byte[][]) ImageAlgorithmFactory.getInstanceByName(ShakeImageAlgorithm.class.getSimpleName())
                .execute(width,height,bufferedImage, deviceType,parseAlgorithm);


        if (deviceType == 4) {
            //数组装成一维数组
            byte[] bytes = AlgorithmUtils.arrayConversion(executeResult, deviceWidth, width, height);
            byte[] compressedBytes = CompressUtil.arrayCompressionAlgorithm(bytes, 0);
            imageInfo.setBytes(compressedBytes);
            imageInfo.setCompressed(true);
        } else if (deviceType == 5) {
            byte[] bytes = AlgorithmUtils.arrayConversion(executeResult, deviceWidth, width, height);
            bytes = CompressUtil.mergeBits(bytes);
            byte[] compressedBytes = CompressUtil.compress(bytes);
            // Stores the packed bytes uncompressed when run-length output would not be shorter.
            if (compressedBytes.length >= bytes.length) {
                imageInfo.setBytes(bytes);
            } else {
                imageInfo.setBytes(compressedBytes);
                imageInfo.setCompressed(true);
            }
        } else {
            Object[] execute = ImageAlgorithmFactory.getInstanceByName(SegmentationImageAlgorithm.class.getSimpleName())
                    .execute(executeResult,(int)deviceWidth,width, height, drawLayout, isBigDevice, (int)deviceType);
            byte[] bytes = (byte[]) execute[0];
            try {
                byte[] compressedBytes = CompressUtil.compress(bytes);
                if (compressedBytes.length >= bytes.length) {
                    imageInfo.setBytes(bytes);
                } else {
                    imageInfo.setBytes(compressedBytes);
                    imageInfo.setCompressed(true);
                }
            } catch (Exception exception) {
                // Only an IndexOutOfBoundsException falls back to the raw bytes; any other
                // exception leaves the ImageInfo without bytes.
                if (exception instanceof IndexOutOfBoundsException) {
                    imageInfo.setBytes(bytes);
                }
            }
        }
        if (executeResult == null){
            return null;
        }

        return imageInfo;
    }

    /**
     * Swaps pixels across each row's vertical centre line, mirroring the image horizontally in
     * place; with an odd width the middle column stays put.
     */
    private static void imageMirror(BufferedImage image, int height, int width) {
        for (int j = 0; j < height; j++) {
            for (int l = 0, r = width - 1; l < r; l++, r--) {
                int pl = image.getRGB(l, j);
                int pr = image.getRGB(r, j);
                image.setRGB(l, j, pr);
                image.setRGB(r, j, pl);
            }
        }
    }
}
