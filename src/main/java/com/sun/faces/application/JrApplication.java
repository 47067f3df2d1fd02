package com.sun.faces.application;

/**
 * Mojarra Application API.
 */
public interface JrApplication {

    /**
     * Unsubscribes the registered listeners from the events.
     */
    public abstract void unsubscribeEventListeners();
}
