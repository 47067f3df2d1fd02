/* Stand-in for the host's SDK: told of each class the host reloads. */
package org.zeroturnaround.javarebel;

public interface ClassEventListener {

  void onClassEvent(Class klass);
}
