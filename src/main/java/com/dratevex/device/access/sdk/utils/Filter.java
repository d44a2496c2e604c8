/*
 * Single-method predicate that decides whether an object is accepted.
 */
package com.dratevex.device.access.sdk.utils;

@FunctionalInterface
public interface Filter<T> {
    //断言
    boolean accept(T object);
}
