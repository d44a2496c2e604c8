package com.dratevex.common.emqtt.options;

import lombok.Data;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Extends the connect options, so the same object is passed to connect. maxInflight gives the
 * permit count of the publish semaphore, Paho's default 10 unless set.
 */
@Data
public class MqttReinforceOptions extends MqttConnectOptions {
    private String broker;
    private String clientId = MqttClient.generateClientId();
    private MqttClientPersistence persistence = new MemoryPersistence();
    private MqttCallback mqttCallback;
    private int maxInflight = MAX_INFLIGHT_DEFAULT;
}
