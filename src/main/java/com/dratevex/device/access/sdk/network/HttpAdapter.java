/*
 * Method-less marker type that HttpNetwork implements alongside Network.
 */
package com.dratevex.device.access.sdk.network;

public interface HttpAdapter {
}
