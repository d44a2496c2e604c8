/*
 * Serializable holder that pairs a device MAC with its wireless status block, with accessors
 * generated by Lombok.
 */
package com.dratevex.device.access.sdk.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class ReportConfigInfo implements Serializable {


    private static final long serialVersionUID = 3160853197290899818L;

    private String mac;


    private ReportWirelessStatus wireless;


    /**
     * Null-safe shortcut that returns null when no wireless block is set, and otherwise returns
     * that block's status.
     */
    public Integer getStatus() {
        return wireless == null ? null : wireless.getStatus();
    }
}
