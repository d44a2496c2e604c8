package com.dratevex.device.access.sdk.protocol;

/**
 * multi protocol interface,Data validation, request parameter verification method
 */
public interface ProtocolDataVerification {

    /**
     * Checks that the request body is usable for this protocol and that the addressed device
     * passes verification.
     */
    Boolean dataVerification(ProtocolRequest pr);

}
