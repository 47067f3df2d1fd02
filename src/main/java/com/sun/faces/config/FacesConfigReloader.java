/*
 * Watches faces configuration files and class directories of a web application and, when they
 * change, rebuilds the configuration during a request. One reloader is stored on the application
 * associate: create builds it once from the config URLs, and add feeds it class directories,
 * parking them per servlet context in futureObjects until it exists. reload first processes dirty
 * bean classes. Then, if the monitor is dirty, it unsubscribes listeners, clears lifecycle,
 * associate, bean manager and render kit state, reinitializes the config manager and reinitializes
 * every tracked bean. Static helpers keep scan results per class loader and rewrite newly scanned
 * paths through a thread-bound servlet context.
 */
package com.sun.faces.config;

import com.sun.faces.application.ApplicationAssociate;
import com.sun.faces.application.JrApplication;
import com.sun.faces.application.JrApplicationAssociate;
import com.sun.faces.application.JrInitFacesContext;
import com.sun.faces.lifecycle.JrLifecycle;
import com.sun.faces.mgbean.BeanTracker;
import com.sun.faces.mgbean.ReinitializableBeanManager;
import com.sun.faces.renderkit.JrRenderKitFactory;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.faces.FactoryFinder;
import javax.faces.application.Application;
import javax.faces.application.ViewHandler;
import javax.faces.context.FacesContext;
import javax.faces.render.RenderKitFactory;
import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.jrebel.mojarra.MojarraPlugin;

/**
 Container for Mojarra configuration files (faces-config).<br>
 Watches faces-config files and class directories to detect modifications fast
 during request cycle.
 */
public class FacesConfigReloader {

    /**
     * Entered around the whole rebuild started from the public reload.
     */
    private static final String MONITOR_KEY = "FacesConfigReloader.reload";

    /**
     * Active only while the config manager is reinitialized; isReloading reports this key.
     */
    private static final String RELOAD_KEY = MiscUtil.identityToString(FacesConfigReloader.class);

    private static final Logger log = LoggerFactory.getLogger("Mojarra");

    /**
     * Monitors the watched files and directories for changes.
     */
    protected FileMonitorAdapter resources = new FileMonitorAdapter();

    /**
     * Directories found before the reloader exists are stored here
     * temporarily until the reloader is created.
     */
    private static Map<ServletContext, Set<File>> futureObjects = new WeakHashMap<ServletContext, Set<File>>();

    /**
     * Keeps the results of finding resources per class loader.
     */
    private static final Map<ClassLoader, Map<String, URL[]>> scanResults = new WeakHashMap<ClassLoader, Map<String, URL[]>>();

    /**
     * Makes the servlet context available in replaceRebelPaths.
     */
    private static ThreadLocal<RebelServletContext> servletContext = new ThreadLocal<RebelServletContext>();

    /**
     * Registers itself on the associate before reading the parked directories, both under the
     * futureObjects lock. An add call therefore either parks its directory in time to be read here
     * or hands it straight to this reloader. URL entries, and URI entries convertible to URL, are
     * watched unless they point into a jar. Any other entry is logged and skipped.
     */
    public FacesConfigReloader(JrApplicationAssociate jrAa, ServletContext sc, List<?> urls) {
        StopWatch sw = log.createStopWatch("FacesConfigReloader.initialize");
        try {
            synchronized(futureObjects) {
                jrAa.setFacesConfigReloader(this);
            }

            for(Object o : urls) {
                URL u = null;
                if(o instanceof URL) {
                    u = (URL) o;
                } else if (o instanceof URI) {
                    try {
                        u = ((URI) o).toURL();
                    } catch (MalformedURLException e) {

                    }
                }

                if(u == null) {
                    log.warn("Unknown Mojarra conf {}", o);
                    continue;
                }

                log.info("Mojarra will watch conf {}", u);
                if (!ResourceUtils.isJarURL(u)) {
                    resources.addFile(ResourceUtils.getFile(u, (RebelServletContext)sc));
                }
            }

            // Without annotation scanning only the config files themselves are watched, not class
            // directories.
            if(!MojarraPlugin.ANNOTATION_SCAN) {
                return;
            }

            // monitors the whole directory
            Set<File> directories;
            synchronized(futureObjects) {
                // directories is the parked set or a new one. The rebel URLs of the context class
                // loader are added to it, then every entry is watched recursively.
                directories = getFiles(sc);
            }
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            URL[] rebelUrls = IntegrationFactory.getInstance().getRebelURLs(cl);
            if(rebelUrls != null) {
                for(URL u : rebelUrls) {
                    directories.add(ResourceUtils.getFile(u));
                }
            }
            for(File f : directories) {
                resources.addRecursiveDir(f);
            }

            synchronized(futureObjects) {
                // Parked directories are now watched, so the entry is dropped. Later add calls
                // find the registered reloader and watch directly.
                futureObjects.remove(sc);
            }

        } finally {
            if (sw != null) sw.stop();
        }
    }

