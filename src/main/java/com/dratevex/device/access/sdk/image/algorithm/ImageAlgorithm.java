/*
 * Common contract for image steps that take and return positional, untyped argument arrays.
 */
package com.dratevex.device.access.sdk.image.algorithm;

public interface ImageAlgorithm {
    Object[] execute(Object... objects);
}
