package com.sun.faces.lifecycle;

/**
 * Mojarra LifecycleImpl API.
 */
public interface JrLifecycle {

    /**
     * Drops the registered phase listeners so the reloaded configuration registers them again.
     */
    public abstract void clearState();
}
