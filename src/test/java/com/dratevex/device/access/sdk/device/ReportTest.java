/*
 * Runs the inbound side end to end on a live broker. The SDK is started through SdkTestSupport, a
 * raw subscriber listens on the AP's TopicSet topic, and ApStandIn acts as an AP with one tag. The
 * tests are ordered and share this state: the AP join must be seen before the tag heartbeat, and
 * wakeups and the picture go through that same AP. The sixth test stops ApStandIn, and the last
 * two do not need it. Every assertion pulls from the shared report queue, consuming and skipping
 * kinds it does not want.
 */
package com.dratevex.device.access.sdk.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dratevex.device.access.sdk.DeviceSdkApplication;
import com.dratevex.device.access.sdk.SdkTestSupport;
import com.dratevex.device.access.sdk.entity.ApReportInfo;
import com.dratevex.device.access.sdk.entity.Request;
import com.dratevex.device.access.sdk.entity.Response;
import com.dratevex.device.access.sdk.protocol.ProtocolSaveAndShow;
import com.dratevex.device.access.sdk.protocol.ProtocolWakeupESL;
import com.dratevex.device.access.stub.ApStandIn;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The inbound jobs, with the AP stand-in (one tag behind it) on the broker.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReportTest {

    /**
     * The same values go to ApStandIn and into requests; if they disagree, tags would not match or
     * frames would fail the MIC check.
     */
    static final String AP = "C0FFEE000004";
    static final String TAG = "C0FFEE0000D1";
    static final String SIGN = "A1B2C3D4E5F60718";

    private static DeviceSdkApplication sdk;
    private static ApStandIn standIn;
    private static BlockingQueue<byte[]> topicSet;

    @BeforeAll
    static void start() throws Exception {
        // REPORTS is static and shared with other test classes, so it is cleared first. The
        // TopicSet subscription is made before ApStandIn starts so the reply to its join cannot be
        // missed.
        SdkTestSupport.REPORTS.clear();
        sdk = SdkTestSupport.startSdk();
        topicSet = SdkTestSupport.subscribe(AP + "/TopicSet");
        standIn = new ApStandIn(SdkTestSupport.broker(), AP, TAG, SIGN);
        standIn.start();
    }

    @AfterAll
    static void stop() {
        standIn.stop();
        sdk.destroy();
    }

    /** The next report of this kind (others are passed over), or null after ten seconds. */
    static JSONObject report(String kind) throws InterruptedException {
        // One deadline covers the whole loop: each poll waits only for the time left, so skipped
        // reports do not stretch the ten seconds. Once the time left reaches zero or below, poll
        // returns at once.
        long end = System.currentTimeMillis() + 10_000;
        Object report;
        while ((report = SdkTestSupport.REPORTS.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            // Each report is JSON text whose top-level key names its kind, such as ACK or
            // APHEARTBEAT; the object under that key is returned.
            JSONObject json = JSON.parseObject(report.toString());
            if (json.containsKey(kind)) {
                return json.getJSONObject(kind);
            }
        }
        return null;
    }

    @Test
    @Order(1)
    void joinIsAnsweredWithTopicsAndReportedAsOnline() throws Exception {
        JSONObject heartbeat = report("APHEARTBEAT");
        assertNotNull(heartbeat);
        // Status 1 marks the AP online; the disjoin test expects 0 for the same AP.
        assertEquals(1, heartbeat.getIntValue("status"));
        assertEquals(AP, heartbeat.getJSONObject("deviceInfo").getString("mac"));
        // The reply on TopicSet is Base64-encoded JSON. The pubtopic and subtopic of its first
        // entry both end with the AP's MAC.
        byte[] payload = topicSet.poll(5, TimeUnit.SECONDS);
        JSONObject json = JSON.parseObject(new String(Base64.getDecoder().decode(payload), StandardCharsets.UTF_8));
        assertEquals("TopicSet", json.getString("cmd"));
        JSONArray topics = json.getJSONArray("topicinfo");
        assertEquals("custom/down/ESL/" + AP, topics.getJSONObject(0).getString("pubtopic"));
        assertEquals("up/ESL/" + AP, topics.getJSONObject(0).getString("subtopic"));
    }

    @Test
    @Order(2)
    void tagReportBecomesEslHeartbeat() throws Exception {
        JSONObject heartbeat = report("ESLHEARTBEAT");
        assertNotNull(heartbeat);
        assertEquals(TAG, heartbeat.getString("mac"));
        assertEquals(ApStandIn.BATTERY, heartbeat.getIntValue("battery"));
        // The version is compared as text, and the other fields must equal ApStandIn's constants.
        assertEquals("1.2.300", heartbeat.getString("version"));
        assertEquals(ApStandIn.COLOR, heartbeat.getIntValue("color"));
        assertEquals(ApStandIn.WIDTH, heartbeat.getIntValue("width"));
        assertEquals(ApStandIn.HEIGHT, heartbeat.getIntValue("height"));
        assertEquals(ApStandIn.TEMPERATURE, heartbeat.getIntValue("temperature"));
    }

    /**
     * Takes the seq and sign as arguments so the tests can change only the sign and still match
     * each ACK by its seq.
     */
    private static Response wakeup(int seq, String sign) {
        ProtocolWakeupESL.ReqBody body = new ProtocolWakeupESL.ReqBody();
        body.setDeviceMac(TAG);
        body.setDeviceSign(sign);
        body.setSeq(seq);
        return sdk.sendMessage(Request.build(AP, "ProtocolWakeupESL", body));
    }

    @Test
    @Order(3)
    void wakeupIsAcknowledged() throws Exception {
        // A successful Response only means the request was accepted. The tag's verdict arrives
        // later as an ACK report, carrying err and the request's seq as strings, with "0" meaning
        // no error.
        assertTrue(wakeup(21, SIGN).isSuccess());
        JSONObject ack = report("ACK");
        assertEquals("0", ack.getString("err"));
        assertEquals("21", ack.getString("seq"));
    }

    @Test
    @Order(4)
    void aFrameWithAWrongSignIsRefusedByTheTag() throws Exception {
        // A sign other than the tag's makes the frame fail the tag's MIC check. sendMessage still
        // succeeds, and the ACK carries ApStandIn.ERR_MIC.
        assertTrue(wakeup(22, "0000000000000001").isSuccess());
        JSONObject ack = report("ACK");
        assertEquals(String.valueOf(ApStandIn.ERR_MIC), ack.getString("err"));
        assertEquals("22", ack.getString("seq"));
    }

    @Test
    @Order(5)
    void aPictureOfSeveralFramesIsAcknowledgedOnceWithItsFirstSeq() throws Exception {
        // noise(3) gives the same 400x300 picture every run, and SdkTestSupport notes that it
        // needs two packets. The width is set to 400 to match.
        BufferedImage image = SdkTestSupport.noise(3);
        ProtocolSaveAndShow.ReqBody body = new ProtocolSaveAndShow.ReqBody();
        body.setBufferedImage(image);
        body.setDeviceType((short) 1);
        body.setDeviceWidth((short) 400);
        body.setDeviceSize("4.2");
        body.setDeviceMac(TAG);
        body.setDeviceSign(SIGN);
        body.setSeq(30);
        assertTrue(sdk.sendMessage(Request.build(AP, "ProtocolSaveAndShow", body)).isSuccess());
        JSONObject ack = report("ACK");
        assertEquals("0", ack.getString("err"));
        assertEquals("30", ack.getString("seq"));
        // Only one ACK is expected for the whole picture, carrying the first seq, 30; the empty
        // one-second poll shows that no second report follows.
        assertNull(SdkTestSupport.REPORTS.poll(1, TimeUnit.SECONDS));
    }

    @Test
    @Order(6)
    void disjoinIsReportedAsOffline() throws Exception {
        // Stopping ApStandIn makes the SDK report the AP with status 0; the tests after this one
        // run without it.
        standIn.stop();
        JSONObject heartbeat = report("APHEARTBEAT");
        assertNotNull(heartbeat);
        assertEquals(0, heartbeat.getIntValue("status"));
    }

    @Test
    @Order(7)
    void aJoinWithItsMacAtTopLevelIsReportedToo() throws Exception {
        MqttClient ap = new MqttClient(SdkTestSupport.broker(), MqttClient.generateClientId(), new MemoryPersistence());
        ap.connect();
        // This join is published directly on RegServer/Join, with mac as a top-level field, and is
        // Base64-encoded like the other AP messages. It must still yield an online heartbeat for
        // that MAC.
        String join = "{\"cmd\":\"Join\",\"devtype\":\"AP\",\"mac\":\"C0FFEE000005\"}";
        ap.publish("RegServer/Join", Base64.getEncoder().encode(join.getBytes(StandardCharsets.UTF_8)), 1, false);
        JSONObject heartbeat = report("APHEARTBEAT");
        assertNotNull(heartbeat);
        assertEquals(1, heartbeat.getIntValue("status"));
        assertEquals("C0FFEE000005", heartbeat.getJSONObject("deviceInfo").getString("mac"));
        ap.disconnect();
    }

    @Test
    @Order(8)
    void anApReportWithoutItsWirelessStatusStillReadsAndWrites() {
        // Needs no broker. A Report whose configinfo holds only the mac must parse with a null
        // status, and serialising it back must still include the MAC.
        ApReportInfo info = JSON.parseObject("{\"cmd\":\"Report\",\"configinfo\":{\"mac\":\"" + AP + "\"}}", ApReportInfo.class);
        assertNull(info.getConfigInfo().getStatus());
        assertTrue(JSON.toJSONString(info).contains(AP));
    }
}
