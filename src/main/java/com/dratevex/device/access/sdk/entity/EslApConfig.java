package com.dratevex.device.access.sdk.entity;

import lombok.Data;

/**
 * 标签主机关联
 */
@Data
public class EslApConfig {

    /**
     * "normal": // 普通， "server": // 服务器配置
     */
    private String cfgtype;
    /**
     * 扫描间隔
     */
    private Integer sleepslot;
    /**
     * ap扫描周期
     */
    private Integer rollperiod;
    /**
     * ap锁定周期
     */
    private Integer busyperiod;

}
