/* Stand-in for the host's SDK: watches files and directory trees. isDirty is true once after a
 * watched file changes, or a file appears or vanishes under a watched directory. */
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class FileMonitorAdapter {

  private final Set<File> files = new LinkedHashSet<File>();
  private final Set<File> dirs = new LinkedHashSet<File>();
  private Map<File, String> seen = new HashMap<File, String>();

  public synchronized void addFile(File file) {
    if (file != null && files.add(file)) {
      seen.put(file, stamp(file));
    }
  }

  public synchronized void addRecursiveDir(File dir) {
    if (dir != null && dirs.add(dir)) {
      walk(dir, seen);
    }
  }

  public synchronized boolean isDirty() {
    Map<File, String> now = snapshot();
    boolean dirty = !now.equals(seen);
    seen = now;
    return dirty;
  }

  private Map<File, String> snapshot() {
    Map<File, String> result = new HashMap<File, String>();
    for (File f : files) {
      result.put(f, stamp(f));
    }
    for (File d : dirs) {
      walk(d, result);
    }
    return result;
  }

  private static void walk(File f, Map<File, String> result) {
    File[] children = f.listFiles();
    if (children == null) {
      result.put(f, stamp(f));
      return;
    }
    for (File c : children) {
      walk(c, result);
    }
  }

  private static String stamp(File f) {
    return f.exists() ? f.lastModified() + "/" + f.length() : "none";
  }
}
