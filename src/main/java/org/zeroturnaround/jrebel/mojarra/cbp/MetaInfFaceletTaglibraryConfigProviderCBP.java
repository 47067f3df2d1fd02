package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.FacesConfigReloader;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class MetaInfFaceletTaglibraryConfigProviderCBP extends JavassistClassBytecodeProcessor {
  
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    // Passing servlet context to FacesConfigReloader yet one level deeper.
    
    // *** Patching pruneURLs.
    
    try {
      // While a reload is running, an empty pruned result (an unmodifiable empty list) is replaced
      // by a new ArrayList, to which getResources can add the WEB-INF/classes taglibs.
      // Releases without pruneURLs skip this step.
      ctClass.getDeclaredMethod("pruneURLs")
          .insertAfter("" +
            "if (" + FacesConfigReloader.class.getName() + ".isReloading() && $_.isEmpty()) {" +
            "  $_ = new java.util.ArrayList($_);" +
            "}");
    } catch (NotFoundException e) {
      // ignore.
    }
    
    // *** Patching getResources() to pass servlet context.

    CtMethod method = ctClass.getDeclaredMethod("getResources");
    // The original body is kept as __getResources. The new body delegates to it with the same
    // arguments ($$).
    CtMethod copyMethod = CtNewMethod.copy(method, "__" + method.getName(), ctClass, null);
    ctClass.addMethod(copyMethod);
    
    // The servlet context is visible to FacesConfigReloader only for the duration of the call. The
    // finally block clears it even when the call throws. The cast requires the first argument to
    // be a RebelServletContext.
    method.setBody("{" +
      "  try {" +
      "    " + FacesConfigReloader.class.getName() + ".setServletContext((" + RebelServletContext.class.getName() + ")$1);" +
      "    return " + copyMethod.getName() + "($$);" +
      "  } finally {" +
      "    " + FacesConfigReloader.class.getName() + ".setServletContext(null);" +
      "  }" +
      "}");
    
  }
  
}
