/*
 * Transport lifecycle: init with options, then start, then destroy; implemented by MqttNetwork and
 * HttpNetwork.
 */
package com.dratevex.device.access.sdk.network;

import com.dratevex.device.access.sdk.device.Options;

public interface Network {
    boolean init(Options options) throws Exception;

    boolean start() throws Exception;

    boolean destroy() throws Exception;
}
