/*
 * Overrides the Facelets default refresh period with MojarraPlugin.REFRESH_PERIOD_SEC at the end
 * of each WebConfiguration constructor that takes a ServletContext. If the enum constant is
 * absent, the class stays unchanged and a debug message is logged.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.mojarra.MojarraPlugin;

public class WebConfigurationCBP extends JavassistClassBytecodeProcessor {
  
  
  private static final Logger log = LoggerFactory.getLogger("Mojarra");
  
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("com.sun.faces.config");

    // *** Override refresh period value
    
    try {
      CtClass initParamClass = cp.get("com.sun.faces.config.WebConfiguration$WebContextInitParameter");
      // Throws NotFoundException when the constant is absent, which jumps to the catch before any
      // constructor is touched.
      initParamClass.getDeclaredField("FaceletsDefaultRefreshPeriod"); // test for presence
      
      for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
        // Only constructors with exactly one ServletContext parameter are patched.
        if (constructor.getParameterTypes().length == 1 &&
            constructor.getParameterTypes()[0].getName().equals("javax.servlet.ServletContext")) {
          // insertAfter runs at the end of the constructor, so the override replaces whatever
          // value the constructor read; the value is embedded as a string literal.
          constructor.insertAfter("overrideContextInitParameter(WebConfiguration$WebContextInitParameter.FaceletsDefaultRefreshPeriod, \"" + MojarraPlugin.REFRESH_PERIOD_SEC + "\");");
        }
      }
    } catch (NotFoundException nfe) {
      log.debug("Not patching WebConfiguration constructor. Refresh period is not overridden.");
    }
    
  }
  
}
