/*
 * Receives network events as untyped arguments; SdkMqttCallback passes the topic, then the
 * MqttMessage.
 */
package com.dratevex.device.access.sdk.network;

public interface CallBack {
    void handle(Object... objects);
}
