package com.sun.faces.config;

import com.sun.faces.application.ApplicationAssociate;
import com.sun.faces.application.JrApplicationAssociate;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Watches the facelet taglibs named in the javax.faces.FACELETS_LIBRARIES context parameter.
 */
public class TagLibraryUtil {

    private static final Logger log = LoggerFactory.getLogger("Mojarra");

    /**
     * Called with the arguments and result of getContextURLForPath. The taglib goes to the
     * context's reloader; taglibs inside jars are not watched.
     */
    public static void register(ServletContext sc, URI uri, String path) throws MalformedURLException {
        URL url = uri.toURL();
        ApplicationAssociate aa = ApplicationAssociate.getInstance(sc);
        // Only a patched associate has a reloader. Taglibs inside jars cannot change, so they are
        // not watched.
        if (!(aa instanceof JrApplicationAssociate) || ResourceUtils.isJarURL(url)) {
            return;
        }
        FacesConfigReloader reloader = ((JrApplicationAssociate) aa).getFacesConfigReloader();
        // Without a reloader the taglib is not watched.
        if (reloader != null) {
            log.info("Mojarra will watch taglib {}", path);
            // sc must be a RebelServletContext here; the cast throws otherwise.
            reloader.resources.addFile(ResourceUtils.getFile(url, (RebelServletContext) sc));
        }
    }
}
