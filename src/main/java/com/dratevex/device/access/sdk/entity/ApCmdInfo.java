/*
 * Serializable command message for an AP device; fastjson binds lowercase JSON keys such as
 * configinfo to camel-case fields, and Lombok's @Data generates the accessors.
 */
package com.dratevex.device.access.sdk.entity;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class ApCmdInfo implements Serializable {

    private static final long serialVersionUID = -7249301124656859423L;
    private String devtype;
    private String cmd;
    private Devinfo devinfo;
    private Integer task;
    @JSONField(name = "configinfo")
    private ReportConfigInfo configInfo;
    @JSONField(name = "systeminfo")
    private ReportSystemInfo systemInfo;
    @JSONField(name = "networkinfo")
    private ReportNetworkInfo networkInfo;
    @JSONField(name = "wirelessinfo")
    private ReportWirelessInfo wirelessInfo;
    /**
     * Unlike the report message, this ESL configuration is a list, so its JSON value is an array.
     */
    @JSONField(name = "eslconfig")
    private List<EslApConfig> eslconfig;

}
