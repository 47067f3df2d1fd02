/*
 * Collects annotated classes from the host's class directories for Mojarra's annotation scanner.
 * Both public entry points get those directories from the context class loader and add nothing
 * when none are reported. One keeps only directories that prefix a scanned document, the other
 * takes them all. Each directory that resolves to a real File is walked recursively, and every
 * class file is tested with classFile.containsAnnotation. Matches are added to classList as dotted
 * class names, and the directory is then handed to FacesConfigReloader.add so it is watched.
 */
package com.sun.faces.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Set;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Finds annotated classes in the host's class directories for Mojarra's annotation scanner, and
 * has those directories watched.
 */
public class JrDirScanner {

    private static final Logger log = LoggerFactory.getLogger("Mojarra");

    /**
     * Scans the host's class directories that hold one of the scanned faces-config documents. The
     * entries of urls are URL in JSF 2.0 and URI in 2.1.
     */
    public static void findClasses(ServletContext sc, Set<?> urls, Set<String> classList, JrClassFile classFile) throws IOException {
        URL[] dirs = IntegrationFactory.getInstance().getRebelURLs(Thread.currentThread().getContextClassLoader());
        if (dirs == null) {
            return;
        }
        for (URL dir : dirs) {
            for (Object u : urls) {
                // Plain string prefix test: dir file:/app/classes/ matches
                // file:/app/classes/META-INF/faces-config.xml.
                if (u.toString().startsWith(dir.toString())) {
                    findClasses(sc, dir, classList, classFile);
                    // Stops at the first match, so a directory holding several documents is
                    // scanned and registered only once.
                    break;
                }
            }
        }
    }

    /**
     * Scans all the host's class directories.
     */
    public static void findClassesInJrebelDirs(ServletContext sc, Set<String> classList, JrClassFile classFile) throws IOException {
        URL[] dirs = IntegrationFactory.getInstance().getRebelURLs(Thread.currentThread().getContextClassLoader());
        if (dirs == null) {
            return;
        }
        for (URL dir : dirs) {
            findClasses(sc, dir, classList, classFile);
        }
    }

    private static void findClasses(ServletContext sc, URL url, Set<String> classList, JrClassFile classFile) throws IOException {
        File dir = ResourceUtils.getFile(url);
        // A URL that does not map to an existing directory is neither scanned nor watched.
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        addAnnotatedClasses(dir, "", classList, classFile);
        // Registers the directory only after a walk that threw no IOException.
        FacesConfigReloader.add(sc, dir);
    }

    private static void addAnnotatedClasses(File dir, String pkg, Set<String> classList, JrClassFile classFile) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (f.isDirectory()) {
                // The package prefix grows by one segment per level: example/Annotated.class
                // becomes "example.Annotated".
                addAnnotatedClasses(f, pkg + name + ".", classList, classFile);
            } else if (name.endsWith(".class")) {
                FileChannel channel = new FileInputStream(f).getChannel();
                try {
                    if (classFile.containsAnnotation(channel)) {
                        String className = pkg + name.substring(0, name.length() - ".class".length());
                        log.debug("Found annotated class {}", className);
                        classList.add(className);
                    }
                } finally {
                    // Closed in finally, so the file is released even when containsAnnotation
                    // throws; the exception still propagates.
                    channel.close();
                }
            }
        }
    }
}
