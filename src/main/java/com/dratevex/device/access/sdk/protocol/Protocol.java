package com.dratevex.device.access.sdk.protocol;

import com.dratevex.device.access.sdk.entity.EncodeResult;

/**
 * Multi protocol interface, used to package different types of packets
 */
public interface Protocol {

    /**
     * Builds the payload strings for one request; the ESL implementations always return a
     * successful result holding exactly one payload.
     */
    EncodeResult encode(ProtocolRequest protocolRequest);
}
