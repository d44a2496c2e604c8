/*
 * Lombok data holder pairing a topic type with pubtopic and subtopic strings.
 */
package com.dratevex.device.access.sdk.entity;

import lombok.Data;

/**
 * @Desc: TopicInfo
 */
@Data
public class TopicInfo {
    private String topictype;
    private String pubtopic;
    private String subtopic;
}
