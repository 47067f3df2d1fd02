/* Stand-in for the host's SDK: URL and file helpers. */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.zeroturnaround.javarebel.RebelServletContext;

public class ResourceUtils {

  public static boolean isJarURL(URL url) {
    String p = url.getProtocol();
    return "jar".equals(p) || "zip".equals(p) || "wsjar".equals(p);
  }

  /** The file behind a file: URL, or null for any other URL. */
  public static File getFile(URL url) {
    if (!"file".equals(url.getProtocol())) {
      return null;
    }
    try {
      return new File(url.toURI());
    } catch (URISyntaxException e) {
      return new File(url.getPath());
    }
  }

  /** As getFile(URL); the servlet context is not needed for the URLs Tomcat hands out. */
  public static File getFile(URL url, RebelServletContext sc) {
    return getFile(url);
  }

  /** The URL of the jar file itself for a jar: URL ("jar:file:/a.jar!/x" gives "file:/a.jar"). */
  public static URL extractJarFileURL(URL url) throws MalformedURLException {
    String s = url.toExternalForm();
    if (!s.startsWith("jar:")) {
      return url;
    }
    int sep = s.indexOf("!/");
    return new URL(s.substring(4, sep == -1 ? s.length() : sep));
  }
}
