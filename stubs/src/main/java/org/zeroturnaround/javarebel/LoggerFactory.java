/* Stand-in for the host's SDK: hands out console loggers by name. */
package org.zeroturnaround.javarebel;

public class LoggerFactory {

  public static Logger getLogger(String name) {
    return new Logger(name);
  }
}
