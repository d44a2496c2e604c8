/*
 * Carries the sequence number of one heartbeat packet, with Lombok accessors.
 */
package com.dratevex.device.access.sdk.entity;

import lombok.Data;

@Data
public class ReportHeartBeatInfo {

    /**
     * 本次心跳包序列号
     */
    private int seq;


}
