/*
 * Runs one copy of the example for the whole class, with annotation scan off. Before start,
 * start() writes two META-INF taglibs that bind the same function f to different Math methods, and
 * edits the page to call it, so the running server sees them from its first request. Each test
 * opens its own session against that shared server. Edits made by one test stay in the shared
 * copy, so assertions use contains and only look for their own markers.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example on Mojarra 2.1 with annotation scan off: start, faces-config reload, reloaded bean
 * classes, pages and taglibs.
 */
public class ExampleTest {

  private static RunningExample example;

  @BeforeClass
  public static void start() throws Exception {
    example = new RunningExample("example");
    // A META-INF taglib in the class directory, and another at /META-INF/ in the web application.
    String taglib = "<facelet-taglib xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.0\">"
        + "<namespace>http://example/meta</namespace><function><function-name>f</function-name>"
        + "<function-class>java.lang.Math</function-class><function-signature>int %s(int)</function-signature>"
        + "</function></facelet-taglib>";
    // This class-directory copy binds f to Math.abs; the web-application copy below binds it to
    // Math.incrementExact, so the rendered number shows which file was read.
    Files.write(Files.createDirectories(example.classes.resolve("META-INF")).resolve("meta.taglib.xml"),
        String.format(taglib, "abs").getBytes());
    Files.write(Files.createDirectories(example.webapp.resolve("META-INF")).resolve("meta.taglib.xml"),
        String.format(taglib, "incrementExact").getBytes());
    // Declares the m prefix on the page by inserting it just before the existing ex namespace
    // attribute.
    example.edit("index.xhtml", "xmlns:ex=", "xmlns:m=\"http://example/meta\" xmlns:ex=");
    example.edit("index.xhtml", "<p>Phases", "<p>Function: #{m:f(-5)}</p><p>Phases");
    // Starts only after the taglibs and page edits are in place, so the first rendering already
    // includes them.
    example.start();
  }

  @AfterClass
  public static void stop() {
    example.close();
  }

  /**
   * Returns the word after "Bean: "; comparing it across two requests tells whether the same bean
   * instance served both.
   */
  private static String beanId(String page) {
    Matcher m = Pattern.compile("Bean: (\\w+)").matcher(page);
    assertTrue(page, m.find());
    return m.group(1);
  }

  @Test
  public void startsWithThePatchedMojarra() throws Exception {
    String page = example.get(RunningExample.session(), "index.xhtml");
    // A first, non-postback JSF request runs only Restore View and Render Response, so
    // PhaseCounter counts 2.
    assertTrue(page, page.contains("<p>Tag: tag says") && page.contains("Phases: 2"));
    String log = example.log();
    assertTrue(log, log.contains("LifecycleImplCBP patched com.sun.faces.lifecycle.LifecycleImpl"));
    assertTrue(log, log.contains("ApplicationAssociateCBP patched com.sun.faces.application.ApplicationAssociate"));
    // Any processor that could not patch its class would be reported with " failed on " in the
    // log.
    assertFalse(log, log.contains(" failed on "));
  }

  @Test
  public void editedFacesConfigReinitializesTheSessionBeanInPlace() throws Exception {
    HttpClient session = RunningExample.session();
    String before = example.get(session, "index.xhtml");
    // Counted before the edit so the assertion below is relative to reloads made by other tests.
    int reloads = example.count("Reloading configuration");
    example.edit("WEB-INF/faces-config.xml", "<value>Hello</value>", "<value>Howdy</value>");
    String after = example.get(session, "index.xhtml");
    assertTrue(after, after.contains("Greeting: Howdy") && after.contains("Phases: 2"));
    // Equal ids mean the session bean was reinitialized in place, not replaced by a new instance.
    assertEquals(beanId(before), beanId(after));
    // A further request must not reload again: the count rises by exactly one for one edit.
    example.get(session, "index.xhtml");
    assertEquals(reloads + 1, example.count("Reloading configuration"));
  }

  @Test
  public void reloadedBeanClassReinitializesTheSessionBean() throws Exception {
    HttpClient session = RunningExample.session();
    String before = example.get(session, "index.xhtml");
    assertTrue(before, before.contains("Origin: first"));
    Path source = Files.createTempDirectory("src").resolve("Greeter.java");
    Files.write(source, new String(Files.readAllBytes(Paths.get("src/main/java/example/Greeter.java")))
        .replace("origin = \"first\"", "origin = \"second\"").getBytes());
    example.compile(source);
    // Polls up to 100 times at 100 ms, about 10 s, for the host's reload message; on timeout it
    // falls through and the assertion below fails.
    for (int i = 0; i < 100 && !example.log().contains("Reloaded class example.Greeter"); i++) {
      Thread.sleep(100);
    }
    String after = example.get(session, "index.xhtml");
    assertTrue(after, after.contains("Origin: second"));
    assertEquals(beanId(before), beanId(after));
  }

  @Test
  public void editedPageShowsOnTheNextRequest() throws Exception {
    example.get(RunningExample.session(), "index.xhtml");
    example.edit("index.xhtml", "<p>Phases", "<p>Edited page</p><p>Phases");
    String page = example.get(RunningExample.session(), "index.xhtml");
    assertTrue(page, page.contains("Edited page"));
  }

  @Test
  public void editedTaglibIsUsedOnTheNextRequest() throws Exception {
    // The replacement tag file must exist before the taglib points at it.
    Files.write(example.webapp.resolve("WEB-INF/tags/bye.xhtml"),
        "<ui:composition xmlns:ui=\"http://java.sun.com/jsf/facelets\">tag says bye</ui:composition>".getBytes());
    example.edit("WEB-INF/example.taglib.xml", "tags/hello.xhtml", "tags/bye.xhtml");
    String page = example.get(RunningExample.session(), "index.xhtml");
    assertTrue(page, page.contains("Tag: tag says bye"));
  }

  @Test
  public void metaInfTaglibOfTheClassDirectoryIsReadFromTheServletContext() throws Exception {
    String page = example.get(RunningExample.session(), "index.xhtml");
    // incrementExact(-5) gives -4, while abs would give 5, so -4 shows the class-directory taglib
    // was resolved to the web-application copy through the servlet context.
    assertTrue(page, page.contains("Function: -4"));
  }
}
