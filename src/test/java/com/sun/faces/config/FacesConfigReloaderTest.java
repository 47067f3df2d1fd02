/*
 * Tests two static parts of FacesConfigReloader: replaceRebelPaths, which swaps URLs newly found
 * under the host's class directory for the URL the servlet context gives for the same resource,
 * and the scan-result store keyed by class loader, prefix and suffix. The servlet context is
 * static state, so clearContext resets it after every test.
 */
package com.sun.faces.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.zeroturnaround.javarebel.RebelServletContext;

public class FacesConfigReloaderTest {

  /**
   * The directory passed as the last argument of replaceRebelPaths; found URLs under it are the
   * ones that may be replaced.
   */
  private static final String DIR = "file:/classes/META-INF/";

  private final RebelServletContext sc = mock(RebelServletContext.class);

  @After
  public void clearContext() {
    FacesConfigReloader.setServletContext(null);
  }

  /**
   * Runs replaceRebelPaths on a set of old URLs and a copy of it plus the found URLs, then returns
   * only what is in current but not in old. Example: prefix META-INF/, found DIR + a.taglib.xml,
   * context maps /META-INF/a.taglib.xml to the webapp URL, so the result is just that webapp URL.
   */
  private Set<URL> replace(String prefix, String... found) throws Exception {
    Set<URL> old = new HashSet<URL>(Arrays.asList(new URL("file:/other/META-INF/x.taglib.xml")));
    Set<URL> current = new HashSet<URL>(old);
    for (String f : found) {
      current.add(new URL(f));
    }
    FacesConfigReloader.replaceRebelPaths(old, current, prefix, new URL(DIR));
    current.removeAll(old);
    return current;
  }

  @Test
  public void newPathIsReplacedByTheContextsUrl() throws Exception {
    URL webapp = new URL("file:/webapp/META-INF/a.taglib.xml");
    // The context is asked for the path after the directory, with a leading slash.
    when(sc.getResource("/META-INF/a.taglib.xml")).thenReturn(webapp);
    FacesConfigReloader.setServletContext(sc);
    assertEquals(set(webapp), replace("META-INF/", DIR + "a.taglib.xml"));
  }

  @Test
  public void pathIsKeptWhenTheContextResolvesItToTheSameUrlOrNull() throws Exception {
    // The context returns the same URL, so a.taglib.xml stays; b.taglib.xml is not stubbed, the
    // mock gives null, and it stays as well.
    when(sc.getResource("/META-INF/a.taglib.xml")).thenReturn(new URL(DIR + "a.taglib.xml"));
    FacesConfigReloader.setServletContext(sc);
    assertEquals(set(new URL(DIR + "a.taglib.xml"), new URL(DIR + "b.taglib.xml")),
        replace("META-INF/", DIR + "a.taglib.xml", DIR + "b.taglib.xml"));
  }

  @Test
  public void nothingIsReplacedWithoutThePrefixOrAContext() throws Exception {
    when(sc.getResource("/META-INF/a.taglib.xml")).thenReturn(new URL("file:/webapp/META-INF/a.taglib.xml"));
    // No servlet context is set yet, so the found URL is kept.
    assertEquals(set(new URL(DIR + "a.taglib.xml")), replace("META-INF/", DIR + "a.taglib.xml"));
    FacesConfigReloader.setServletContext(sc);
    // A context is set but the prefix WEB-INF/ does not match the META-INF path, so the URL is
    // kept again.
    assertEquals(set(new URL(DIR + "a.taglib.xml")), replace("WEB-INF/", DIR + "a.taglib.xml"));
  }

  @Test
  public void scanResultsAreKeptPerLoaderAndKeyAndOverwritten() throws Exception {
    ClassLoader one = new ClassLoader() {};
    ClassLoader two = new ClassLoader() {};
    URL[] first = {new URL(DIR + "a.taglib.xml")};
    URL[] second = {new URL(DIR + "b.taglib.xml")};
    FacesConfigReloader.recordScanResults(one, "META-INF/", ".taglib.xml", first);
    assertArrayEquals(first, FacesConfigReloader.getScanResults(one, "META-INF/", ".taglib.xml"));
    assertNull(FacesConfigReloader.getScanResults(two, "META-INF/", ".taglib.xml"));
    assertNull(FacesConfigReloader.getScanResults(one, "META-INF/", ".xml"));
    FacesConfigReloader.recordScanResults(one, "META-INF/", ".taglib.xml", second);
    assertArrayEquals(second, FacesConfigReloader.getScanResults(one, "META-INF/", ".taglib.xml"));
  }

  private static Set<URL> set(URL... urls) {
    return new HashSet<URL>(Arrays.asList(urls));
  }
}
