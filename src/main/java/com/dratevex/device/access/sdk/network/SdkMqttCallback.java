/*
 * Paho MQTT callback with two modes: inbound instances forward every arrived message to the SDK
 * CallBack, and outbound instances only debug-log delivery completions. Both modes log lost
 * connections.
 */
package com.dratevex.device.access.sdk.network;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SdkMqttCallback implements MqttCallback {
    private static final Logger log = LoggerFactory.getLogger(SdkMqttCallback.class);

    /**
     * Chosen per client by MqttNetwork: true for the subscribing client, false for the publishing
     * one.
     */
    private final boolean isInBound;
    private final CallBack callBack;

    public SdkMqttCallback(boolean isInBound, CallBack callBack) {
        this.isInBound = isInBound;
        this.callBack = callBack;
    }

    @Override
    public void connectionLost(Throwable throwable) {
        // Passing the throwable last makes SLF4J log its stack trace, even when getMessage() is
        // null.
        log.error("{}", throwable.getMessage(), throwable);
    }

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        if (this.isInBound) {
            if (log.isDebugEnabled()) {
                log.debug("messageArrived, topic:{}, payload:{}", topic, mqttMessage.getPayload());
            }
            // The handler gets the topic first, then the whole MqttMessage, not just its payload.
            callBack.handle(topic, mqttMessage);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        if (!this.isInBound) {
            if (log.isDebugEnabled()) {
                log.debug("deliveryComplete, iMqttDeliveryToken:{}", iMqttDeliveryToken);
            }
        }
    }
}
