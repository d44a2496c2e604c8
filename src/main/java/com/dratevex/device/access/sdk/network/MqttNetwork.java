/*
 * Runs the SDK's MQTT transport with two clients to the same broker: a publishing client used by
 * sendMessage, and a subscribing client whose callback forwards incoming messages to the CallBack
 * from the options. init must come first, since it stores the options and builds both clients with
 * defaults filled in. start then connects them, and destroy disconnects and closes them. Entities
 * are sent as Base64 text of their JSON.
 */
package com.dratevex.device.access.sdk.network;

import com.alibaba.fastjson.JSONObject;
import com.dratevex.common.emqtt.client.MqttReinforceClient;
import com.dratevex.common.emqtt.options.MqttReinforceOptions;
import com.dratevex.device.access.sdk.device.Options;
import com.dratevex.device.access.sdk.entity.MqttEntity;
import com.dratevex.device.access.sdk.utils.ObjectUtil;
import com.dratevex.device.access.sdk.utils.StrUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Base64;

public class MqttNetwork implements Network, MqttAdapter {
    private static final Logger log = LoggerFactory.getLogger(MqttNetwork.class);

    private Options options;
    private MqttReinforceClient pubMqttClient;
    private MqttReinforceClient subMqttClient;

    @Override
    public boolean init(Options options) throws Exception {
        this.options = options;
        createMqttClient();
        return true;
    }

    private void createMqttClient() throws Exception {
        // Throws ClassCastException unless init was given an Options.MqttOptions.
        Options.MqttOptions options = (Options.MqttOptions) this.options;

        String broker = options.getAddress();
        // Blank user names or passwords fall back to fixed defaults, with separate pairs for the
        // publishing and subscribing clients.
        String pubUsername = StrUtil.isNotBlank(options.getPubUserName()) ? options.getPubUserName() : "unique_pub";
        String pubPassword = StrUtil.isNotBlank(options.getPubPassword()) ? options.getPubPassword() : "<PUB_PASSWORD>";
        // Values ObjectUtil.isNotEmpty rejects, and 0, take defaults: in-flight 200, timeout 3000,
        // keep-alive 60. For example, a keep-alive of 0 becomes 60, while any non-zero value, even
        // a negative one, is kept.
        int mqttMaxInFlight = ObjectUtil.isNotEmpty(options.getMqttMaxInFlight()) && options.getMqttMaxInFlight() != 0 ? options.getMqttMaxInFlight() : 200;
        int mqttTimeout = ObjectUtil.isNotEmpty(options.getConnectTimeout()) && options.getConnectTimeout() != 0
                ? options.getConnectTimeout() : 3000;
        int mqttKeepAlive = ObjectUtil.isNotEmpty(options.getMqttKeepAlive()) && options.getMqttKeepAlive() != 0
                ? options.getMqttKeepAlive() : 60;
        // false makes this client's callback ignore arriving messages and only log delivery
        // completions.
        this.pubMqttClient = createMqttClient(broker, pubUsername, pubPassword, mqttMaxInFlight, mqttTimeout, mqttKeepAlive, false);

        String subUserName = StrUtil.isNotBlank(options.getSubUserName()) ? options.getSubUserName() : "unique_sub";
        String subPassword = StrUtil.isNotBlank(options.getSubPassword()) ? options.getSubPassword() : "<SUB_PASSWORD>";
        // true makes this client's callback hand arriving messages to the options' CallBack.
        this.subMqttClient = createMqttClient(broker, subUserName, subPassword, mqttMaxInFlight, mqttTimeout, mqttKeepAlive, true);
    }

    private MqttReinforceClient createMqttClient(String broker, String userName, String password, int mqttMaxInFlight
            , int mqttTimeout, int mqttKeepAlive, boolean isInbound) throws Exception {

        MqttReinforceOptions options = new MqttReinforceOptions();
        options.setBroker(broker);
        options.setCleanSession(true);
        options.setUserName(userName);
        options.setPassword(password.toCharArray());
        //等待应答数量
        options.setMaxInflight(mqttMaxInFlight);
        options.setConnectionTimeout(mqttTimeout);
        options.setKeepAliveInterval(mqttKeepAlive);
        options.setAutomaticReconnect(true);
        // Reads the options stored by init, so both clients share the same CallBack.
        options.setMqttCallback(new SdkMqttCallback(isInbound, this.getOptions().getCallBack()));
        return new MqttReinforceClient(options);
    }

    @Override
    public boolean start() {
        // The publisher connects before the subscriber; without a prior init both clients are null
        // and this throws NullPointerException.
        this.pubMqttClient.connectAndSubscribe();
        this.subMqttClient.connectAndSubscribe();
        return true;
    }

    @Override
    public boolean destroy() throws Exception {
        // Clients already disconnected are closed too, which ends a pending reconnect.
        if (this.pubMqttClient != null) {
            if (this.pubMqttClient.isConnected()) {
                this.pubMqttClient.disconnect();
            }
            this.pubMqttClient.close();
        }
        if (this.subMqttClient != null) {
            if (this.subMqttClient.isConnected()) {
                this.subMqttClient.disconnect();
            }
            this.subMqttClient.close();
        }
        return true;
    }

    @Override
    public boolean sendMessage(String topic, String target) {
        // Goes through the publishing client; the boolean is whatever its publish reports.
        return this.pubMqttClient.publish(topic, target);
    }

    @Override
    public boolean sendMessage(String topic, MqttEntity targetObj) {
        // JSON from fastjson, encoded to bytes in the platform default charset, then Base64; e.g.
        // {"a":1} is sent as eyJhIjoxfQ==.
        String message = JSONObject.toJSONString(targetObj);
        Base64.Encoder encoder = Base64.getEncoder();
        String sendBytes = encoder.encodeToString(message.getBytes());
        // 如果有换行符，删除换行符
        sendBytes = sendBytes.replaceAll("[\\s*\t\n\r]", "");
        return sendMessage(topic, sendBytes);
    }

    @Override
    public void addTopic(String topic) throws Exception {
        this.subMqttClient.addTopic(topic, 0);
    }

    @Override
    public void addTopic(String[] topics) throws Exception {
        // new int[topics.length] is zero-filled, giving every topic the same 0 that the
        // single-topic addTopic passes.
        this.subMqttClient.addTopics(topics, new int[topics.length]);
    }

    /**
     * Setters replace the options or clients without rebuilding anything; start, sendMessage,
     * addTopic and destroy then use whatever was set.
     */
    public void setOptions(Options options) {
        this.options = options;
    }

    public void setPubMqttClient(MqttReinforceClient pubMqttClient) {
        this.pubMqttClient = pubMqttClient;
    }

    public void setSubMqttClient(MqttReinforceClient subMqttClient) {
        this.subMqttClient = subMqttClient;
    }

    public Options getOptions() {
        return this.options;
    }

    public MqttReinforceClient getPubMqttClient() {
        return this.pubMqttClient;
    }

    public MqttReinforceClient getSubMqttClient() {
        return this.subMqttClient;
    }
}
