package example;

import static org.junit.Assert.assertTrue;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The example with annotation scan on: annotated classes that live only in the host's class
 * directory are found, and a new one resolves after the next request.
 */
public class AnnotationScanTest {

  @Test
  public void annotatedClassesInTheClassDirectoryAreFound() throws Exception {
    // The setting is passed to run.sh as a JVM option. Without it MojarraPlugin registers no
    // scanner processors and "annotated" is never found.
    try (RunningExample example = new RunningExample("example").start("-Drebel.mojarra.annotation_scan=true")) {
      HttpClient session = RunningExample.session();
      String page = example.get(session, "index.xhtml");
      assertTrue(page, page.contains("Annotated: annotated bean"));

      Path source = Files.createTempDirectory("src").resolve("Second.java");
      Files.write(source, ("package example;"
          + "@javax.faces.bean.ManagedBean(name = \"second\")"
          + "public class Second { public String getMessage() { return \"second bean\"; } }").getBytes());
      // Compiled into the copied class directory of the running process, not into the build
      // output.
      example.compile(source);
      // Inserted before "<p>Phases", so the page only resolves if "second" was found without a
      // restart.
      example.edit("index.xhtml", "<p>Phases", "<p>Second: #{second.message}</p><p>Phases");
      page = example.get(session, "index.xhtml");
      assertTrue(page, page.contains("Second: second bean"));
    }
  }
}
