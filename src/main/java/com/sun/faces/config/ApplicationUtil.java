/*
 * Finds the innermost Application behind a FacesContext. An Application that is null or already a
 * JrApplication is returned as is. Otherwise each layer whose class descends from
 * javax.faces.application.ApplicationWrapper is unwrapped through a reflective getWrapped call. If
 * the result's class name ends in WeldApplication, its private application field is then read. One
 * helper per FacesContext caches the unwrapped result per outer Application.
 */
package com.sun.faces.config;

import com.sun.faces.application.JrApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.faces.application.Application;
import javax.faces.context.FacesContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Extracts javax.faces.application.Application from FacesContext. It works
 * even if library wraps the Application.
 */
public class ApplicationUtil {

    private static final Logger log = LoggerFactory.getLogger("Mojarra");
    /**
     * Weak keys let a helper and its cache be collected once its FacesContext is no longer
     * referenced elsewhere.
     */
    private static Map<FacesContext, ApplicationUtil> instances = new WeakHashMap<FacesContext, ApplicationUtil>();
    /**
     * Only grows: names of classes already matched as wrappers, so later checks skip the
     * superclass walk.
     */
    private static Set<String> knownApplicationWrappers = new HashSet<String>();

    private Map<Application, Application> cache = new WeakHashMap<Application, Application>();

    private ApplicationUtil() {
    }

    private static synchronized ApplicationUtil getInstance(FacesContext context) {
        ApplicationUtil util = instances.get(context);
        if(util == null) {
            util = new ApplicationUtil();
            instances.put(context, util);
        }
        return util;
    }

    public static Application getApplicationFromContext(FacesContext context) {
        Application app = context.getApplication();

        if(app == null || app instanceof JrApplication) {
            // nothing to do here
            return app;
        }

        ApplicationUtil util = getInstance(context);
        app = util.extractFromApplicationWrapper(app);

        // might be an app wrapped by Weld
        if(app.getClass().getName().endsWith("WeldApplication")) {
            // This check runs on the result of unwrapping, so a WeldApplication nested inside
            // wrapper layers is still reached. Its result is not cached.
            app = util.getFromWeldApplication(app);
        }

        return app;
    }

    private synchronized Application getFromWeldApplication(Application app) {
        log.trace("Application class detected as Wrapper: '{}'", app.getClass().getName());
        try {
            // getDeclaredField looks only at the exact runtime class. If the field is absent or
            // unreadable, the error is logged and the object itself is returned.
            Field field = app.getClass().getDeclaredField("application");
            field.setAccessible(true);
            Application innerApp = (Application) field.get(app);
            log.trace("Wrapped Application class: {}", innerApp.getClass().getName());
            app = innerApp;
        }
        catch(Exception e) {
            log.error(e);
        }
        return app;
    }


    private synchronized Application extractFromApplicationWrapper(Application app) {
        Application orig = app;
        Application cached = cache.get(orig);
        if(cached != null) {
            return cached;
        }

        try {
            // Example: wrapper A around wrapper B around core C calls getWrapped on A, then on B,
            // and stops at C because no class in C's chain is ApplicationWrapper.
            while(isApplicationWrapper(app.getClass())) {
                log.trace("Application class {} instanceof javax.faces.application.ApplicationWrapper", orig.getClass().getName());
                Method method = app.getClass().getMethod("getWrapped");
                method.setAccessible(true);
                Application innerApp = (Application) method.invoke(app);
                log.trace("Wrapped Application class: {}", innerApp.getClass().getName());
                app = innerApp;
            }
        }
        catch(Exception e) {
            log.error(e);
        }

        // Stored even when an exception stopped the walk early, so the last layer reached is
        // reused for this outer Application.
        cache.put(orig, app);
        return app;
    }

    private static synchronized boolean isApplicationWrapper(Class<?> app) {
        String topClassName = app.getName();
        if(knownApplicationWrappers.contains(app.getName())) {
            return true;
        }

        while(app != null) {
            if(app.getName().equals("javax." + "faces.application.ApplicationWrapper")) {
                knownApplicationWrappers.add(topClassName);
                return true;
            }
            app = app.getSuperclass();
        }
        return false;
    }
}
