/*
 * Each instance owns temporary copies of one example's web application and compiled classes, made
 * when it is constructed. start launches run.sh with those copies and a free port passed in the
 * environment, writes all output to a temporary log, and returns once the log says the example
 * started. get, edit, compile and count then work on the copies and that log, so tests can change
 * files under a live server without touching the sources. close stops the process and is safe to
 * call when start never ran.
 */
package example;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * An example application started with run.sh, on copies of its web application and class
 * directory that a test may edit.
 */
public class RunningExample implements AutoCloseable {

  public final Path webapp;
  public final Path classes;
  private final Path dir;
  private final String example;
  private Path log;
  private Process process;
  private int port;

  public RunningExample(String example) throws Exception {
    this.example = example;
    // Resolved against the working directory, so tests must run from a module that sits beside the
    // example; "example12" run from example12 gives ../example12.
    dir = Paths.get("..", example).toAbsolutePath().normalize();
    webapp = copy(dir.resolve("src/main/webapp"));
    classes = copy(dir.resolve("target/classes"));
  }

  public RunningExample start(String... jvmOptions) throws Exception {
    log = Files.createTempFile("example", ".log");
    // Port 0 lets the system pick a free port; the socket is closed at once so the child can bind
    // it.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    // run.sh sits one level above the example directory; the extra JVM options follow the example
    // name.
    List<String> command = new ArrayList<>(Arrays.asList("sh", dir.resolve("../run.sh").toString(), example));
    command.addAll(Arrays.asList(jvmOptions));
    // Standard error goes into the same file, so log() and count() see both streams.
    ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile());
    pb.environment().put("PORT", String.valueOf(port));
    pb.environment().put("WEBAPP", webapp.toString());
    pb.environment().put("CLASSES", classes.toString());
    process = pb.start();
    // Waits up to 600 × 100 ms, about 60 s; a dead process fails fast with its log, while a
    // timeout just returns.
    for (int i = 0; i < 600 && !log().contains("Example started"); i++) {
      if (!process.isAlive()) {
        throw new IllegalStateException("Example did not start:\n" + log());
      }
      Thread.sleep(100);
    }
    return this;
  }

  private static Path copy(Path from) throws IOException {
    Path to = Files.createTempDirectory("example");
    try (Stream<Path> files = Files.walk(from)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        // Files.walk visits a directory before its entries, so each target directory exists before
        // files are copied into it.
        Path target = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(target);
        } else {
          Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    return to;
  }

  public String log() throws IOException {
    // Reads the whole log again on each call, so callers always see the latest output.
    return new String(Files.readAllBytes(log));
  }

  /** A client that keeps its own session. */
  public static HttpClient session() {
    // Each client keeps its own cookies, so repeated requests with one client share a server
    // session.
    return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
  }

  public String get(HttpClient client, String page) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/" + page)).build();
    return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
  }

  /** Replaces text in a file of the running web application. */
  public void edit(String file, String from, String to) throws IOException {
    Path p = webapp.resolve(file);
    // Replaces every occurrence; if from is absent, the file is rewritten unchanged.
    Files.write(p, new String(Files.readAllBytes(p)).replace(from, to).getBytes());
  }

  /** Compiles a source file into the class directory, against the example's class path. */
  public void compile(Path source) throws Exception {
    // The class path file is read relative to the working directory and joined with ':', a Unix
    // separator; the copied classes come last so the new source can use the example's own classes.
    String cp = new String(Files.readAllBytes(Paths.get("target/classpath.txt"))).trim() + ":" + classes;
    // Null streams let the compiler use the standard streams; a non-zero result means compilation
    // failed.
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", classes.toString(), source.toString()) != 0) {
      throw new IllegalStateException("Could not compile " + source);
    }
  }

  public int count(String text) throws IOException {
    // Limit -1 keeps trailing empty pieces, so pieces minus one counts matches: "aXbX" split on X
    // gives three pieces, count 2.
    return log().split(java.util.regex.Pattern.quote(text), -1).length - 1;
  }

  @Override
  public void close() {
    if (process != null) {
      process.destroy();
    }
  }
}
