/* Stand-in for the host's SDK: per-thread, per-key enter/exit counters. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

public class MonitorUtil {

  private static final ThreadLocal<Map<String, Integer>> depth = new ThreadLocal<Map<String, Integer>>() {
    protected Map<String, Integer> initialValue() {
      return new HashMap<String, Integer>();
    }
  };

  public static void enter(String key) {
    depth.get().put(key, count(key) + 1);
  }

  public static void exit(String key) {
    int n = count(key) - 1;
    if (n > 0) {
      depth.get().put(key, n);
    } else {
      depth.get().remove(key);
    }
  }

  public static boolean isActive(String key) {
    return count(key) > 0;
  }

  private static int count(String key) {
    Integer n = depth.get().get(key);
    return n == null ? 0 : n;
  }
}
