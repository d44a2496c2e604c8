/*
 * Marker interface with no members, so implementing types share no methods through it.
 */
package com.dratevex.device.access.sdk.entity;

public interface MqttEntity {
}
