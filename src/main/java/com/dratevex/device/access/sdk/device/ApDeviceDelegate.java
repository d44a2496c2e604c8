/*
 * Handles AP gateways over MQTT. It subscribes to a registration topic and a wildcard AP topic,
 * answers each Join registration with a TopicSet message naming the per-mac topics, and reports
 * join and disjoin events as heartbeat JSON to the client callback. Outgoing requests go through
 * dispatch to the per-mac AP down topic. The network is created with this delegate as its
 * callback, so incoming messages arrive in handle.
 */
package com.dratevex.device.access.sdk.device;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.dratevex.device.access.sdk.entity.Request;
import com.dratevex.device.access.sdk.entity.Response;
import com.dratevex.device.access.sdk.entity.ServSendInfo;
import com.dratevex.device.access.sdk.entity.TopicInfo;
import com.dratevex.device.access.sdk.network.CallBack;
import com.dratevex.device.access.sdk.network.MqttAdapter;
import com.dratevex.device.access.sdk.network.Network;
import com.dratevex.device.access.sdk.protocol.Protocol;
import com.dratevex.device.access.sdk.protocol.ProtocolScope;
import com.dratevex.device.access.sdk.protocol.helper.PackHelper;
import com.dratevex.device.access.sdk.utils.ClassUtils;
import com.dratevex.device.access.sdk.utils.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * @Description AP设备操作类
 *
 */
@Slf4j
public class ApDeviceDelegate extends AbstractDevice implements CallBack {

    /**
     * Index 0 is the registration topic that doHandle matches. "+/AP/+" uses MQTT single-level
     * wildcards and matches for example x/AP/y, but doHandle takes no action for those messages.
     */
    private static final String[] defaultTopic = {"RegServer/Join", "+/AP/+"};

    public ApDeviceDelegate(Options options) {
        super(options);
    }

    public static Device build(Options options) throws Exception{
        ApDeviceDelegate apDevice = new ApDeviceDelegate(options);
        Network network = apDevice.createNetwork(options, defaultTopic);

        if (network == null) {
            log.error("create ap device network failed");
            return null;
        }
        apDevice.setNetWork(network);
        // An empty map only raises a warning. The device is still returned and then rejects every
        // dispatch with NOT_SUPPORT_PROTOCOL.
        Map<String, Protocol> protocolMap= ClassUtils.getAllByScope(Protocol.class, ProtocolScope.AP);
        if (protocolMap.isEmpty()) {
            log.warn("not find ap device protocol");
        }
        apDevice.setProtocol(protocolMap);
        log.info("ap device delegate create complete");
        return apDevice;
    }
    @Override
    public Response dispatch(Request request) {
        // For mac A1 this is custom/down/AP/A1, the same topic announced as the gateway pubtopic
        // in the TopicSet reply.
        String topic = "custom/down/AP/" + request.getApMac();
        return doDispatch(topic, request);
    }

    @Override
    public void handle(Object ... args) {
        log.info("ApDeviceDelegate CallBack handle args:{}",args);
        // Expects the topic first and the MqttMessage second. Any other shape throws here, either
        // on a cast or on the index.
        String topic = (String)args[0];
        MqttMessage mqttMessage = (MqttMessage)args[1];
        doHandle(topic, mqttMessage);
    }

    private void doHandle(String topic, MqttMessage mqttMessage) {
        // ap注册
        if (defaultTopic[0].equals(topic)) {
            doHandleRegister(mqttMessage.getPayload());
        }
    }

