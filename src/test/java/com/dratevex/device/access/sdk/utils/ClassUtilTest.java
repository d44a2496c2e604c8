/*
 * Checks that ClassUtil.scanPackage finds classes loaded from a jar rather than from a folder. The
 * test copies the compiled tree under target/classes into a temporary jar, so the project must be
 * built first. It then makes a loader over that jar the thread's context loader, scans the
 * protocol package, and expects a class from the package itself and one from a subpackage.
 */
package com.dratevex.device.access.sdk.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassUtilTest {

    /** The SDK ships as a jar: the protocol registry must find its classes there too. */
    @Test
    void scanPackageFindsClassesInsideAJar(@TempDir Path dir) throws Exception {
        Path classes = Paths.get("target/classes");
        File jar = dir.resolve("sdk.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()));
             Stream<Path> files = Files.walk(classes)) {
            // folder entries first, as a packaged jar has them
            List<Path> list = files.skip(1).collect(Collectors.toList());
            for (Path file : list) {
                // Entry names use '/' on every platform, and folder names get a trailing '/'.
                String name = classes.relativize(file).toString().replace(File.separatorChar, '/');
                boolean folder = Files.isDirectory(file);
                out.putNextEntry(new JarEntry(folder ? name + "/" : name));
                if (!folder) {
                    out.write(Files.readAllBytes(file));
                }
                out.closeEntry();
            }
        }
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // With the platform loader as parent, the application class path is left out, so these
        // classes can only come from the jar.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, ClassLoader.getPlatformClassLoader())) {
            Thread.currentThread().setContextClassLoader(loader);
            Set<String> names = ClassUtil.scanPackage("com.dratevex.device.access.sdk.protocol").stream()
                    .map(Class::getName).collect(Collectors.toSet());
            assertTrue(names.contains("com.dratevex.device.access.sdk.protocol.ProtocolWakeupESL"));
            assertTrue(names.contains("com.dratevex.device.access.sdk.protocol.helper.PackHelper"));
        } finally {
            // Restores the earlier context loader so that later tests do not run with the jar
            // loader.
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
