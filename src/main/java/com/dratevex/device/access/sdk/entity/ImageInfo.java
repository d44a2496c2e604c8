/*
 * Mutable image description: short width and height, raw bytes, and a compressed flag, with Lombok
 * getters and setters.
 */
package com.dratevex.device.access.sdk.entity;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class ImageInfo {
    private short width;
    private short height;
    private byte[] bytes;
    private boolean compressed;
}
