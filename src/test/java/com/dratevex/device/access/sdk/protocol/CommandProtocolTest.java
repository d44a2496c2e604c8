package com.dratevex.device.access.sdk.protocol;

import static com.dratevex.device.access.sdk.SdkTestSupport.assertFrame;
import static com.dratevex.device.access.sdk.SdkTestSupport.assertRefused;
import static com.dratevex.device.access.sdk.SdkTestSupport.nextFrame;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dratevex.device.access.sdk.DeviceSdkApplication;
import com.dratevex.device.access.sdk.SdkTestSupport;
import com.dratevex.device.access.sdk.entity.Request;
import com.dratevex.device.access.sdk.entity.Response;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The command jobs end to end: DeviceSdkApplication.sendMessage, then what arrives on the broker.
 */
class CommandProtocolTest {

    static final String AP = "C0FFEE000001";
    static final String TAG = "C0FFEE0000A1";
    static final String SIGN = "00112233445566778899AABBCCDDEEFF";

    /**
     * One SDK and one set of subscriptions serve every test in this class; drain empties the
     * queues between tests.
     */
    private static DeviceSdkApplication sdk;
    private static BlockingQueue<byte[]> esl;
    private static BlockingQueue<byte[]> ap;
    private static BlockingQueue<byte[]> all;

    @BeforeAll
    static void start() throws Exception {
        sdk = SdkTestSupport.startSdk();
        esl = SdkTestSupport.subscribe("custom/down/ESL/" + AP);
        ap = SdkTestSupport.subscribe("custom/down/AP/" + AP);
        // custom/down/# takes every down topic, ESL and AP alike, so the refusal test can show
        // that nothing at all was published.
        all = SdkTestSupport.subscribe("custom/down/#");
    }

    @AfterAll
    static void stop() {
        sdk.destroy();
    }

    @BeforeEach
    void drain() throws InterruptedException {
        // The pause lets frames still coming from the previous test land before the clear, so they
        // are not read as this test's frames.
        TimeUnit.MILLISECONDS.sleep(100);
        esl.clear();
        ap.clear();
        all.clear();
    }

    /**
     * Fails the test with the SDK's own message when the request is not accepted.
     */
    private static Response send(String protocol, Request.Body body) {
        Response response = sdk.sendMessage(Request.build(AP, protocol, body));
        assertTrue(response.isSuccess(), response.getMsg());
        return response;
    }

    @Test
    void wakeup() throws Exception {
        ProtocolWakeupESL.ReqBody body = new ProtocolWakeupESL.ReqBody();
        body.setDeviceMac(TAG);
        body.setDeviceSign(SIGN);
        body.setSeq(11);
        Response response = send("ProtocolWakeupESL", body);
        // The wakeup frame has an empty data part, and the reply echoes the request's seq.
        assertEquals(0, assertFrame(nextFrame(esl), TAG, 11, 0x1111, 0x09, SIGN).length);
        assertEquals(11, ((ProtocolWakeupESL.ResBody) response.getData()).getSeq());
    }

    @Test
    void reboot() throws Exception {
        ProtocolRebootESL.ReqBody body = new ProtocolRebootESL.ReqBody();
        body.setDeviceMac(TAG);
        body.setDeviceSign(SIGN);
        body.setSeq(12);
        Response response = send("ProtocolRebootESL", body);
        assertEquals(0, assertFrame(nextFrame(esl), TAG, 12, 1, 10, SIGN).length);
        assertEquals(12, ((ProtocolWakeupESL.ResBody) response.getData()).getSeq());
    }

    @Test
    void flashSlowly() throws Exception {
        ProtocolESLFlash.ReqBody body = new ProtocolESLFlash.ReqBody();
        body.setDeviceMac(TAG);
        body.setDeviceSign(SIGN);
        body.setSeq(13);
        body.setRed(100);
        body.setGreen(50);
        body.setBlue(1);
        body.setTotal(10);
        body.setLightFrequency(1);
        Response response = send("ProtocolESLFlash", body);
        byte[] data = assertFrame(nextFrame(esl), TAG, 13, 0x1114, 0x0C, SIGN);
        // The first three data bytes are red, green and blue as set (100, 50, 1); geneSeqList
        // holds just seq 13.
        assertArrayEquals(new byte[]{100, 50, 1, 1, 3, 0, 40}, data);
        assertEquals(Collections.singletonList(13), ((ProtocolESLFlash.ResBody) response.getData()).getGeneSeqList());
    }

