/*
 * Package-private, serializable record of one downstream station: its MAC, its IP, upload and
 * download byte counts kept as strings, and signal strength as an Integer.
 */
package com.dratevex.device.access.sdk.entity;

import java.io.Serializable;

import lombok.Data;

@Data
class ReportStationInfo implements Serializable {

    private static final long serialVersionUID = -4196343957107186846L;

    /**
     * 下位设备终端的 mac 地址
     */
    private String station_mac;

    /**
     * 设备终端的 IP 地址，未获得 IP 地址为 0
     */
    private String station_ip;

    /**
     * 下位设备终端上传的流量字节数
     */
    private String station_upload;

    /**
     * 下位设备终端下载的流量字节数
     */
    private String station_download;

    /**
     * 下位设备终端的信号强度
     */
    private Integer station_rssi;

    /**
     * Explicit no-argument constructor, which leaves every field null.
     */
    public ReportStationInfo() {
    }
}
