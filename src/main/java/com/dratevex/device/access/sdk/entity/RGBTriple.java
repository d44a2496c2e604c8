package com.dratevex.device.access.sdk.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One pixel's red, green and blue channels, 0-255 each.
 */
@Data
@AllArgsConstructor
public class RGBTriple {
    /**
     * The class does not clamp. Values outside 0-255 are stored as given.
     */
    private int r;
    private int g;
    private int b;
}
