package org.apache.myfaces.extensions.cdi.jsf;

/** A listener of the package whose listeners clearState keeps. */
public class CdiPhaseListener {
}
