/*
 * Starts example12 in its own RunningExample, closed by try-with-resources. It checks that a
 * faces-config value edited under the running server shows in the same session, and that the log
 * reports a configuration reload.
 */
package example12;

import static org.junit.Assert.assertTrue;

import example.RunningExample;

import java.net.http.HttpClient;

import org.junit.Test;

/**
 * The example on Mojarra 1.2_04: an edited faces-config.xml is parsed again on the next request.
 */
public class Example12Test {

  @Test
  public void editedFacesConfigShowsInTheSameSession() throws Exception {
    try (RunningExample example = new RunningExample("example12").start()) {
      HttpClient session = RunningExample.session();
      String page = example.get(session, "index.jsf");
      assertTrue(page, page.contains("Greeting: Hello"));
      example.edit("WEB-INF/faces-config.xml", "<value>Hello</value>", "<value>Howdy</value>");
      page = example.get(session, "index.jsf");
      assertTrue(page, page.contains("Greeting: Howdy"));
      assertTrue(example.log().contains("Reloading configuration..."));
    }
  }
}
