package com.dratevex.device.access.sdk.protocol;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link Protocol} component and the device scope it belongs to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
public @interface ProtocolScope {
    // Scope names for the value element; a bare @ProtocolScope defaults to ESL.
    public static final String ESL = "esl";
    public static final String AP = "ap";
    public static final String LCD = "lcd";

    String value() default ESL;
}