    @Test
    void stopFlash() throws Exception {
        ProtocolStopFlash.ReqBody body = new ProtocolStopFlash.ReqBody();
        body.setDeviceMac(TAG);
        body.setDeviceSign(SIGN);
        body.setSeq(14);
        Response response = send("ProtocolStopFlash", body);
        assertEquals(7, assertFrame(nextFrame(esl), TAG, 14, 0x1115, 12, SIGN).length);
        assertEquals(Collections.singletonList(14), ((ProtocolStopFlash.ResBody) response.getData()).getGeneSeqList());
    }

    @Test
    void nfcWritesAUriRecordForHttpsAndATextRecordOtherwise() throws Exception {
        ProtocolNFC.ReqBody body = new ProtocolNFC.ReqBody();
        body.setDeviceMac(TAG);
        body.setDeviceSign(SIGN);
        body.setSeq(15);
        body.setNfcUrl("https://shop.example/p/茶1");
        Response response = send("ProtocolNFC", body);
        byte[] data = assertFrame(nextFrame(esl), TAG, 15, 0x1113, 14, SIGN);
        byte[] url = "shop.example/p/茶1".getBytes(StandardCharsets.UTF_8);
        // type 1, little-endian NDEF length, TLV 0x03 0xFF, record header MB|ME|TNF 1, type "U", https://
        assertEquals(1, data[0]);
        // Bytes 1-2 hold the length of everything after them, low byte first.
        assertEquals(data.length - 3, (data[1] & 0xFF) | (data[2] & 0xFF) << 8);
        // A TLV length byte of 0xFF means the real length is in the next two bytes, 5 and 6.
        assertArrayEquals(new byte[]{3, (byte) 0xFF}, Arrays.copyOfRange(data, 3, 5));
        // 0xC1 leaves the short-record bit clear, so the payload length is a four-byte big-endian
        // int at 9-12, which getInt(9) reads.
        assertEquals((byte) 0xC1, data[7]);
        assertEquals('U', data[13]);
        assertEquals(4, data[14]);
        assertArrayEquals(url, Arrays.copyOfRange(data, 15, 15 + url.length));
        // the record's payload length counts bytes, not characters
        assertEquals(data.length - 14, ByteBuffer.wrap(data).getInt(9));
        assertEquals(15, ((ProtocolReplyACK.ResBody) response.getData()).getSeq());

        body.setNfcUrl("价格 9.99");
        send("ProtocolNFC", body);
        data = assertFrame(nextFrame(esl), TAG, 15, 0x1113, 14, SIGN);
        assertEquals('T', data[13]);
        // Byte 14 is the text record's status byte; the language code "zh" and the text follow it.
        assertEquals("zh价格 9.99", new String(Arrays.copyOfRange(data, 15, data.length), StandardCharsets.UTF_8));
        assertEquals(data.length - 14, ByteBuffer.wrap(data).getInt(9));
    }

    @Test
    void replyAckCarriesTheApMac() throws Exception {
        ProtocolReplyACK.ReqBody body = new ProtocolReplyACK.ReqBody();
        body.setDevice(TAG);
        body.setDeviceSign(SIGN);
        body.setSeq(16);
        Response response = send("ProtocolReplyACK", body);
        byte[] data = assertFrame(nextFrame(esl), TAG, 16, 0x1112, 9, SIGN);
        // After the two leading bytes come the six bytes of the AP MAC C0FFEE000001, not of the
        // tag.
        assertArrayEquals(new byte[]{1, 8, (byte) 0xC0, (byte) 0xFF, (byte) 0xEE, 0, 0, 1}, data);
        assertEquals(16, ((ProtocolReplyACK.ResBody) response.getData()).getSeq());
    }

    @Test
    void toggleImage() throws Exception {
        ProtocolToggleImage.ReqBody body = new ProtocolToggleImage.ReqBody();
        body.setDeviceMac(TAG);
        body.setDeviceSign(SIGN);
        body.setSeq(17);
        body.setShowIndex(2);
        body.setCrc(0x12345678);
        Response response = send("ProtocolToggleImage", body);
        byte[] data = assertFrame(nextFrame(esl), TAG, 17, 0x01000102, 0x05, SIGN);
        // Data: int 1, the CRC 0x12345678 big-endian, then showIndex 2 as one byte.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x12, 0x34, 0x56, 0x78, 2}, data);
        assertEquals(17, ((ProtocolToggleImage.ResBody) response.getData()).getSeq());
    }

