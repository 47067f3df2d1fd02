/*
 * Lets code outside DefaultFaceletFactory set its facelets compiler.
 */
package com.sun.faces.facelets.impl;

import com.sun.faces.facelets.compiler.Compiler;

/**
 * Mojarra DefaultFaceletFactory API.
 */
public interface JrFaceletFactory {

    public abstract void setCompiler(Compiler compiler);
}
