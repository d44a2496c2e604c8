package com.dratevex.device.access.sdk;

import com.dratevex.device.access.sdk.device.Options;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Test helper: the broker address (system property or environment variable mqtt.broker /
 * MQTT_BROKER, else localhost), an initialised SDK whose CallBack queues every report, and a plain
 * Paho subscriber that queues what arrives on a topic.
 */
public final class SdkTestSupport {

    public static final BlockingQueue<Object> REPORTS = new LinkedBlockingQueue<>();

    private SdkTestSupport() {
    }

    public static String broker() {
        String env = System.getenv("MQTT_BROKER");
        return System.getProperty("mqtt.broker", env != null ? env : "tcp://localhost:1883");
    }

    public static DeviceSdkApplication startSdk() throws Exception {
        Options.MqttOptions options = new Options.MqttOptions();
        options.setAddress(broker());
        options.setCallBack(objects -> REPORTS.add(objects[0]));
        DeviceSdkApplication sdk = new DeviceSdkApplication();
        sdk.init(options);
        return sdk;
    }

    /** Subscribes before the caller sends, and queues each payload as raw bytes. */
    public static BlockingQueue<byte[]> subscribe(String topic) throws Exception {
        BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        MqttClient client = new MqttClient(broker(), MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        client.subscribe(topic, 1, (t, message) -> queue.add(message.getPayload()));
        return queue;
    }

    /** The next frame on the queue, Base64-decoded, or null after two seconds. */
    public static byte[] nextFrame(BlockingQueue<byte[]> queue) throws InterruptedException {
        byte[] payload = queue.poll(2, TimeUnit.SECONDS);
        return payload == null ? null : Base64.getDecoder().decode(payload);
    }

    /**
     * Checks a down frame's header and signature (first four bytes of HmacSHA256 under the tag
     * sign over everything before them) and returns its data, the bytes after the type and length.
     */
    public static byte[] assertFrame(byte[] frame, String mac, int seq, int opIndex, int type, String sign) throws Exception {
        assertNotNull(frame, "no frame arrived");
        ByteBuffer buffer = ByteBuffer.wrap(frame);
        assertEquals(1, frame[0]);
        assertEquals(mac, String.format("%012X", ByteBuffer.wrap(new byte[]{0, 0, frame[1], frame[2], frame[3], frame[4], frame[5], frame[6]}).getLong()));
        assertEquals(seq, buffer.getInt(7));
        assertEquals(opIndex, buffer.getInt(13));
        assertEquals(type, frame[17] & 0xFF);
        assertEquals(frame.length - 17, buffer.getShort(18));
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(hex(sign), "HmacSHA256"));
        byte[] expected = Arrays.copyOf(hmac.doFinal(Arrays.copyOf(frame, frame.length - 4)), 4);
        assertArrayEquals(expected, Arrays.copyOfRange(frame, frame.length - 4, frame.length), "MIC");
        return Arrays.copyOfRange(frame, 20, frame.length - 4);
    }

    public static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
