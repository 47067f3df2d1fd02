/*
 * Adds JrLifecycle to a lifecycle class and makes execute first call FacesConfigReloader.reload
 * with the lifecycle and execute's first argument. It also adds clearState, which replaces the
 * listeners field with a filtered copy built by getClearedArrayList. That helper is public and
 * static because the generated code calls it through this class's name.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.lifecycle.JrLifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class LifecycleImplCBP extends JavassistClassBytecodeProcessor {


  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    // *** Setup

    cp.importPackage("java.util.concurrent");
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    
    // *** Implementing new interface.

    ctClass.addInterface(cp.get(JrLifecycle.class.getName()));
    
    // *** Hook into execute() method to implement check for modified xml files.

    ctClass.getDeclaredMethod("execute")
            .insertBefore("FacesConfigReloader.reload((" + JrLifecycle.class.getName() + ")$0, $1);");


    // *** Add clearState() that replaces listeners with a filtered CopyOnWriteArrayList

     CtMethod makeCt = CtNewMethod.make("public void clearState() {" +
             "  listeners = " + this.getClass().getName() + ".getClearedArrayList(listeners);" +
             "}", ctClass);
    
    ctClass.addMethod(makeCt);

  }
  
  /**
   * Copies oldList to an array first and builds a new list from that snapshot, keeping only
   * listeners whose class name has the prefix. For example, [com.foo.A,
   * org.apache.myfaces.extensions.cdi.jsf.B] yields [B]; oldList itself is not changed.
   */
  public static CopyOnWriteArrayList getClearedArrayList(List oldList){
    CopyOnWriteArrayList list = new CopyOnWriteArrayList();
    Object[] arr = oldList.toArray(new Object[oldList.size()]);
    for (int i = 0; i < arr.length; i++) {
      Object listener = arr[i];
      // keep only the MyFaces CDI extension listeners
      if (listener.getClass().getName().startsWith("org.apache.myfaces.extensions.cdi.jsf")) {
        list.add(listener);
      }
    }
    return list;
  }
  
}
