/*
 * Drives the SDK's picture protocols end to end. Each test builds a request and sends it through
 * the running SDK, then reads the frames published to the gateway's ESL down topic from a shared
 * queue. sendPicture walks the SaveAndShow packets in op-index order and checks each header
 * against the bytes collected so far and a running CRC. It then returns the reassembled file,
 * unpacked when the type byte calls for it, so that tests can probe single pixels with bit. The
 * SDK and the queue are shared by all tests, so each test starts after a pause and a clear, and
 * each send ends by checking that no extra frame follows.
 */
package com.dratevex.device.access.sdk.protocol;

import static com.dratevex.device.access.sdk.SdkTestSupport.assertFrame;
import static com.dratevex.device.access.sdk.SdkTestSupport.assertRefused;
import static com.dratevex.device.access.sdk.SdkTestSupport.nextFrame;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratevex.device.access.sdk.DeviceSdkApplication;
import com.dratevex.device.access.sdk.SdkTestSupport;
import com.dratevex.device.access.sdk.entity.Request;
import com.dratevex.device.access.sdk.entity.Response;
import com.dratevex.device.access.sdk.protocol.helper.CompressHelper;
import com.dratevex.device.access.sdk.protocol.helper.PackHelper;
import com.dratevex.device.access.sdk.utils.CompressUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The picture jobs end to end: dithering, packing, packets with a running CRC, signed frames.
 */
class ImageProtocolTest {

    /**
     * These are the gateway MAC whose ESL down topic is watched, the tag MAC every frame must
     * name, and the sign handed to assertFrame with each frame.
     */
    static final String AP = "C0FFEE000002";
    static final String TAG = "C0FFEE0000B1";
    static final String SIGN = "0102030405060708";

    private static DeviceSdkApplication sdk;
    /**
     * Holds the frames published to custom/down/ESL/<AP>, which nextFrame and the closing polls
     * read.
     */
    private static BlockingQueue<byte[]> esl;

    @BeforeAll
    static void start() throws Exception {
        sdk = SdkTestSupport.startSdk();
        esl = SdkTestSupport.subscribe("custom/down/ESL/" + AP);
    }

    @AfterAll
    static void stop() {
        sdk.destroy();
    }

    @BeforeEach
    void drain() throws InterruptedException {
        // The pause lets frames still in flight from the previous test land before the clear, so
        // they are not taken for this test's first packet.
        TimeUnit.MILLISECONDS.sleep(100);
        esl.clear();
    }

    @Test
    void saveAndShowSendsTwoColourPlanes() throws Exception {
        // The red 20×20 block covers x 100–119 and y 50–69. A 250-wide panel gives two planes of
        // 250 columns × 128 rows / 8 = 4000 bytes each, with white set in the first plane and red
        // in the second.
        BufferedImage image = picture(250, 122, Color.WHITE, Color.RED, 100, 50);
        byte[] file = sendPicture(saveAndShow(image, 1, 100), 0x81, 128, 250);
        assertEquals(8000, file.length);
        assertTrue(bit(file, 0, 0, 0) && !bit(file, 4000, 0, 0));
        assertTrue(!bit(file, 0, 110, 60) && bit(file, 4000, 110, 60));
        // Row 125 lies past the 122-row image, in the padding up to 128, so it is clear in both
        // planes.
        assertFalse(bit(file, 0, 0, 125) || bit(file, 4000, 0, 125));
    }

    @Test
    void aPictureLargerThanOnePacketIsSplitWithARunningCrc() throws Exception {
        BufferedImage image = SdkTestSupport.noise(7);
        ProtocolSaveAndShow.ReqBody body = saveAndShow(image, 1, 200);
        body.setDeviceSize("4.2");
        // At 400 columns of 300 rows each plane is 15000 bytes, so two planes make 30000.
        // sendPicture keeps reading frames until that many bytes are collected and checks the CRC
        // after each slice.
        assertEquals(30000, sendPicture(body, 0x01, 300, 400).length);
    }

