/*
 * Describes a call result as a success flag, a numeric code, a message and optional typed data.
 * Shared constants cover common outcomes without data, while build creates a result that carries
 * data.
 */
package com.dratevex.device.access.sdk.entity;

import lombok.Getter;
import lombok.ToString;

/**
 * @Desc: Response
 */
@Getter
@ToString
public class Response<T extends Response.Body> {
    /** Request status, success: true, error: false */
    private boolean success;
    /** Error code, success: 0, default failure: 1 */
    private int code;
    /** Error information, success: success, default failure: failure */
    private String msg;
    /** Response Data */
    private T data;

    /**
     * These constants are raw-typed and leave data null; all failure constants use code 1 and
     * differ only in message.
     */
    public static final Response OK = new Response(true, 0,"success");
    public static final Response FAILED = new Response(false, 1, "failure");
    public static final Response NOT_SUPPORT_PROTOCOL = new Response(false, 1, "not support protocol");
    public static final Response AP_MAC_EMPTY = new Response(false, 1, "request parameter error, ap mac is empty");
    public static final Response PROTOCOL_EMPTY = new Response(false, 1, "request parameter error, protocol is empty");
    public static final Response PROTOCOL_EXITS = new Response(false, 1, "request parameter error");

    private Response() {}

    /**
     * Changes and returns this same instance, so it can be chained inline.
     */
    public Response setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    protected Response(boolean success, int code, String msg) {
        this.success = success;
        this.code = code;
        this.msg = msg;
    }

    protected Response(boolean success, int code, String msg, T d) {
        this.success = success;
        this.code = code;
        this.msg = msg;
        this.data = d;
    }

    /**
     * Returns a raw Response, so callers lose the generic type of the data.
     */
    public static <T extends Response.Body> Response build(boolean success, int code, String msg, T d) {
        return new Response<T>(success, code, msg, d);
    }

    /**
     * Marker interface with no methods; a data type must implement it to be carried as data.
     */
    public interface Body {

    }
}
