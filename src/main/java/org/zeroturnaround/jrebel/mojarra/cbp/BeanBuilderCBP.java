/*
 * Makes the bean builder implement BeanRebuilder. The added rebuild method reruns injectResources,
 * buildBean and invokePostConstruct on an existing bean, in that order, and beanInfo loses its
 * final modifier.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.mgbean.BeanRebuilder;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanBuilderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("javax.faces.context");
    cp.importPackage("com.sun.faces.spi");
    ctClass.addInterface(cp.get(BeanRebuilder.class.getName()));
    CtField beanInfoField = ctClass.getDeclaredField("beanInfo");
    // Clearing FINAL lets code outside the constructors reassign beanInfo. If the field is
    // missing, NotFoundException ends process.
    beanInfoField.setModifiers(beanInfoField.getModifiers() & ~Modifier.FINAL);
    ctClass.addMethod(CtNewMethod.make("public void rebuild(Object bean, InjectionProvider injectionProvider, FacesContext context) {"
      + "  injectResources(bean, injectionProvider);"
      + "  buildBean(bean, context);"
      + "  invokePostConstruct(bean, injectionProvider);"
      + "}", ctClass));
  }
}
