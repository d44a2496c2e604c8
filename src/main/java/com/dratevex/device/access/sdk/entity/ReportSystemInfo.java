/*
 * Holds a device's reported system metrics as nullable integers, with Lombok generating accessors,
 * equals, hashCode and toString.
 */
package com.dratevex.device.access.sdk.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * @Desc: ReportSystemInfo
 */
@Data
public class ReportSystemInfo implements Serializable {
    private static final long serialVersionUID = -6156704173572597927L;

    private Integer cpu_usage;
    private Integer memory_usage;
    private Integer uptime;
}
