package com.sun.faces.mgbean;

import com.sun.faces.spi.InjectionProvider;

import javax.faces.context.FacesContext;

/**
 * Mojarra BeanBuilder API.
 */
public interface BeanRebuilder {

    /**
     * Initializes an existing bean again: resources, managed properties and post-construct.
     */
    public abstract void rebuild(Object bean, InjectionProvider injectionProvider, FacesContext context);
}
