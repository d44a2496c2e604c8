/*
 * Holds four text fields for an NFC record (record type, URL prefix, URL, language), with getters,
 * setters, equals and toString generated by Lombok @Data.
 */
package com.dratevex.device.access.sdk.entity;

import lombok.Data;

@Data
public class NfcDto {
    /**
     * 0x1
     */
    private String recordType;
    /**
     * 0x0
     */
    private String urlPrefix;
    /**
     * "https://www.baidu.com"
     */
    private String urlField;
    /**
     * 0x1 0x0 0x1
     */
    private String language;

}
