package com.dratevex.device.access.sdk.utils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Static maps shared by all callers and keyed by string, holding the seq numbers of accepted
 * responses.
 */
public class CacheUtils {
    public static String version = "1.0.7";

    //accept response success seq number
    public static ConcurrentHashMap<String, Integer> seqCacheSuccess = new ConcurrentHashMap<>();

    //accept response failure seq number
    public static ConcurrentHashMap<String, Integer> seqCacheFailed = new ConcurrentHashMap<>();
}
