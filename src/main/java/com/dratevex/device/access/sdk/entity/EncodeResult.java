/*
 * Mutable holder bundling a success flag, an untyped result and a Response.Body, built through the
 * public three-argument constructor.
 */
package com.dratevex.device.access.sdk.entity;

public class EncodeResult {

    private boolean success;

    /**
     * Typed as Object, so callers must cast it to the type they expect.
     */
    private Object result;

    private Response.Body responseBody;

    /**
     * Private, so outside code must supply all three values at once; setters still allow later
     * changes.
     */
    private EncodeResult() {
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getResult() {
        return result;
    }

    public Response.Body getResponseBody() {
        return responseBody;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public void setResponseBody(Response.Body responseBody) {
        this.responseBody = responseBody;
    }

    public EncodeResult(boolean success, Object result, Response.Body responseBody) {
        this.success = success;
        this.result = result;
        this.responseBody = responseBody;
    }
}
