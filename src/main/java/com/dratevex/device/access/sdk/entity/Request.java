/*
 * Wraps a typed body addressed to an AP MAC under a protocol name. Outside the package and
 * subclasses, instances come from build, since the constructor is protected.
 */
package com.dratevex.device.access.sdk.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * @Desc: Request
 */
@Getter
@Setter
public class Request<T extends Request.Body> {
    /** AP Mac */
    private String apMac;
    private String protocol;
    /** Business data */
    private T body;

    protected Request(){
    }

    /**
     * Only assigns the three fields; it neither checks for empty values nor calls body.valid().
     */
    public static <T extends Request.Body> Request<T> build(String apMac, String protocol, T body){
        Request<T> tRequest = new Request<T>();
        tRequest.setApMac(apMac);
        tRequest.setProtocol(protocol);
        tRequest.setBody(body);
        return tRequest;
    }

    /**
     * Each body type defines its own validity check in valid().
     */
    public interface Body {
        /**
         * Data validity verification
         */
        void valid();
    }
}
