package com.dratevex.device.access.sdk.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * AP重启配置 (rebootConfig of ApReportInfo)
 */
@Data
public class RebootConfig implements Serializable {
}
