/* Stand-in for the host's SDK: a console logger. trace and debug print only when the setting
 * rebel.log asks for them (rebel.log=debug, or rebel.log=trace for both). */
package org.zeroturnaround.javarebel;

public class Logger {

  private static final String LEVEL = System.getProperty("rebel.log", "info");

  private final String name;

  Logger(String name) {
    this.name = name;
  }

  public boolean isTraceEnabled() {
    return "trace".equals(LEVEL);
  }

  public boolean isDebugEnabled() {
    return isTraceEnabled() || "debug".equals(LEVEL);
  }

  public void trace(String msg) { if (isTraceEnabled()) print("TRACE", msg, new Object[0]); }
  public void trace(String msg, Object arg) { if (isTraceEnabled()) print("TRACE", msg, new Object[] {arg}); }
  public void trace(String msg, Object[] args) { if (isTraceEnabled()) print("TRACE", msg, args); }

  public void debug(String msg) { if (isDebugEnabled()) print("DEBUG", msg, new Object[0]); }
  public void debug(String msg, Object arg) { if (isDebugEnabled()) print("DEBUG", msg, new Object[] {arg}); }
  public void debug(String msg, Object arg1, Object arg2) { if (isDebugEnabled()) print("DEBUG", msg, new Object[] {arg1, arg2}); }
  public void debug(String msg, Throwable t) { if (isDebugEnabled()) { print("DEBUG", msg, new Object[0]); t.printStackTrace(System.out); } }

  public void info(String msg) { print("INFO", msg, new Object[0]); }
  public void info(String msg, Object arg) { print("INFO", msg, new Object[] {arg}); }
  public void info(String msg, Object arg1, Object arg2) { print("INFO", msg, new Object[] {arg1, arg2}); }

  public void warn(String msg) { print("WARN", msg, new Object[0]); }
  public void warn(String msg, Object arg) { print("WARN", msg, new Object[] {arg}); }

  public void error(Throwable t) { error(String.valueOf(t), t); }
  public void error(String msg, Throwable t) { print("ERROR", msg, new Object[0]); t.printStackTrace(System.out); }

  /** Always shown, as a message for the user. */
  public void echo(String msg) { System.out.println("Host: " + msg); }
  public void errorEcho(String msg) { System.out.println("Host: ERROR " + msg); }

  /** A stop watch that logs its time at debug level, or null when debug is off. */
  public StopWatch createStopWatch(String name) {
    return isDebugEnabled() ? new StopWatch(this, name) : null;
  }

  /** Puts each argument in place of the next "{}". */
  private void print(String level, String msg, Object[] args) {
    StringBuilder sb = new StringBuilder();
    int from = 0;
    for (int i = 0; i < args.length; i++) {
      int p = msg.indexOf("{}", from);
      if (p == -1) break;
      sb.append(msg, from, p).append(args[i]);
      from = p + 2;
    }
    sb.append(msg.substring(from));
    System.out.println("Host [" + name + "] " + level + " " + sb);
  }
}
