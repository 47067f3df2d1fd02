package com.sun.faces.config;

import javax.servlet.ServletContext;

/**
 * Mojarra ConfigManager API.
 */
public interface ReinitalizableConfigManager {

    /**
     * Initializes the configuration of sc again from the current files.
     */
    public abstract void reinitialize(ServletContext sc);
}
