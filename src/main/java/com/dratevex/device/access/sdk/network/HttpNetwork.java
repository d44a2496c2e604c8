/*
 * HTTP counterpart of the Network lifecycle. init, start and destroy each return false
 * immediately, without reading the options or opening any connection.
 */
package com.dratevex.device.access.sdk.network;

import com.dratevex.device.access.sdk.device.Options;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpNetwork implements Network, HttpAdapter {
    private static final Logger log = LoggerFactory.getLogger(HttpNetwork.class);

    @Override
    public boolean init(Options options) {
        return false;
    }

    @Override
    public boolean start() {
        return false;
    }

    @Override
    public boolean destroy() {
        return false;
    }
}