    /**
     * Watches one more class directory recursively, or parks it under its servlet context while no
     * reloader is registered. Does nothing when annotation scanning is off.
     */
    public static void add(ServletContext sc, File f) {
        if(!MojarraPlugin.ANNOTATION_SCAN) {
            return;
        }

        ApplicationAssociate aa = ApplicationAssociate.getInstance(sc);
        FacesConfigReloader reloader = null;
        synchronized(futureObjects) {
            if(aa instanceof JrApplicationAssociate) {
                JrApplicationAssociate jrAa = (JrApplicationAssociate) aa;
                reloader = jrAa.getFacesConfigReloader();
            }
            if(reloader == null) {
                // getFiles may return a new, unstored set, so it is put back to keep it.
                Set<File> list = getFiles(sc);
                list.add(f);
                futureObjects.put(sc, list);
            }
        }

        if(reloader != null) {
            reloader.resources.addRecursiveDir(f);
        }
    }

    /**
     * Returns the parked set for the context, or a fresh empty set that is not stored. Callers
     * hold the futureObjects lock.
     */
    private static Set<File> getFiles(ServletContext sc) {
        Set<File> list = futureObjects.get(sc);
        if(list == null) {
            list = new HashSet<File>();
        }
        return list;
    }

    /**
     * True when the file monitor reports a change in any watched file or directory.
     */
    public synchronized boolean checkUpdate() {
        return resources.isDirty();
    }

    /**
     * Creates a FacesConfigReloader if none exists yet.
     */
    public static void create(ServletContext sc, List<?> urls) {
        ApplicationAssociate aa = ApplicationAssociate.getInstance(sc);
        if(aa instanceof JrApplicationAssociate) {
            JrApplicationAssociate jrAa = (JrApplicationAssociate) aa;

            if(jrAa.getFacesConfigReloader() == null) {
                // only one time initialization
                new FacesConfigReloader(jrAa, sc, urls);
            }
        }
    }

    /**
     * Removes the reloader from the application associate.
     */
    public static void destroy(ServletContext sc) {
        ApplicationAssociate aa = ApplicationAssociate.getInstance(sc);
        if(aa instanceof JrApplicationAssociate) {
            JrApplicationAssociate jrAa = (JrApplicationAssociate) aa;
            // Afterwards reload warns and stops after processing dirty classes, and add parks
            // directories again.
            jrAa.setFacesConfigReloader(null);
        }
    }

    /**
     * Reloads the configuration if something changed.
     */
    public static void reload(JrLifecycle lifecycle, FacesContext context) {
        log.debug("FacesConfigReloader.reload invoked");

        ApplicationAssociate aa = ApplicationAssociate.getInstance(context.getExternalContext());
        if(!(aa instanceof JrApplicationAssociate)) {
            log.warn("ApplicationAssociate is not instance of {}", JrApplicationAssociate.class.getName());
            return;
        }
        JrApplicationAssociate jrApplicationAssociate = (JrApplicationAssociate) aa;
        ServletContext sc = getServletContext(context);
        if(sc == null) {
            log.trace("ServletContext is null");
            return;
        }
        FacesConfigReloader reloader = jrApplicationAssociate.getFacesConfigReloader();
        Object rbm = jrApplicationAssociate.getReinitializableBeanManager();

        if(rbm != null) {
            // this needs to be done even if configuration has not been updated
            ((ReinitializableBeanManager)rbm).processDirtyClasses();
        }

        if(reloader == null) {
            log.warn("FacesConfigReloader is null");
            return;
        }

        // A reloader made by FacesConfigReloader2.create hands off entirely to that class, after
        // dirty bean classes were processed here.
        if (reloader instanceof FacesConfigReloader2) {
            FacesConfigReloader2.reload(lifecycle, context);
            return;
        }

        // With no config change, only the dirty bean classes above were handled.
        if(!reloader.checkUpdate()) {
            log.trace("No updates found in config files");
            return;
        }

        // A full reload also needs the bean manager to clear and reinitialize beans, so without
        // one nothing more happens even if files changed.
        if(rbm == null) {
            return;
        }

        ConfigManager cm = ConfigManager.getInstance();
        // The config manager must support reinitialize; otherwise the change is only logged.
        if(!(cm instanceof ReinitalizableConfigManager)) {
            log.warn("ConfigManager '{}' is not reinitializable", MiscUtil.identityToString(cm));
            return;
        }
        ReinitalizableConfigManager rcm = (ReinitalizableConfigManager) cm;

        log.echo("Reloading configuration");

        // The innermost Application is needed so listeners subscribed on it can be removed before
        // the configuration is rebuilt.
        Application app = ApplicationUtil.getApplicationFromContext(context);
        if(app != null) {
            if(app instanceof JrApplication) {
                log.debug("Unsubscribing event listeners");
                JrApplication jrapp = (JrApplication) app;
                jrapp.unsubscribeEventListeners();
            } else {
                log.info("Application does not allow to unsubscribe listeners");
                log.info("Application class: {}", app.getClass().getName());
            }
        } else {
            log.info("Application is null");
        }

        // Any failure during the rebuild is logged rather than passed on to the request, and the
        // monitor key is released in every case.
        MonitorUtil.enter(MONITOR_KEY);
        try {
            FacesConfigReloader.reload(app, lifecycle, context, sc, jrApplicationAssociate, rcm, (ReinitializableBeanManager) rbm);
        } catch(Throwable e) {
            log.error("Reloading of mojarra failed", e);
        } finally {
            MonitorUtil.exit(MONITOR_KEY);
        }
    }

