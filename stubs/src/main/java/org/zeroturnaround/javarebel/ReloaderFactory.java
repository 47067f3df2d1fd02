/* Stand-in for the host's SDK: where plug-ins register for reports of reloaded classes. */
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReloaderFactory {

  private static final ReloaderFactory INSTANCE = new ReloaderFactory();

  private final List<ClassEventListener> listeners = new CopyOnWriteArrayList<ClassEventListener>();

  public static ReloaderFactory getInstance() {
    return INSTANCE;
  }

  public void addClassReloadListener(ClassEventListener listener) {
    listeners.add(listener);
  }

  /** Called by the host after it has reloaded klass. */
  void fireReloaded(Class klass) {
    for (ClassEventListener l : listeners) {
      l.onClassEvent(klass);
    }
  }
}