    @Test
    void configEslSendsJsonToTheAp() throws Exception {
        ProtocolConfigESL.ReqBody body = new ProtocolConfigESL.ReqBody();
        body.setDormantTime(30);
        send("ProtocolConfigESL", body);
        // The config goes as Base64 of UTF-8 JSON on the AP topic, not as a frame on the ESL
        // topic.
        byte[] payload = ap.poll(2, TimeUnit.SECONDS);
        JSONObject json = JSON.parseObject(new String(Base64.getDecoder().decode(payload), StandardCharsets.UTF_8));
        assertEquals("ESLConfig", json.getString("cmd"));
        assertEquals(5, json.getIntValue("task"));
        assertEquals(AP, json.getJSONObject("devinfo").getString("mac"));
        JSONArray config = json.getJSONArray("eslconfig");
        assertEquals("sleepconfig", config.getJSONObject(0).getString("cfgtype"));
        // Only dormantTime is set and comes back as sleepslot; busyperiod 120 and rollperiod 7200
        // have no setter in this test.
        assertEquals(30, config.getJSONObject(0).getIntValue("sleepslot"));
        assertEquals("period", config.getJSONObject(1).getString("cfgtype"));
        assertEquals(120, config.getJSONObject(1).getIntValue("busyperiod"));
        assertEquals(7200, config.getJSONObject(1).getIntValue("rollperiod"));
    }

    @Test
    void refusalsAnswerWithTheirReasonAndSendNothing() throws Exception {
        ProtocolRebootESL.ReqBody reboot = new ProtocolRebootESL.ReqBody();
        // Eleven hex digits, one short of a MAC; assertSame checks the shared PROTOCOL_EXITS
        // instance by identity.
        reboot.setDeviceMac("C0FFEE0000A");
        reboot.setDeviceSign(SIGN);
        reboot.setSeq(1);
        assertSame(Response.PROTOCOL_EXITS, sdk.sendMessage(Request.build(AP, "ProtocolRebootESL", reboot)));

        ProtocolWakeupESL.ReqBody wakeup = new ProtocolWakeupESL.ReqBody();
        wakeup.setDeviceMac(TAG);
        wakeup.setDeviceSign(SIGN);
        // The same valid tag and sign under another AP MAC get the same refusal.
        assertSame(Response.PROTOCOL_EXITS, sdk.sendMessage(Request.build("A0A300000001", "ProtocolWakeupESL", wakeup)));
        // A sign of only whitespace counts as blank.
        wakeup.setDeviceSign(" ");
        assertRefused(sdk, AP, "device sign is blank", "ProtocolWakeupESL", wakeup);

        ProtocolESLFlash.ReqBody flash = new ProtocolESLFlash.ReqBody();
        flash.setDeviceMac(TAG);
        flash.setDeviceSign(SIGN);
        // 101 is one above the range while green and blue are in it, so only red is named.
        flash.setRed(101);
        flash.setGreen(1);
        flash.setBlue(1);
        assertRefused(sdk, AP, "red range is 1-100", "ProtocolESLFlash", flash);

        ProtocolNFC.ReqBody nfc = new ProtocolNFC.ReqBody();
        nfc.setDeviceMac(TAG);
        nfc.setDeviceSign(SIGN);
        nfc.setNfcUrl("");
        assertRefused(sdk, AP, "nfcUrl is blank", "ProtocolNFC", nfc);

        ProtocolToggleImage.ReqBody toggle = new ProtocolToggleImage.ReqBody();
        toggle.setDeviceMac(TAG);
        toggle.setDeviceSign(SIGN);
        // Indexes 0-3 pass; 4 is the first refused.
        toggle.setShowIndex(4);
        assertRefused(sdk, AP, "showIndex is greater than or equal to 4", "ProtocolToggleImage", toggle);

        // Half a second of silence on every down topic shows that no refusal sent a frame or a
        // config.
        assertNull(all.poll(500, TimeUnit.MILLISECONDS));
    }
}
