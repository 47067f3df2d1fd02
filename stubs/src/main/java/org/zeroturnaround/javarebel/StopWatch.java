/* Stand-in for the host's SDK: times a named step and logs it at debug level when stopped. */
package org.zeroturnaround.javarebel;

public class StopWatch {

  private final Logger log;
  private final String name;
  private final long start = System.nanoTime();

  StopWatch(Logger log, String name) {
    this.log = log;
    this.name = name;
  }

  public void stop() {
    log.debug("{} took {} ms", name, (System.nanoTime() - start) / 1000000);
  }
}
