package com.dratevex.device.access.sdk;

import com.dratevex.device.access.sdk.device.Options;

import java.util.Base64;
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
}