    /**
     * Handles the reloading of Mojarra. The reloading has following steps:<br>
     * - Clears all state that have been initialized by Mojarra<br>
     * - Reinitializes the ConfigManager<br>
     * - Reinitializes all beans that are tracked<br>
     */
    private static void reload(Application app, JrLifecycle lifecycle, FacesContext context, ServletContext sc, JrApplicationAssociate jrApplicationAssociate, ReinitalizableConfigManager rcm, ReinitializableBeanManager rbm) {
        if(log.isTraceEnabled()) {
            log.trace("Reload on {} and {} with sc {} and cm {}", new Object[] {MiscUtil.identityToString(lifecycle), MiscUtil.identityToString(context), MiscUtil.identityToString(sc), MiscUtil.identityToString(rcm)});
        }

        // enables reloading of Mojarra in runtime
        lifecycle.clearState();
        // Lifecycle, associate and bean manager state are cleared before the config manager runs,
        // so the rebuild starts without the old data.
        jrApplicationAssociate.clearState(context);
        rbm.clearState();

        RenderKitFactory rkf = (RenderKitFactory) FactoryFinder.getFactory(FactoryFinder.RENDER_KIT_FACTORY);

        // Only a factory of this type is cleared; any other keeps its render kits.
        if (rkf instanceof JrRenderKitFactory) {
            ((JrRenderKitFactory) rkf).jrClear();
        }

        log.trace("Clear done");

        InitFacesContext ifc = null;

        StopWatch sw = log.createStopWatch("FacesConfigReloader.reinitialize");
        MonitorUtil.enter(RELOAD_KEY);
        try {
            // A temporary FacesContext for the servlet context is made current during
            // reinitialize. It is released in finally whether or not reinitialization succeeds.
            ifc = new InitFacesContext(sc);
            if(ifc instanceof JrInitFacesContext) {
                ((JrInitFacesContext)ifc).setToCurrentInstance();
            }

            // keeps the old ViewHandler across the reinitialization
            ViewHandler viewHandler = app != null ? app.getViewHandler() : null;
            // The view handler read before reinitialize is set back afterwards, so the one in use
            // survives the rebuild.
            rcm.reinitialize(sc);
            if(viewHandler != null) {
                log.debug("Resetting old view handler: {}", viewHandler.getClass().getName());
                app.setViewHandler(viewHandler);
            }
        } finally {
            if(ifc != null) {
                ifc.release();
            }
            MonitorUtil.exit(RELOAD_KEY);
            if (sw != null) sw.stop();
        }

        log.trace("ConfigManager done");

        // Beans are reinitialized only once the new configuration is in place. If reinitialize
        // threw, this step is skipped and the caller logs the error.
        BeanTracker bt = rbm.getBeanTracker();
        reinitializeBeans(rbm, context, bt.getAllBeans());

        log.trace("Reinitialize done");
    }

