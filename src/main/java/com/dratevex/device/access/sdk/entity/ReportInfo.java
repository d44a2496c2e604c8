package com.dratevex.device.access.sdk.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * AP上报信息 (reportinfo of ApReportInfo)
 */
@Data
public class ReportInfo implements Serializable {
}
