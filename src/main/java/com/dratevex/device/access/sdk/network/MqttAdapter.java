/*
 * Publishing and subscription operations that MqttNetwork offers: send a raw string or an entity
 * to a topic, and add subscription topics.
 */
package com.dratevex.device.access.sdk.network;

import com.dratevex.device.access.sdk.entity.MqttEntity;

public interface MqttAdapter {
    boolean sendMessage(String sendTopic, String targetMessage);

    boolean sendMessage(String sendTopic, MqttEntity targetObj);

    void addTopic(String topic) throws Exception;

    void addTopic(String[] topics) throws Exception;
}
