/*
 * Pre-encoding hook that prepares a request's images and reports success.
 */
package com.dratevex.device.access.sdk.protocol;

public interface ProtocolImageEncodeProcessor {

    Boolean beforeEncode(ProtocolRequest protocolRequest);
}
