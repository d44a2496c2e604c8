/*
 * Serializable pair of a gateway traffic byte count and a gateway IP string, with accessors and
 * equality generated by Lombok.
 */
package com.dratevex.device.access.sdk.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class ReportNetworkInfo implements Serializable {


    private static final long serialVersionUID = -8653992805330665223L;


    /**
     * 网关流量字节数（自动重新开始计数）
     */
    private Integer gateway_flow;

    /**
     * 网关 IP 地址
     */
    private String gateway_ip;


}