    private JSONObject doHandleRegister(byte[] payload) {
        JSONObject json = null;
        try {
            // Payload bytes pass through PackHelper.decoder before JSON parsing. Several failures
            // are caught below and logged: a top level that is not an object, a missing mac with
            // no devinfo, or any other exception. The method then returns whatever json held at
            // that point.
            String payloadStr = new String(PackHelper.decoder.decode(payload));
            json = (JSONObject) JSON.parse(payloadStr, Feature.DisableSpecialKeyDetect);
            log.info("receive register msg:{}", json);
            String cmd = (String) json.get("cmd");
            // mac可能在顶层，也可能在devinfo中
            String apMac = (json.getString("mac")==null)? json.getJSONObject("devinfo").getString("mac"): json.getString("mac");
            if ("Join".equals(cmd)) {
                // A Join without a usable mac gets no TopicSet reply and no status report.
                if (StrUtil.isBlank(apMac)) {
                    log.error("ap register not find apMac, payload:{}", payloadStr);
                    return json;
                }
                String deviceNeedSubApTopic = "custom/down/AP/" + apMac;
                String deviceNeedSubEslTopic = "custom/down/ESL/" + apMac;
                String deviceNeedPubApTopic = "up/AP/" + apMac;
                String deviceNeedPubEslTopic = "up/ESL/" + apMac;

                // Pub topics are the server's down topics and sub topics are the device's up
                // topics. For mac A1, the ESL entry is custom/down/ESL/A1 and up/ESL/A1, and the
                // gateway entry is custom/down/AP/A1 and up/AP/A1.
                TopicInfo eslTopic = new TopicInfo();
                eslTopic.setTopictype("ESLModule");
                eslTopic.setPubtopic(deviceNeedSubEslTopic);
                eslTopic.setSubtopic(deviceNeedPubEslTopic);

                TopicInfo apTopic = new TopicInfo();
                apTopic.setTopictype("GatewayModule");
                apTopic.setPubtopic(deviceNeedSubApTopic);
                apTopic.setSubtopic(deviceNeedPubApTopic);
                ArrayList<TopicInfo> topicInfoList = new ArrayList<>();
                topicInfoList.add(eslTopic);
                topicInfoList.add(apTopic);

                ServSendInfo servSendInfo = new ServSendInfo();
                servSendInfo.setTopicinfo(topicInfoList);
                servSendInfo.setDevtype("Server");
                servSendInfo.setCmd("TopicSet");
                // The reply goes to <mac>/TopicSet, for example A1/TopicSet. The status report
                // with 1 follows only after the reply has been handed to the network.
                String sendTopic = apMac +"/TopicSet";
                ((MqttAdapter)this.getNetwork()).sendMessage(sendTopic, servSendInfo);
                apStatusReport(json, 1);
            } else if ("JoinStatus".equals(cmd)) {
                log.error("JoinStatus");
            } else if ("Disjoin".equals(cmd)) {
                apStatusReport(json, 0);
            } else {
                log.error("RegServer/Join主题中未识别的cmd=>{}",cmd);
            }
        } catch (Exception e) {
            log.error("doHandleRegister exception:{}", e);
        }
        return json;
    }

    private void apStatusReport(JSONObject json, int status) {
        Map<String, Map<String, Object>> res = new HashMap<>(8);
        Map<String, Object> map = new HashMap<>(8);
        // mac可能在顶层，没有devinfo时设备信息取顶层
        JSONObject olddevice = json.containsKey("devinfo") ? json.getJSONObject("devinfo") : json;
        JSONObject device = new JSONObject();
        // A missing ipaddr is reported as 0.0.0.0. Other missing fields are put as null.
        device.put("ipaddr", (olddevice.get("ipaddr")==null)?"0.0.0.0":olddevice.get("ipaddr"));
        device.put("mac", olddevice.get("mac"));
        device.put("sn", olddevice.get("sn"));
        device.put("softversion", olddevice.get("softversion"));
        map.put("deviceInfo", device);
        map.put("status", status);
        map.put("seq", String.valueOf(-1));
        // The message has the shape {"APHEARTBEAT":{"deviceInfo":{...},"status":1,"seq":"-1"}},
        // with status 1 for Join and 0 for Disjoin. It goes to the client callback of the callback
        // captured at construction, which works only when that captured callback is an
        // EslDeviceDelegate.
        res.put("APHEARTBEAT", map);
        ((EslDeviceDelegate)this.getClientCallBack()).getClientCallBack().handle(JSON.toJSONString(res));
    }
}
