package com.sun.faces.application;

import com.sun.faces.config.FacesConfigReloader;

import javax.faces.context.FacesContext;

/**
 * Mojarra ApplicationAssociate API.
 */
public interface JrApplicationAssociate {
   
    /**
     * Returns the reloader attached to this associate, or null before one is created or after
     * destroy clears it.
     */
    public abstract FacesConfigReloader getFacesConfigReloader();

    public abstract void setFacesConfigReloader(FacesConfigReloader reloader);

    /**
     * Clears the state of ApplicationAssociate so all the old data gets removed.
     */
    public abstract void clearState(FacesContext context);

    /**
     * Returns ReinitializableBeanManager if it exists.
     */
    public abstract Object getReinitializableBeanManager();
}