    /**
     * Reinitializes each tracked bean, logging the ones that fail.
     */
    private static void reinitializeBeans(ReinitializableBeanManager rbm, FacesContext context, Map<Object, String> beans) {
        // A failing bean is logged, and the loop goes on with the next one.
        for(Map.Entry<Object, String> entry : beans.entrySet()) {
            String name = entry.getValue();
            Object bean = entry.getKey();
            try {
                rbm.reinitializeBean(name, bean, context);
            } catch(Exception e) {
                log.errorEcho("Could not reinitialize '" + name + "': " + e);
                log.error("Could not reinitialize bean " + MiscUtil.identityToString(bean) + "with name '" + name + "'", e);
            }
        }
    }

    /**
     * Returns the external context's object when it is a ServletContext, and null when it is null.
     * Otherwise it calls the object's public getServletContext method reflectively. A missing
     * method, a thrown error or a result that is not a ServletContext gives null.
     */
    protected static ServletContext getServletContext(FacesContext context) {
        Object sc = context.getExternalContext().getContext();
        if (sc instanceof ServletContext) {
            return (ServletContext) sc;
        } else if (sc == null) {
            return null;
        }
        // looks up the servlet context through getServletContext reflectively
        try {
            Method m = sc.getClass().getMethod("getServletContext");
            if(m != null) {
                sc = m.invoke(sc);
            }
            if (!(sc instanceof ServletContext)) {
                return null;
            }
            return (ServletContext) sc;
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    public static boolean isReloading() {
        return MonitorUtil.isActive(RELOAD_KEY);
    }

    /**
     * Stored for the current thread only; replaceRebelPaths reads it on the same thread.
     */
    public static void setServletContext(RebelServletContext servletContext) {
        FacesConfigReloader.servletContext.set(servletContext);
    }

    /**
     * Replaces newly found paths with the URLs the servlet context resolves
     * for their relative paths.
     */
    public static void replaceRebelPaths(Set<URL> oldPaths, Set<URL> currentPaths, String prefix, URL url) {
        // Uses the servlet context stored by setServletContext on this thread. currentPaths is
        // changed in place.
        RebelServletContext sc = servletContext.get();
        // diff holds the URLs in currentPaths that oldPaths lacks.
        Set<URL> diff = new HashSet<URL>(currentPaths);
        diff.removeAll(oldPaths);

        // only if there are new paths and ServletContext exists
        if(diff.size() == 0 || sc == null) {
            return;
        }

        try {
            String urlString = url.toExternalForm();

            // The base is everything before the last occurrence of prefix. Example: url
            // file:/app/WEB-INF/classes/META-INF/ with prefix META-INF gives base
            // file:/app/WEB-INF/classes/. A new URL file:/app/WEB-INF/classes/a/b.xml then maps to
            // relative path /a/b.xml.
            int p = urlString.lastIndexOf(prefix);
            if(p == -1) {
                return;
            }

            urlString = urlString.substring(0, p);

            Map<URL, String> map = new HashMap<URL, String>();
            for(URL u : diff) {
                String newPath = u.toExternalForm();
                // A new URL shorter than the base makes substring throw. The catch below logs it,
                // and no path is replaced.
                String relativePath = "/" + newPath.substring(urlString.length());
                log.trace("Found relative path: {}", relativePath);
                map.put(u, relativePath);
            }

            for(Map.Entry<URL, String> e : map.entrySet()) {
                // A URL is swapped only when the servlet context resolves its relative path to a
                // different URL; unresolved paths keep the scanned URL.
                URL newUrl = sc.getResource(e.getValue());
                if(newUrl != null && !e.getKey().equals(newUrl)) {
                    log.info("Replaced {} with {}", e.getKey(), newUrl);
                    currentPaths.remove(e.getKey());
                    currentPaths.add(newUrl);
                }
            }
        }
        catch (Exception e) {
            log.error("Error while proccessing '" + url + "'", e);
        }
    }

    /**
     * Results are stored per class loader under prefix and suffix joined by an ampersand. A later
     * call with the same loader, prefix and suffix overwrites the earlier array.
     */
    public static void recordScanResults(ClassLoader cl, String prefix, String suffix, URL[] urls) {
        synchronized(scanResults) {
            Map<String, URL[]> u = scanResults.get(cl);
            if(u == null) {
                u = new HashMap<String, URL[]>();
                scanResults.put(cl, u);
            }
            u.put(prefix + "&" + suffix, urls);
        }
    }

    /**
     * Returns null when nothing was recorded for the class loader or the key.
     */
    public static URL[] getScanResults(ClassLoader cl, String prefix, String suffix) {
        synchronized(scanResults) {
            Map<String, URL[]> u = scanResults.get(cl);
            if(u != null) {
                return u.get(prefix + "&" + suffix);
            }
        }
        return null;
    }
}
