/*
 * Finds the classes under a package name. It asks the class loader for every resource at the
 * package path, then walks directories for file URLs and jar entries for jar URLs. Each class file
 * name becomes a binary name, loaded with Class.forName without running static initialisers. A
 * class that fails to load is logged and skipped, and a failure during the scan is logged and
 * returns what was found so far. The LinkedHashSet removes duplicates across class path roots and
 * keeps discovery order.
 */
package com.dratevex.device.access.sdk.utils;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类扫描工具: finds the classes of a package on the class path, in folders and in jar files.
 */
public class ClassUtil {
    private static final Logger log = LoggerFactory.getLogger(ClassUtil.class);

    private static final String CLASS_EXT = ".class";

    public static String getPackage(Class<?> clazz) {
        return clazz.getPackage().getName();
    }

    /**
     * Every class in the package and its sub-packages, loaded without initialising it.
     */
    public static Set<Class<?>> scanPackage(String packageName) {
        Set<Class<?>> classes = new LinkedHashSet<>();
        ClassLoader loader = getClassLoader();
        // "a.b.c" becomes "a/b/c", the form getResources expects. getResources returns one URL per
        // class path root that holds the package.
        String path = packageName.replace(CharUtil.DOT, CharUtil.SLASH);
        try {
            Enumeration<URL> resources = loader.getResources(path);
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                if ("file".equals(url.getProtocol())) {
                    // The file part of a URL is percent-encoded, so a folder with a space in its
                    // path must be decoded before File can find it.
                    scanFolder(new File(URLDecoder.decode(url.getFile(), StandardCharsets.UTF_8.name())), packageName, loader, classes);
                } else if ("jar".equals(url.getProtocol())) {
                    // The JarURLConnection provides the whole JarFile; its entries are then
                    // filtered by the path prefix.
                    scanJar(((JarURLConnection) url.openConnection()).getJarFile(), path, loader, classes);
                }
            }
        } catch (Exception e) {
            log.error("scan package[{}] exception:{}", packageName, e.getMessage(), e);
        }
        return classes;
    }

    /**
     * Compares pairwise: true only when each types1[i] is the same as or a supertype of types2[i].
     * {Object} against {String} is true and the reverse is false. Different lengths give false,
     * and two empty arrays give true.
     */
    public static boolean isAllAssignableFrom(Class<?>[] types1, Class<?>[] types2) {
        if (types1.length != types2.length) {
            return false;
        }
        for (int i = 0; i < types1.length; i++) {
            if (!types1[i].isAssignableFrom(types2[i])) {
                return false;
            }
        }
        return true;
    }

    private static void scanFolder(File folder, String packageName, ClassLoader loader, Set<Class<?>> classes) {
        File[] files = folder.listFiles();
        // listFiles returns null for something that is not a directory or on an I/O error; that
        // branch then ends quietly.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                // Each directory level adds its name to the package, so sub-packages are found. A
                // file such as Outer$Inner.class is loaded under that binary name.
                scanFolder(file, packageName + CharUtil.DOT + name, loader, classes);
            } else if (name.endsWith(CLASS_EXT)) {
                load(packageName + CharUtil.DOT + name.substring(0, name.length() - CLASS_EXT.length()), loader, classes);
            }
        }
    }

    private static void scanJar(JarFile jar, String path, ClassLoader loader, Set<Class<?>> classes) {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            // The trailing slash stops a sibling package with a longer name ("a/bc" when scanning
            // "a/b") from matching. Entries in deeper directories still match, which brings in
            // sub-packages.
            if (name.startsWith(path + CharUtil.SLASH) && name.endsWith(CLASS_EXT)) {
                load(name.substring(0, name.length() - CLASS_EXT.length()).replace(CharUtil.SLASH, CharUtil.DOT), loader, classes);
            }
        }
    }

    private static void load(String className, ClassLoader loader, Set<Class<?>> classes) {
        try {
            // Passing false skips static initialisers. Throwable is caught so that linkage errors
            // such as NoClassDefFoundError skip one class instead of ending the scan.
            classes.add(Class.forName(className, false, loader));
        } catch (Throwable e) {
            log.warn("load class[{}] failed:{}", className, e.getMessage());
        }
    }

    private static ClassLoader getClassLoader() {
        // Uses the thread's context loader first and falls back to this class's loader when the
        // thread has none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ClassUtil.class.getClassLoader();
    }
}
