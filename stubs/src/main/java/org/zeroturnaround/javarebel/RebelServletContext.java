/* Stand-in for the host's SDK: the servlet context type the host gives the container's context
 * implementation (the stand-in agent adds it to Tomcat's context facade). */
package org.zeroturnaround.javarebel;

import javax.servlet.ServletContext;

public interface RebelServletContext extends ServletContext {
}
