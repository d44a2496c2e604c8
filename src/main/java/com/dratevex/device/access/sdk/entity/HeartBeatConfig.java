package com.dratevex.device.access.sdk.entity;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

/**
 * Lombok generates accessors; JSON keys are fixed by the JSONField names, so renaming fields does
 * not change the wire format.
 */
@Data
public class HeartBeatConfig {

    /**
     * 是否使能心跳功能。 0：关闭心跳功能 1：打开心跳功能
     */
    @JSONField(name = "enable")
    private int enable;

    /**
     * 距离上一次心跳的时间间隔
     */
    @JSONField(name = "period")
    private int period;

    /**
     * 终端接收 ACK 出错。 0：重传失败 1：重传成功
     */
    @JSONField(name = "status")
    private int status;

    /**
     * 心跳重传最大次数
     */
    @JSONField(name = "count")
    private int count;

}
