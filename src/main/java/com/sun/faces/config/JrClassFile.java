package com.sun.faces.config;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * The ClassFile of Mojarra's annotation scanners.
 */
public interface JrClassFile {

    /**
     * Tells whether the class read from in refers to a faces annotation.
     */
    public abstract boolean containsAnnotation(ReadableByteChannel in) throws IOException;
}
