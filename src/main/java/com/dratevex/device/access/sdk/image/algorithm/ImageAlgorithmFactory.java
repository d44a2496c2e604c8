/*
 * Builds, on first lookup, one shared registry holding an instance of each class ClassUtils.getAll
 * returns for ImageAlgorithm, keyed by simple class name, and serves those instances by name. The
 * holder class defers construction until getInstanceByName first runs, relying on the JVM's class
 * initialization to build the registry once.
 */
package com.dratevex.device.access.sdk.image.algorithm;

import com.dratevex.device.access.sdk.utils.ClassUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ImageAlgorithmFactory {
    private static final Logger log = LoggerFactory.getLogger(ImageAlgorithmFactory.class);

    private Map<String, ImageAlgorithm> imageAlgorithmMap;

    private ImageAlgorithmFactory() {
        imageAlgorithmMap = new HashMap<>();
        List<Class<?>> classList = ClassUtils.getAll(ImageAlgorithm.class);
        for (Class<?> aClass : classList) {
            try {
                // A class that cannot be instantiated is logged and skipped, so its name later
                // returns null; classes sharing a simple name overwrite each other.
                this.imageAlgorithmMap.put(aClass.getSimpleName(), (ImageAlgorithm) aClass.newInstance());
            } catch (Exception e) {
                log.error("ImageAlgorithmFactory new instance[{}] exception:{}", aClass.getName(), e.getMessage());
            }
        }
    }

    private ImageAlgorithm getImageAlgorithm(String imageAlgorithmName) {
        return this.imageAlgorithmMap.get(imageAlgorithmName);
    }

    private static final class Holder {
        public static ImageAlgorithmFactory instance = new ImageAlgorithmFactory();
    }

    /**
     * Returns null for names not registered; every caller gets the same shared instance, not a new
     * one.
     */
    public static ImageAlgorithm getInstanceByName(String imageAlgorithmName) {
        return Holder.instance.getImageAlgorithm(imageAlgorithmName);
    }
}
