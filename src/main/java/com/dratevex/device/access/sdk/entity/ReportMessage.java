/*
 * Mutable holder for one device report frame: identity (mac, uid, accessKey), frame counters and
 * lengths, the raw payload, access points as an ordered map, and optional status readings. Values
 * are only stored and read back, and no setter checks a length, count or range against another
 * field. Primitive fields start at zero while boxed ones start as null, so only the boxed ones can
 * show that a value was never set. The class declares no equals or hashCode, so two instances
 * compare by identity.
 */
package com.dratevex.device.access.sdk.entity;

import java.util.Arrays;
import java.util.LinkedHashMap;

public class ReportMessage {
    /**
     * MAC
     */
    private String mac;

    /**
     * sequence 消息序号：从 0 开始，用于标识每一帧数据
     */
    private int sequence;

    /**
     * payloadLen
     */
    private short payloadLen;

    /**
     * accessKey
     */
    private String accessKey;

    /**
     * payload
     */
    private byte[] payload;

    /**
     * payload2Len
     */
    private short payload2Len;

    /**
     * battery
     */
    private byte battery;

    /**
     * apCount
     */
    private byte apCount;

    /**
     * apMap
     */
    private LinkedHashMap<String, Integer> apMap;

    /**
     * version
     */
    private String version;

    /**
     * color
     */
    private byte color;

    /**
     * width
     */
    private short width;

    /**
     * height
     */
    private short height;

    /**
     * uid
     */
    private String uid;

    /**
     * sleep
     */
    private Integer sleep;


    /**
     * Boxed like the fields below it, so it stays null until set and a missing reading is distinct
     * from zero.
     */
    private Integer heartBeat;


    private Integer rssiThreshold;


    private Integer imageRefreshInterval;


    /**
     * Byte is signed, so an unsigned reading such as 200 (0xC8) reads back as -56.
     */
    private Byte temperature;


    private Byte hardwareVersion;


    private Integer voltage;


    private Integer actualSleepTime;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * The field doc says counting starts at 0, but this setter accepts any int, negatives
     * included.
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public short getPayloadLen() {
        return payloadLen;
    }

    /**
     * Stored as given: nothing ties it to payload.length, and a short holds at most 32767.
     */
    public void setPayloadLen(short payloadLen) {
        this.payloadLen = payloadLen;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    /**
     * Returns the stored array itself, so any change the caller makes also shows in this object
     * and in toString.
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * Keeps the caller's array reference without copying, and null is accepted.
     */
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public short getPayload2Len() {
        return payload2Len;
    }

    public void setPayload2Len(short payload2Len) {
        this.payload2Len = payload2Len;
    }

    /**
     * Signed byte, so readings above 127 come back negative; (b & 0xFF) recovers the range 0..255.
     */
    public byte getBattery() {
        return battery;
    }

    public void setBattery(byte battery) {
        this.battery = battery;
    }

    public byte getApCount() {
        return apCount;
    }

    /**
     * Not checked against apMap.size(), so the two values can disagree.
     */
    public void setApCount(byte apCount) {
        this.apCount = apCount;
    }

    /**
     * LinkedHashMap iterates in insertion order, so entries follow the order the access points
     * were put in; the map itself is returned, not a copy.
     */
    public LinkedHashMap<String, Integer> getApMap() {
        return apMap;
    }

    public void setApMap(LinkedHashMap<String, Integer> apMap) {
        this.apMap = apMap;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public byte getColor() {
        return color;
    }

    public void setColor(byte color) {
        this.color = color;
    }

    public short getWidth() {
        return width;
    }

    /**
     * A short caps width and height at 32767, and neither is checked against the payload size.
     */
    public void setWidth(short width) {
        this.width = width;
    }

    public short getHeight() {
        return height;
    }

    public void setHeight(short height) {
        this.height = height;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Integer getSleep() {
        return sleep;
    }

    public void setSleep(Integer sleep) {
        this.sleep = sleep;
    }

    public Integer getHeartBeat() {
        return heartBeat;
    }

    public void setHeartBeat(Integer heartBeat) {
        this.heartBeat = heartBeat;
    }

    public Integer getRssiThreshold() {
        return rssiThreshold;
    }

    public void setRssiThreshold(Integer rssiThreshold) {
        this.rssiThreshold = rssiThreshold;
    }

    public Integer getImageRefreshInterval() {
        return imageRefreshInterval;
    }

    public void setImageRefreshInterval(Integer imageRefreshInterval) {
        this.imageRefreshInterval = imageRefreshInterval;
    }

    public Byte getTemperature() {
        return temperature;
    }

    public void setTemperature(Byte temperature) {
        this.temperature = temperature;
    }

    public Byte getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(Byte hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public Integer getVoltage() {
        return voltage;
    }

    public void setVoltage(Integer voltage) {
        this.voltage = voltage;
    }

    public Integer getActualSleepTime() {
        return actualSleepTime;
    }

    public void setActualSleepTime(Integer actualSleepTime) {
        this.actualSleepTime = actualSleepTime;
    }

    /**
     * Lists every field in declaration order; Arrays.toString prints payload element by element
     * (or "null") instead of the array's identity hash, and the map prints as {key=value, ...}.
     */
    @Override
    public String toString() {
        return "ReportMessage{" +
                "mac='" + mac + '\'' +
                ", sequence=" + sequence +
                ", payloadLen=" + payloadLen +
                ", accessKey='" + accessKey + '\'' +
                ", payload=" + Arrays.toString(payload) +
                ", payload2Len=" + payload2Len +
                ", battery=" + battery +
                ", apCount=" + apCount +
                ", apMap=" + apMap +
                ", version='" + version + '\'' +
                ", color=" + color +
                ", width=" + width +
                ", height=" + height +
                ", uid='" + uid + '\'' +
                ", sleep=" + sleep +
                ", heartBeat=" + heartBeat +
                ", rssiThreshold=" + rssiThreshold +
                ", imageRefreshInterval=" + imageRefreshInterval +
                ", temperature=" + temperature +
                ", hardwareVersion=" + hardwareVersion +
                ", voltage=" + voltage +
                ", actualSleepTime=" + actualSleepTime +
                '}';
    }

    /**
     * True for any ReportMessage, including subclasses, and false for null, since instanceof
     * rejects null.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ReportMessage;
    }

}
