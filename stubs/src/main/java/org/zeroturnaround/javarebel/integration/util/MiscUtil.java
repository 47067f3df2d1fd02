/* Stand-in for the host's SDK: small helpers. */
package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {

  /** The class name and identity hash of o, as Object.toString would give them. */
  public static String identityToString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }
}
