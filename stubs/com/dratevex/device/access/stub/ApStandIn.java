/*
 * STAND-IN, not product code: an AP gateway with one ESL tag behind it, for tests and the example.
 * The real AP and tag are hardware that is not here. It joins through RegServer/Join, reports its
 * tag on up/ESL/<apMac>, checks the MIC of every frame for its tag and answers each with a reply
 * frame, and prints what the server sends it.
 */
package com.dratevex.device.access.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public final class ApStandIn {

    public static final String AP_MAC = "C0FFEE000001";
    public static final String TAG_MAC = "C0FFEE0000A1";
    public static final String TAG_SIGN = "00112233445566778899AABBCCDDEEFF";

    /** What the tag reports: battery, firmware 1.2.300, colour and resolution, temperature. */
    public static final int BATTERY = 87;
    public static final int COLOR = 1;
    public static final int WIDTH = 296;
    public static final int HEIGHT = 128;
    public static final int TEMPERATURE = 23;
    /** Reply error for a frame whose MIC does not match the tag sign. */
    public static final int ERR_MIC = 2;

    private final String broker;
    private final String apMac;
    private final String tagMac;
    private final String tagSign;
    private final ScheduledExecutorService joiner = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "ap-stand-in-join");
        thread.setDaemon(true);
        return thread;
    });
    private MqttClient client;
    private int upSeq;

    public ApStandIn(String broker, String apMac, String tagMac, String tagSign) {
        this.broker = broker;
        this.apMac = apMac;
        this.tagMac = tagMac;
        this.tagSign = tagSign;
    }

    /** Settings: -Dmqtt.broker, -Dap.mac, -Dtag.mac, -Dtag.sign; runs until stopped. */
    public static void main(String[] args) throws Exception {
        ApStandIn standIn = new ApStandIn(System.getProperty("mqtt.broker", "tcp://localhost:1883"),
                System.getProperty("ap.mac", AP_MAC), System.getProperty("tag.mac", TAG_MAC),
                System.getProperty("tag.sign", TAG_SIGN));
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        standIn.start();
        Thread.currentThread().join();
    }

    /** Connects, subscribes, and sends Join every 3 seconds until a TopicSet arrives. */
    public void start() throws MqttException {
        client = new MqttClient(broker, "ap-stand-in-" + apMac, new MemoryPersistence());
        client.connect();
        client.subscribe(apMac + "/TopicSet", 1, (topic, message) -> onTopicSet(message));
        client.subscribe("custom/down/ESL/" + apMac, 1, (topic, message) -> onFrame(message));
        client.subscribe("custom/down/AP/" + apMac, 1, (topic, message) ->
                System.out.println("AP " + apMac + " config: " + new String(decode(message), StandardCharsets.UTF_8)));
        joiner.scheduleWithFixedDelay(() -> register("Join"), 0, 3, TimeUnit.SECONDS);
        System.out.println("AP " + apMac + " with tag " + tagMac + " on " + broker + ", joining");
    }

    /** Sends Disjoin and leaves the broker. */
    public synchronized void stop() {
        joiner.shutdownNow();
        if (client != null && client.isConnected()) {
            register("Disjoin");
            System.out.println("AP " + apMac + " sent Disjoin");
            try {
                client.disconnect();
            } catch (MqttException e) {
                System.out.println("disconnect failed: " + e.getMessage());
            }
        }
    }

    private void register(String cmd) {
        JSONObject devinfo = new JSONObject();
        devinfo.put("mac", apMac);
        devinfo.put("sn", "SN" + apMac);
        devinfo.put("softversion", "1.0.0");
        devinfo.put("ipaddr", "127.0.0.1");
        JSONObject json = new JSONObject();
        json.put("cmd", cmd);
        json.put("devtype", "AP");
        json.put("devinfo", devinfo);
        publish("RegServer/Join", json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private void onTopicSet(MqttMessage message) {
        joiner.shutdown();
        JSONObject json = JSON.parseObject(new String(decode(message), StandardCharsets.UTF_8));
        System.out.println("AP " + apMac + " joined, topics: " + json.getJSONArray("topicinfo"));
        byte[] items = {(byte) 0x82, (byte) BATTERY,
                (byte) 0x86, 1, 2, 300 >> 8, (byte) 300,
                (byte) 0x88, COLOR, (byte) (WIDTH >> 8), (byte) WIDTH, (byte) (HEIGHT >> 8), (byte) HEIGHT,
                (byte) 0x8B, TEMPERATURE};
        publish("up/ESL/" + apMac, up(0x01, items));
    }

    /** Answers a frame for this tag: its seq and op index, err 0, or ERR_MIC for a bad signature. */
    private void onFrame(MqttMessage message) throws Exception {
        ByteBuffer frame = ByteBuffer.wrap(decode(message));
        byte[] bytes = frame.array();
        if (!tagMac.equals(hex(Arrays.copyOfRange(bytes, 1, 7)))) {
            return;
        }
        boolean signed = signed(bytes, tagSign);
        int seq = frame.getInt(7);
        int opIndex = frame.getInt(13);
        System.out.printf("tag %s frame seq %d op 0x%X type 0x%02X%s%n", tagMac, seq, opIndex, bytes[17],
                signed ? "" : " with a bad MIC");
        ByteBuffer reply = ByteBuffer.allocate(10);
        reply.putInt(seq).put((byte) 0).putInt(opIndex).put((byte) (signed ? 0 : ERR_MIC));
        publish("up/ESL/" + apMac, up(0x09, reply.array()));
    }

    /** True when the frame's last four bytes are the first four of HmacSHA256(sign, the rest). */
    public static boolean signed(byte[] frame, String sign) throws Exception {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(unhex(sign), "HmacSHA256"));
        byte[] mic = Arrays.copyOf(hmac.doFinal(Arrays.copyOf(frame, frame.length - 4)), 4);
        return Arrays.equals(mic, Arrays.copyOfRange(frame, frame.length - 4, frame.length));
    }

    /** Up frame: version 1, tag MAC, own seq, length, kind at [13], two spare bytes, then body. */
    private synchronized byte[] up(int kind, byte[] body) {
        ByteBuffer frame = ByteBuffer.allocate(16 + body.length);
        frame.put((byte) 1).put(unhex(tagMac)).putInt(upSeq++).putShort((short) (3 + body.length))
                .put((byte) kind).putShort((short) 0).put(body);
        return frame.array();
    }

    private void publish(String topic, byte[] payload) {
        try {
            client.publish(topic, Base64.getEncoder().encode(payload), 1, false);
        } catch (MqttException e) {
            System.out.println("publish on " + topic + " failed: " + e.getMessage());
        }
    }

    private static byte[] decode(MqttMessage message) {
        return Base64.getMimeDecoder().decode(message.getPayload());
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static byte[] unhex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
