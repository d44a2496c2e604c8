/*
 * Message model implementing MqttEntity, holding a device type, a command, topic and ESL config
 * lists, and heartbeat settings.
 */
package com.dratevex.device.access.sdk.entity;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * @Desc: ServSendInfo
 */
@Data
public class ServSendInfo  implements MqttEntity{
    private String devtype;
    private String cmd;
    /**
     * Both lists start empty rather than null.
     */
    private List<TopicInfo> topicinfo = new ArrayList<>();
    private List<EslApConfig> eslconfig = new ArrayList<>();
    private HeartBeatConfig heartbeatconfig;
}
