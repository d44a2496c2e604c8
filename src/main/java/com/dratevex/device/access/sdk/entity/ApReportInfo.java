/*
 * Serializable MqttEntity holding a report from an AP device; fastjson binds annotated lowercase
 * keys to camel-case fields, while unannotated fields use their own names as keys.
 */
package com.dratevex.device.access.sdk.entity;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.io.Serializable;

@Data
public class ApReportInfo implements MqttEntity, Serializable {

    private static final long serialVersionUID = -7249301124656859423L;
    private String devtype;
    private String cmd;
    private Devinfo devinfo;
    private Integer task;
    private ReportInfo reportinfo;

    @JSONField(name = "configinfo")
    private ReportConfigInfo configInfo;

    @JSONField(name = "systeminfo")
    private ReportSystemInfo systemInfo;

    @JSONField(name = "networkinfo")
    private ReportNetworkInfo networkInfo;

    @JSONField(name = "wirelessinfo")
    private ReportWirelessInfo wirelessInfo;

    /**
     * A single ESL configuration object here, not the list the command message carries.
     */
    @JSONField(name = "eslconfig")
    private EslApConfig eslconfig;

    /**
     * Without a JSONField name, the JSON key is the property name rebootConfig itself.
     */
    private RebootConfig rebootConfig;

    @JSONField(name = "heartbeatinfo")
    private ReportHeartBeatInfo heartbeatinfo;

    @JSONField(name = "heartbeatconfig")
    private HeartBeatConfig heartbeatconfig;

}
