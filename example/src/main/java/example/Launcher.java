package example;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;

/**
 * Starts the web application in the directory given as argument on embedded Tomcat, on localhost
 * and the port of the setting example.port (8080 when unset), with Tomcat's resource cache off.
 */
public class Launcher {

  public static void main(String[] args) throws Exception {
    // Read from the system property, e.g. -Dexample.port=9090. RunningExample chooses a free port
    // for each run.
    int port = Integer.getInteger("example.port", 8080);
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(Files.createTempDirectory("example-tomcat").toString());
    tomcat.setHostname("localhost");
    tomcat.setPort(port);
    // Binds the connector to loopback only, matching the hostname above.
    tomcat.getConnector().setProperty("address", "localhost");
    // Empty context path makes the application the root, so pages are served as /index.xhtml.
    Context context = tomcat.addWebapp("", new File(args[0]).getAbsolutePath());
    // Tomcat's resource cache would serve edited files late.
    StandardRoot resources = new StandardRoot(context);
    resources.setCachingAllowed(false);
    context.setResources(resources);
    tomcat.start();
    // RunningExample waits for "Example started" in the log before sending requests.
    System.out.println("Example started on http://localhost:" + port + "/");
    // Blocks main until the server is shut down.
    tomcat.getServer().await();
  }
}
