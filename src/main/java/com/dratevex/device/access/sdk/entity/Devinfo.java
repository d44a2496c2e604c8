/*
 * Serializable Lombok bean describing a device's identity and state; each field stays null until
 * set.
 */
package com.dratevex.device.access.sdk.entity;

import lombok.Data;

import java.io.Serializable;

@Data
public class Devinfo implements Serializable {

    private static final long serialVersionUID = 6191848248087984639L;

    private String model;

    private String mac;

    private String softversion;

    /**序列号*/
    private String sn;

    private String hwversion;

    private String status;

    private String workMode;

    private String oemname;

    private String vendor;

    /**
     * A separate property from the String workMode above, holding the mode as an Integer.
     */
    private Integer workmode;

    private String ipaddr;
}
