/*
 * Holds only a logger and declares no methods or state.
 */
package com.dratevex.device.access.sdk.protocol.helper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageAlgHelper {
    private static final Logger log = LoggerFactory.getLogger(ImageAlgHelper.class);
}
