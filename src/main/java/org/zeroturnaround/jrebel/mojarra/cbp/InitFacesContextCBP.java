/*
 * Makes the patched class implement JrInitFacesContext by adding setToCurrentInstance, which
 * registers the instance as the calling thread's current FacesContext.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.application.JrInitFacesContext;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class InitFacesContextCBP extends JavassistClassBytecodeProcessor {
 
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        
    // *** Setup
    cp.importPackage("javax.faces.context");
    
    // *** Implementing JrInitFacesContext interface.
    ctClass.addInterface(cp.get(JrInitFacesContext.class.getName()));
    
    // *** Adding method of JrInitFacesContext interface:
    CtMethod makeCt = CtNewMethod.make("" +
      "public void setToCurrentInstance() {" +
      "  FacesContext.setCurrentInstance(this);" +
      "}", ctClass);
    // Without this method, the class would not provide the method of the interface it now
    // declares.
    ctClass.addMethod(makeCt);
    
  }
  

}
