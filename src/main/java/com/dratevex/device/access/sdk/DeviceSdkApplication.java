/*
 * Boots the SDK and routes outgoing requests to devices. init builds the ESL and AP delegates from
 * one set of MQTT options and keys them by simple class name. start then registers each protocol a
 * device supports under the protocol's simple class name and starts that device. sendMessage
 * checks the AP mac and the protocol name, looks the protocol up in that registry and passes the
 * request to the owning device's dispatch, while destroy and exit shut the devices down.
 */
package com.dratevex.device.access.sdk;

import com.dratevex.device.access.sdk.device.ApDeviceDelegate;
import com.dratevex.device.access.sdk.device.Device;
import com.dratevex.device.access.sdk.device.EslDeviceDelegate;
import com.dratevex.device.access.sdk.device.Options;
import com.dratevex.device.access.sdk.entity.Request;
import com.dratevex.device.access.sdk.entity.Response;
import com.dratevex.device.access.sdk.protocol.Protocol;
import com.dratevex.device.access.sdk.utils.AssertUtils;
import com.dratevex.device.access.sdk.utils.CacheUtils;

import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

/**
 * @Description SDK启动类
 */
@Slf4j
public final class DeviceSdkApplication {

    /**
     * Keyed by simple class name, so a second device of the same class would replace the first.
     */
    private Map<String, Device> deviceMap = new HashMap<>();
    /**
     * Filled by start. It maps a protocol's simple class name to the device that handles it, and
     * sendMessage looks up request.getProtocol() here.
     */
    private Map<String, Device> protocolMap = new HashMap<>();

    public Response init(Options.MqttOptions options) throws Exception {
        // Both builds share one Options object. The AP delegate's status reports go through the
        // callback it captures from that object, and it casts that callback to EslDeviceDelegate,
        // so the ESL build must run first.
        Device eslDevice = EslDeviceDelegate.build(options);
        deviceMap.put(eslDevice.getClass().getSimpleName(), eslDevice);
        Device apDevice = ApDeviceDelegate.build(options);
        deviceMap.put(apDevice.getClass().getSimpleName(), apDevice);

        // start runs before the response is built, so a duplicate protocol name makes init throw
        // instead of returning a response.
        start();

        // body
        ResBody resBody = new ResBody();
        // 框架版本号
        resBody.setVersion(CacheUtils.version);

        // 返回初始化结果
        return Response.build(true, 0,"sdk init success", resBody);
    }

    public void exit() {
        destroy();
        // Terminates the JVM with status 0 once destroy returns.
        System.exit(0);
    }

    public Response sendMessage(Request request) {
        try {
            AssertUtils.notEmpty(request.getApMac(), "ap mac is empty");
        } catch (IllegalArgumentException e) {
            return Response.AP_MAC_EMPTY;
        }
        try {
            AssertUtils.notEmpty(request.getProtocol(), "protocol is empty");
        } catch (IllegalArgumentException e) {
            return Response.PROTOCOL_EMPTY;
        }
        String protocolName = request.getProtocol();
        // Unknown names, and any call made before start has filled the registry, end here with
        // NOT_SUPPORT_PROTOCOL.
        if (!protocolMap.containsKey(protocolName)) {
            log.error("not support protocol");
            return Response.NOT_SUPPORT_PROTOCOL;
        }
        try {
            // 报文转发
            return protocolMap.get(protocolName).dispatch(request);
        } catch (Exception e) {
            // Any exception from dispatch becomes a failure response with code 1 and the exception
            // message.
            log.error("dispatch exception=>{}", e);
            return Response.build(false, 1, e.getMessage(), null);
        }
    }

    /**
     * A second call throws, because the first protocol it meets is already in protocolMap. A
     * duplicate found partway through leaves the devices handled earlier already started.
     */
    public void start() throws Exception {
        for (Device device : deviceMap.values()) {
            for (Protocol protocol : device.getSupportProtocol()) {
                String protocolName = protocol.getClass().getSimpleName();
                if (protocolMap.containsKey(protocolName)) {
                    log.error("exist same protocol, protocolName:" + protocolName);
                    throw new Exception("exist same protocol, protocolName:" + protocolName);
                }
                // The protocol is registered before device.start(). AbstractDevice.start only logs
                // a network failure, so the protocol stays routable even if that device's network
                // never starts.
                protocolMap.put(protocolName, device);
            }
            device.start();
        }
    }

    public void destroy() {
        deviceMap.forEach((deviceName, device) -> device.destroy());
    }

    public Map<String, Device> getDeviceMap() {
        return deviceMap;
    }

    public Map<String, Device> getProtocolMap() {
        return protocolMap;
    }


    /**
     * Equality and hash code derive from version alone.
     */
    @EqualsAndHashCode
    public static final class ResBody implements Response.Body {
        private String version;

        public ResBody() {
        }

        @Override
        public String toString() {
            return "ResBody{version='" + version + '\'' + '}';
        }

        public String getVersion() {
            return this.version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

    }
}
