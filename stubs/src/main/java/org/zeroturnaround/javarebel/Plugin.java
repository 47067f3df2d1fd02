/* Stand-in for the host's SDK: the start class of a plug-in, which the host calls once at start. */
package org.zeroturnaround.javarebel;

public interface Plugin {

  void preinit();
}
