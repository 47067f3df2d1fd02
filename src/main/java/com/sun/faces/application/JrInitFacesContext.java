package com.sun.faces.application;

/**
 * Mojarra InitFacesContext API.
 */
public interface JrInitFacesContext {

    /**
     * Installs this context as the current FacesContext.
     */
    public abstract void setToCurrentInstance();
}
