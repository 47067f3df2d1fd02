/*
 * A reloader variant whose reload rebuilds the configuration through a stored configure listener
 * instead of the config manager. create builds it at most once per application associate; the base
 * constructor registers it and sets up file watching, then the listener is stored on it. reload
 * checks the file monitor. If something changed, it clears lifecycle and associate state and calls
 * reinitialize on the listener with the servlet context.
 */
package com.sun.faces.config;

import com.sun.faces.application.ApplicationAssociate;
import com.sun.faces.application.JrApplicationAssociate;
import com.sun.faces.lifecycle.JrLifecycle;

import java.util.List;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class FacesConfigReloader2 extends FacesConfigReloader {

    private static final Logger log = LoggerFactory.getLogger("Mojarra");

    /**
     * reload calls this listener, so it must be set first; create sets it right after
     * construction.
     */
    public JrConfigureListener configureListener;


    public FacesConfigReloader2(JrApplicationAssociate jrAa, ServletContext sc, List<?> urls) {
        super(jrAa, sc, urls);
    }

    public static void create(ServletContext sc, List<?> urls, JrConfigureListener configureListener) {
        ApplicationAssociate aa = ApplicationAssociate.getInstance(sc);
        if(aa instanceof JrApplicationAssociate) {
            JrApplicationAssociate jrAa = (JrApplicationAssociate) aa;

            if(jrAa.getFacesConfigReloader() == null) {
                // only one time initialization
                FacesConfigReloader2 reloader = new FacesConfigReloader2(jrAa, sc, urls);
                reloader.configureListener = configureListener;
            }
        }
    }

    /**
     * Reloads the configuration if something changed.
     */
    public static void reload(JrLifecycle lifecycle, FacesContext context) {
        log.debug("FacesConfigReloader2.reload invoked");

        ApplicationAssociate aa = ApplicationAssociate.getInstance(context.getExternalContext());
        if(!(aa instanceof JrApplicationAssociate)) {
            log.warn("ApplicationAssociate is not instance of {}", JrApplicationAssociate.class.getName());
            return;
        }
        JrApplicationAssociate jrApplicationAssociate = (JrApplicationAssociate) aa;
        ServletContext sc = getServletContext(context);
        if(sc == null) {
            log.info("ServletContext is null");
            return;
        }
        // The cast assumes the stored reloader is of this type, as it is when the base reload
        // delegates here.
        FacesConfigReloader2 reloader = (FacesConfigReloader2) jrApplicationAssociate.getFacesConfigReloader();

        if(reloader == null) {
            log.warn("FacesConfigReloader is null");
            return;
        }

        if(!reloader.checkUpdate()) {
            return;
        }

        log.echo("Reloading configuration...");

        // Unlike the base reload, no listeners are unsubscribed, no bean state is cleared and no
        // beans are reinitialized; the listener's reinitialize performs the rebuild.
        lifecycle.clearState();
        jrApplicationAssociate.clearState(context);

        reloader.configureListener.reinitialize(sc);
    }
}