    @Test
    void multiImageSendsEachPictureThenItsIndexPacket() throws Exception {
        ProtocolESLMultiImage.ReqBody body = new ProtocolESLMultiImage.ReqBody();
        body.setBufferedImages(Arrays.asList(picture(250, 122, Color.WHITE, Color.BLACK, 0, 0),
                picture(250, 122, Color.WHITE, Color.RED, 0, 0)));
        body.setShowIndex(1);
        body.setDeviceType((short) 1);
        body.setDeviceWidth((short) 250);
        body.setDeviceMac(TAG);
        body.setDeviceSign(SIGN);
        body.setSeq(300);
        body.setDeviceSize("2.13");
        Response response = sdk.sendMessage(Request.build(AP, "ProtocolESLMultiImage", body));
        assertTrue(response.isSuccess(), response.getMsg());
        ProtocolESLMultiImage.ResBody resBody = (ProtocolESLMultiImage.ResBody) response.getData();
        assertEquals(300, resBody.getSeq());
        // The frames use consecutive seqs from 300: picture 0, its index packet, picture 1, then
        // its index packet (300–303). Each picture must fit in a single data frame.
        int seq = 300;
        for (int i = 0; i < 2; i++) {
            ByteBuffer data = ByteBuffer.wrap(assertFrame(nextFrame(esl), TAG, seq++, 1, 0x04, SIGN));
            assertEquals(i, data.get(0));
            CRC32 crc = new CRC32();
            // The slice length sits at offset 9 and the slice starts at 22. The CRC over it must
            // match both the header field at 13 and the CRC the response reports under TAG_i.
            crc.update(data.array(), 22, data.getInt(9));
            assertEquals((int) crc.getValue(), data.getInt(13));
            assertEquals(resBody.getCrcMap().get(TAG + "_" + i), data.getInt(13));
            // Only the last index packet carries op index 0x01000001 and type 0x05; the earlier
            // one repeats op index 1 and type 0x04.
            ByteBuffer index = i == 0
                    ? ByteBuffer.wrap(assertFrame(nextFrame(esl), TAG, seq++, 1, 0x04, SIGN))
                    : ByteBuffer.wrap(assertFrame(nextFrame(esl), TAG, seq++, 0x01000001, 0x05, SIGN));
            // The index payload holds an int 1, then the picture's CRC at 4, then the picture
            // index at 8.
            assertEquals(1, index.getInt(0));
            assertEquals(data.getInt(13), index.getInt(4));
            assertEquals(i, index.get(8));
        }
        assertNull(esl.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void blackAndWhitePanelGetsOneBitPlane() throws Exception {
        // Type 0 gives one 4000-byte plane with type byte 0x80, which sendPicture unpacks. The
        // black block at the origin reads 0, and white at (30, 30) reads 1.
        byte[] file = sendPicture(saveAndShow(picture(250, 122, Color.WHITE, Color.BLACK, 0, 0), 0, 400), 0x80, 128, 250);
        assertEquals(4000, file.length);
        assertTrue(!bit(file, 0, 0, 0) && bit(file, 0, 30, 30));
    }

    @Test
    void sevenColourPanelIsMirroredAndBlockCompressed() throws Exception {
        // Type byte 0xC4 has the high bit set, but sendPicture returns it as sent, so file[0] is
        // the first block-coded byte.
        byte[] file = sendPicture(saveAndShow(picture(250, 122, Color.WHITE, Color.GREEN, 0, 0), 4, 500), 0xC4, 128, 250);
        // column 0 (the green block went to the right edge): 15 equal groups of white, index 1
        assertEquals((byte) 0xF9, file[0]);
    }

    @Test
    void fourColourPanelPacksTwoBitsAPixel() throws Exception {
        byte[] file = sendPicture(saveAndShow(picture(250, 122, Color.YELLOW, Color.RED, 0, 0), 5, 600), 0x85, 128, 250);
        // At two bits a pixel, each 128-row column takes 32 bytes, and 250 × 32 = 8000. Rows 0–19
        // fill bytes 0–4. Byte 30 covers rows 120–123, of which only two are yellow, and byte 31
        // is all padding.
        assertEquals(8000, file.length);
        // column 0: rows 0-19 red (3), yellow (2) to row 121, then black padding
        assertEquals((byte) 0xFF, file[0]);
        assertEquals((byte) 0xAA, file[5]);
        assertEquals((byte) 0xA0, file[30]);
        assertEquals(0, file[31]);
    }

    @Test
    void eslDitherMapsMidGreyToOneColourWhileFloydSteinbergMixes() throws Exception {
        Color grey = new Color(128, 128, 128);
        ProtocolSaveAndShow.ReqBody body = saveAndShow(picture(250, 122, grey, grey, 0, 0), 0, 700);
        body.setParseAlgorithm(1);
        // The same body goes out twice, so both sends expect frames from seq 700. With algorithm 1
        // all 122 pixels of column 100 must be white; with 0 the column must mix, with 31 to 91
        // white pixels.
        byte[] sharp = sendPicture(body, 0x80, 128, 250);
        body.setParseAlgorithm(0);
        byte[] mixed = sendPicture(body, 0x80, 128, 250);
        int sharpWhite = 0, mixedWhite = 0;
        for (int y = 0; y < 122; y++) {
            sharpWhite += bit(sharp, 0, 100, y) ? 1 : 0;
            mixedWhite += bit(mixed, 0, 100, y) ? 1 : 0;
        }
        assertEquals(122, sharpWhite);
        assertTrue(mixedWhite > 30 && mixedWhite < 92, "mixed " + mixedWhite);
    }

    @Test
    void reverseTurnsThePicture() throws Exception {
        ProtocolSaveAndShow.ReqBody body = saveAndShow(picture(250, 122, Color.WHITE, Color.BLACK, 0, 0), 0, 800);
        body.setReverse(true);
        byte[] file = sendPicture(body, 0x80, 128, 250);
        // The black block starts at the origin and must end at the opposite corner, so (0, 0)
        // reads white and (240, 110) reads black.
        assertTrue(bit(file, 0, 0, 0) && !bit(file, 0, 240, 110));
    }

    @Test
    void aPictureWhosePixelCountIsNotAMultipleOfEightKeepsItsLastPixels() throws Exception {
        BufferedImage image = picture(250, 121, Color.WHITE, Color.BLACK, 0, 0);
        // With 121 rows there is no padding to 128. The 250 × 121 = 30250 pixels give 3781 full
        // bytes plus 2 bits, so the last byte holds two white pixels as 0xC0.
        byte[] plane = sendPicture(saveAndShow(image, 0, 900), 0x80, 121, 250);
        assertEquals(3782, plane.length);
        assertEquals((byte) 0xC0, plane[3781]);
        // At two bits a pixel, 60500 bits give 7563 bytes. The top four bits of the last byte are
        // two white pixels, 01 each, which gives 0x50.
        byte[] twoBits = sendPicture(saveAndShow(image, 5, 1000), 0x85, 121, 250);
        assertEquals(7563, twoBits.length);
        assertEquals((byte) 0x50, twoBits[7562]);
    }

    @Test
    void runLengthCodingKeepsALoneOrLastLiteralByte() {
        // Both run-length coders must round-trip a single byte. A two-byte input must come out as
        // three bytes, which shows the last literal is kept.
        assertArrayEquals(new byte[]{7}, CompressUtil.decompress(CompressUtil.compress(new byte[]{7})));
        assertArrayEquals(new byte[]{7}, CompressHelper.decompress(CompressHelper.compress(new byte[]{7})));
        int[] length = new int[1];
        CompressUtil.compress(new byte[]{1, 2}, new byte[4], length);
        assertEquals(3, length[0]);
        CompressHelper.compress(new byte[]{1, 2}, new byte[4], length);
        assertEquals(3, length[0]);
    }

    @Test
    void aShowPicturePayloadTakesTheStrategyOpIndex() {
        // A single one-byte slice under SHOW_PIC must give seven header bytes followed by the
        // slice byte 9.
        List<byte[]> payload2 = PackHelper.payload2(Collections.singletonList(new byte[]{9}), PackHelper.SHOW_PIC);
        assertArrayEquals(new byte[]{1, 0, 0, 0, 5, 0, 8, 9}, payload2.get(0));
    }

    @Test
    void pictureRefusals() throws Exception {
        BufferedImage image = picture(250, 122, Color.WHITE, Color.BLACK, 0, 0);
        // Each request breaks one rule: width 296 against a 250-wide image, five pictures,
        // showIndex equal to the list size, and pictures of 122 and 128 rows.
        ProtocolSaveAndShow.ReqBody single = saveAndShow(image, 1, 1);
        single.setDeviceWidth((short) 296);
        assertRefused(sdk, AP, "The width of BufferedImage is inconsistent with the width in the parameter.", "ProtocolSaveAndShow", single);

        ProtocolESLMultiImage.ReqBody multi = new ProtocolESLMultiImage.ReqBody();
        multi.setDeviceWidth((short) 250);
        multi.setDeviceMac(TAG);
        multi.setDeviceSign(SIGN);
        multi.setDeviceSize("2.13");
        multi.setBufferedImages(Collections.nCopies(5, image));
        assertRefused(sdk, AP, "More than 4 pictures", "ProtocolESLMultiImage", multi);
        multi.setBufferedImages(Arrays.asList(image, image));
        multi.setShowIndex(2);
        assertRefused(sdk, AP, "showIndex is greater than or equal to BufferedImages size", "ProtocolESLMultiImage", multi);
        multi.setShowIndex(0);
        multi.setBufferedImages(Arrays.asList(image, picture(250, 128, Color.WHITE, Color.BLACK, 0, 0)));
        assertRefused(sdk, AP, "Inconsistent dimensions of BufferedImages", "ProtocolESLMultiImage", multi);
        // No frame may have been published for any of the refused requests.
        assertNull(esl.poll(300, TimeUnit.MILLISECONDS));
    }

    /** A picture drawn in code: background, and a block of another colour at x, y. */
    static BufferedImage picture(int width, int height, Color background, Color block, int x, int y) {
        // The block is always 20×20 and is clipped where it runs past the edge.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        g.setColor(block);
        g.fillRect(x, y, 20, 20);
        g.dispose();
        return image;
    }

    /**
     * Takes the width from the image so that the SDK's width check passes.
     */
    static ProtocolSaveAndShow.ReqBody saveAndShow(BufferedImage image, int deviceType, int seq) {
        ProtocolSaveAndShow.ReqBody body = new ProtocolSaveAndShow.ReqBody();
        body.setBufferedImage(image);
        body.setDeviceType((short) deviceType);
        body.setDeviceWidth((short) image.getWidth());
        body.setDeviceMac(TAG);
        body.setDeviceSign(SIGN);
        body.setSeq(seq);
        body.setDeviceSize("2.13");
        return body;
    }

    /**
     * Sends a SaveAndShow, checks every packet header (pic index, file size, offset, slice size,
     * running CRC, type byte, size) and returns the file, unpacked when the type byte says so.
     */
    static byte[] sendPicture(ProtocolSaveAndShow.ReqBody body, int typeByte, int first, int second) throws Exception {
        Response response = sdk.sendMessage(Request.build(AP, "ProtocolSaveAndShow", body));
        assertTrue(response.isSuccess(), response.getMsg());
        assertEquals(Collections.singletonList(body.getSeq()), ((ProtocolSaveAndShow.ResBody) response.getData()).getGeneSeqList());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        CRC32 crc = new CRC32();
        // The value -1 means no header has been read yet, so the loop runs at least once. After
        // that it stops when the collected bytes reach the file size from the latest header.
        int fileSize = -1;
        for (int op = 1; fileSize < 0 || file.size() < fileSize; op++) {
            // Frame n of the picture must carry op index n, seq body seq + n − 1, and type 11.
            ByteBuffer data = ByteBuffer.wrap(assertFrame(nextFrame(esl), TAG, body.getSeq() + op - 1, op, 11, SIGN));
            fileSize = data.getInt(1);
            // The offset at 5 must equal the bytes collected so far, so slices must arrive in
            // order and without gaps.
            assertEquals(file.size(), data.getInt(5));
            int slice = data.getInt(9);
            file.write(data.array(), 22, slice);
            crc.update(data.array(), 22, slice);
            // The CRC at 13 covers every slice up to and including this one.
            assertEquals((int) crc.getValue(), data.getInt(13));
            assertEquals(typeByte, data.get(17) & 0xFF);
            assertEquals(first, data.getShort(18));
            assertEquals(second, data.getShort(20));
        }
        assertNull(esl.poll(300, TimeUnit.MILLISECONDS));
        // Drops any bytes past the announced file size before unpacking.
        byte[] bytes = Arrays.copyOf(file.toByteArray(), fileSize);
        // High-bit types are unpacked with CompressUtil, except 0xC4, which is returned as sent.
        return (typeByte & 0x80) != 0 && typeByte != 0xC4 ? CompressUtil.decompress(bytes) : bytes;
    }

    /** Bit of pixel (x, y) in a column-major plane of 128-pixel columns. */
    static boolean bit(byte[] plane, int offset, int x, int y) {
        // For example, (110, 60) is pixel 14140, the fifth bit from the top of byte 1767.
        int index = x * 128 + y;
        return (plane[offset + index / 8] >> (7 - index % 8) & 1) == 1;
    }
}
