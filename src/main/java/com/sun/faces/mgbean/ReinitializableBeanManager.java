package com.sun.faces.mgbean;

import javax.faces.context.FacesContext;

/**
 * Mojarra BeanManager API.
 */
public interface ReinitializableBeanManager {

    /**
     * Reinitializes the tracked beans whose class was reloaded since the last call.
     */
    public abstract void processDirtyClasses();

    /**
     * Forgets the registered beans so the reinitialized configuration registers them again.
     */
    public abstract void clearState();

    /**
     * The same tracker is registered as the manager's class reload listener.
     */
    public abstract BeanTracker getBeanTracker();

    /**
     * Runs the current builder of name on the existing bean.
     */
    public abstract void reinitializeBean(String name, Object bean, FacesContext context);
}
