package com.dratevex.device.access.sdk;

import com.dratevex.device.access.sdk.device.Options;
import com.dratevex.device.access.sdk.entity.Request;
import com.dratevex.device.access.sdk.entity.Response;
import com.dratevex.device.access.stub.ApStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Test helper: the broker address (system property or environment variable mqtt.broker /
 * MQTT_BROKER, else localhost), an initialised SDK whose CallBack queues every report, and a plain
 * Paho subscriber that queues what arrives on a topic.
 */
public final class SdkTestSupport {

    /**
     * Static and shared by every SDK started with startSdk. Tests clear it before use.
     */
    public static final BlockingQueue<Object> REPORTS = new LinkedBlockingQueue<>();

    private SdkTestSupport() {
    }

    public static String broker() {
        String env = System.getenv("MQTT_BROKER");
        // The system property wins over the environment variable, which wins over localhost.
        return System.getProperty("mqtt.broker", env != null ? env : "tcp://localhost:1883");
    }

    public static DeviceSdkApplication startSdk() throws Exception {
        Options.MqttOptions options = new Options.MqttOptions();
        options.setAddress(broker());
        options.setCallBack(objects -> REPORTS.add(objects[0]));
        DeviceSdkApplication sdk = new DeviceSdkApplication();
        // The init Response is not checked here.
        sdk.init(options);
        return sdk;
    }

    /** Subscribes before the caller sends, and queues each payload as raw bytes. */
    public static BlockingQueue<byte[]> subscribe(String topic) throws Exception {
        BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        // The client is not returned, so it stays connected for the life of the JVM.
        MqttClient client = new MqttClient(broker(), MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        // QoS 1. Subscribing before the caller sends means the first frame is not missed.
        client.subscribe(topic, 1, (t, message) -> queue.add(message.getPayload()));
        return queue;
    }

    /** The next frame on the queue, Base64-decoded, or null after two seconds. */
    public static byte[] nextFrame(BlockingQueue<byte[]> queue) throws InterruptedException {
        byte[] payload = queue.poll(2, TimeUnit.SECONDS);
        // Payloads travel as Base64 text.
        return payload == null ? null : Base64.getDecoder().decode(payload);
    }

    /**
     * Checks a down frame's header and its signature under the tag sign, and returns its data, the
     * bytes after the type and length.
     */
    public static byte[] assertFrame(byte[] frame, String mac, int seq, int opIndex, int type, String sign) throws Exception {
        assertNotNull(frame, "no frame arrived");
        ByteBuffer buffer = ByteBuffer.wrap(frame);
        // Layout: byte 0 is 1, bytes 1-6 the MAC, int seq at 7, int opIndex at 13, type at 17,
        // short length at 18, and the last 4 bytes the MIC.
        assertEquals(1, frame[0]);
        // Two zero bytes pad the 6-byte MAC to a long, printed as 12 upper-case hex digits.
        assertEquals(mac, String.format("%012X", ByteBuffer.wrap(new byte[]{0, 0, frame[1], frame[2], frame[3], frame[4], frame[5], frame[6]}).getLong()));
        assertEquals(seq, buffer.getInt(7));
        assertEquals(opIndex, buffer.getInt(13));
        assertEquals(type, frame[17] & 0xFF);
        // The length field equals the frame length minus 17. A 30-byte frame carries 13.
        assertEquals(frame.length - 17, buffer.getShort(18));
        assertTrue(ApStandIn.signed(frame, sign), "MIC");
        // Data runs from byte 20 to before the MIC. A 30-byte frame has 6 data bytes.
        return Arrays.copyOfRange(frame, 20, frame.length - 4);
    }

    /** The request is refused: a failed Response, code 1, with the reason as its message. */
    public static void assertRefused(DeviceSdkApplication sdk, String apMac, String message, String protocol, Request.Body body) {
        Response response = sdk.sendMessage(Request.build(apMac, protocol, body));
        assertFalse(response.isSuccess());
        // A refusal is code 1, with the reason as the message.
        assertEquals(1, response.getCode());
        assertEquals(message, response.getMsg());
    }

    /** A 400x300 picture of random colours: dithered, it does not pack, so it needs two packets. */
    public static BufferedImage noise(long seed) {
        // 400x300 matches the device width of 400 used with this picture.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        // A fixed seed gives the same picture on every run.
        Random random = new Random(seed);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                // nextInt(0xFFFFFF) yields 0 to 0xFFFFFE.
                image.setRGB(x, y, random.nextInt(0xFFFFFF));
            }
        }
        return image;
    }
}
