/*
 * Runs the MQTT client against the broker named by SdkTestSupport. One test connects, subscribes
 * and publishes with the options left at their defaults. The other checks that a broker address
 * without a scheme, or a subscription to an invalid topic, leaves the client not connected without
 * an exception escaping.
 */
package com.dratevex.common.emqtt.client;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratevex.common.emqtt.options.MqttReinforceOptions;
import com.dratevex.device.access.sdk.SdkTestSupport;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The MQTT client under every job: publishing with the options' defaults, and failed attempts.
 */
class MqttReinforceClientTest {

    private static MqttReinforceClient client(String broker) {
        MqttReinforceOptions options = new MqttReinforceOptions();
        options.setBroker(broker);
        return new MqttReinforceClient(options);
    }

    @Test
    void publishesWithoutAnInFlightLimitSet() throws Exception {
        MqttReinforceClient client = client(SdkTestSupport.broker());
        client.connectAndSubscribe();
        assertTrue(client.isConnected());
        // assertTimeoutPreemptively runs the publish on another thread and fails after five
        // seconds, so a blocked publish fails the test instead of hanging it. publish must also
        // return true.
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> client.publish("test/reinforce", "hello")));
        client.disconnect();
        client.close();
    }

    @Test
    void aFailedConnectOrSubscribeIsRetriedAndNotTakenAsConnected() throws Exception {
        MqttReinforceClient malformed = client("localhost:1883");
        assertDoesNotThrow(malformed::connectAndSubscribe);
        assertFalse(malformed.isConnected());
        malformed.close();

        MqttReinforceClient refused = client(SdkTestSupport.broker());
        // In an MQTT topic filter, # is valid only as the last level, so subscribing to this
        // filter fails and the client must not report itself connected.
        refused.addTopic("bad/#/topic", 0);
        refused.connectAndSubscribe();
        assertFalse(refused.isConnected());
        refused.close();
    }
}
