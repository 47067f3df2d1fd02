package com.sun.faces.config;

import javax.servlet.ServletContext;

/**
 * Mojarra 1.2 ConfigureListener API.
 */
public interface JrConfigureListener {

    /**
     * Parses the recorded faces-config files again and configures the application from them.
     */
    public abstract void reinitialize(ServletContext sc);
}
