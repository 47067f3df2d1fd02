package com.sun.faces.renderkit;

/**
 * Mojarra RenderKitFactoryImpl API.
 */
public interface JrRenderKitFactory {

    /**
     * Empties the render kits so the reinitialization registers them afresh.
     */
    public abstract void jrClear();
}
