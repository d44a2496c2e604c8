/*
 * Shared base for devices that send encoded protocol messages over MQTT. A subclass builds its
 * network with createNetwork, then must call setNetWork and setProtocol before getSupportProtocol,
 * doDispatch, start or destroy, since those read the fields directly. doDispatch takes a request
 * through optional verification and pre-encode hooks. It then encodes the request with the named
 * protocol and publishes each resulting payload to the topic the subclass supplies.
 */
package com.dratevex.device.access.sdk.device;

import com.dratevex.device.access.sdk.entity.EncodeResult;
import com.dratevex.device.access.sdk.entity.Request;
import com.dratevex.device.access.sdk.entity.Response;
import com.dratevex.device.access.sdk.network.CallBack;
import com.dratevex.device.access.sdk.network.MqttAdapter;
import com.dratevex.device.access.sdk.network.MqttNetwork;
import com.dratevex.device.access.sdk.network.Network;
import com.dratevex.device.access.sdk.protocol.Protocol;
import com.dratevex.device.access.sdk.protocol.ProtocolDataVerification;
import com.dratevex.device.access.sdk.protocol.ProtocolImageEncodeProcessor;
import com.dratevex.device.access.sdk.protocol.ProtocolRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * @Description 接入设备
 */
@Slf4j
@Getter
public abstract class AbstractDevice implements Device {

    /**
     * 设备参数
     */
    private final Options options;
    /**
     * 客户端CallBack
     */
    private final CallBack clientCallBack;
    /**
     * 设备网络
     */
    private Network network;
    /**
     * 协议Map
     */
    private Map<String, Protocol> protocolMap;

    /**
     * The callback is read from options here, before createNetwork may replace the options'
     * callback with this device. So clientCallBack keeps whatever callback options held when the
     * device was constructed.
     */
    public AbstractDevice(Options options) {
        this.options = options;
        this.clientCallBack = options.getCallBack();
    }

    @Override
    public void setNetWork(Network network) {
        this.network = network;
    }

    @Override
    public List<Protocol> getSupportProtocol() {
        // Returns a new list of the map's values, so callers can change the list without touching
        // protocolMap.
        return protocolMap.values().stream().collect(Collectors.toList());
    }

    @Override
    public void setProtocol(Map<String, Protocol> protocolMap) {
        this.protocolMap = protocolMap;
    }

    public Protocol getProtocolByName(String name) {
        // Returns null for an unknown name, and doDispatch turns that into NOT_SUPPORT_PROTOCOL.
        return protocolMap.containsKey(name) ? protocolMap.get(name) : null;
    }

    public Response doDispatch(String topic, Request request) {
        final String apMac = request.getApMac();
        final String protocolName = request.getProtocol();
        final Protocol protocol = this.getProtocolByName(protocolName);

        if (protocol == null) {
            log.info("device not support {} protocol", protocolName);
            return Response.NOT_SUPPORT_PROTOCOL;
        }
        ProtocolRequest protocolRequest = ProtocolRequest.build(request);
        // A false verification result ends the request early with PROTOCOL_EXITS, and nothing is
        // encoded or sent.
        if (protocol instanceof ProtocolDataVerification) {
            Boolean verified =((ProtocolDataVerification) protocol).dataVerification(protocolRequest);
            if (!verified) {
                return Response.PROTOCOL_EXITS;
            }
        }
        // Unlike verification, a null beforeEncode result counts as a pass. Only an explicit false
        // stops the request.
        if (protocol instanceof ProtocolImageEncodeProcessor) {
            Boolean beforeEncodeResult = ((ProtocolImageEncodeProcessor) protocol).beforeEncode(protocolRequest);
            if (beforeEncodeResult != null && !beforeEncodeResult) {
                log.error("ProtocolImageEncodeProcessor before encoder not success, apMac:{}, protocol:{}", apMac, protocolName);
                return Response.FAILED;
            }
        }
        EncodeResult encodeResult = protocol.encode(protocolRequest);
        if (!encodeResult.isSuccess()) {
            log.error("device protocol[{}] encode failed", protocolName);
            return Response.FAILED;
        }

        Object payloadData = encodeResult.getResult();
        List<Object> payloadArray = new ArrayList<>();
        // An ArrayList result is sent as several messages in list order, and any other value as
        // one message. For a list of three strings, three messages go to the same topic. Each
        // payload is cast to String.
        if (payloadData instanceof ArrayList) {
            payloadArray = (ArrayList) payloadData;
        } else {
            payloadArray.add(payloadData);
        }
        for (Object payload : payloadArray) {
            boolean sendResult =
                ((MqttNetwork) this.getNetwork())
                    .sendMessage(topic,(String) payload);
            // A failed send is only logged. The loop goes on, and the method still returns success
            // with the encoder's response body.
            if (!sendResult) {
                log.error("device send failed, apMac:{}, topic:{}", apMac, topic);
            }
        }
        return Response.build(true, 0, "success", encodeResult.getResponseBody());
    }

    @Override
    public void start() {
        // Network start failures are logged and swallowed, so the application's start loop moves
        // on to the next device.
        try {
            this.network.start();
        } catch (Exception e) {
            log.error("network start exception:{}", e.getMessage(), e);
        }
    }

    @Override
    public void destroy() {
        try {
            network.destroy();
        } catch (Exception e) {
            log.warn("network destroy exception:{}", e.getMessage(), e);
        }
    }

    public Network createNetwork(Options options, String[] topics) throws Exception {
        // Always an MQTT network. The callback is placed in options before init so that init sees
        // this device as the callback, and topics are added only when the network is an
        // MqttAdapter.
        Network network = new MqttNetwork();
        if (this instanceof CallBack) {
            options.setCallBack((CallBack) this);
        }
        network.init(options);
        if (network instanceof MqttAdapter) {
            ((MqttAdapter) network).addTopic(topics);
        }
        return network;
    }

}
