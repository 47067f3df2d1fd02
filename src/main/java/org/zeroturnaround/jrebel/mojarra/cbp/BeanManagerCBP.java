package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.mgbean.BeanTracker;
import com.sun.faces.mgbean.ReinitializableBeanManager;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes BeanManager a ReinitializableBeanManager that tracks the beans it creates and hears of the
 * classes the host reloads.
 */
public class BeanManagerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings below use short names such as Map, Iterator,
    // FacesContext, BeanBuilder and ReloaderFactory.
    cp.importPackage("java.util");
    cp.importPackage("javax.faces.context");
    cp.importPackage("com.sun.faces.mgbean");
    cp.importPackage("org.zeroturnaround.javarebel");

    // Besides the interface, the methods below are added to BeanManager itself, so they can reach
    // its fields.
    ctClass.addInterface(cp.get(ReinitializableBeanManager.class.getName()));
    ctClass.addField(new CtField(cp.get(BeanTracker.class.getName()), "beanTracker", ctClass), "new BeanTracker()");
    // Only the constructors that call super, so a delegating constructor registers no second time.
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      if (constructor.callsSuper()) {
        // Registers the tracker once per manager, so the manager hears of every class the host
        // reloads.
        constructor.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(beanTracker);");
      }
    }
    // $_ is the bean createAndPush returns and $1 is its name. A null result is ignored by the
    // tracker.
    ctClass.getDeclaredMethod("createAndPush").insertAfter("beanTracker.add($_, $1);");

    ctClass.addMethod(CtNewMethod.make("public BeanTracker getBeanTracker() {"
      + "  return beanTracker;"
      + "}", ctClass));
    // Clears BeanManager's own maps managedBeans and eagerBeans.
    ctClass.addMethod(CtNewMethod.make("public void clearState() {"
      + "  managedBeans.clear();"
      + "  eagerBeans.clear();"
      + "}", ctClass));
    // The builder registered now for the name, so the bean gets the current configuration. As in
    // create, a builder not yet processed is processed first.
    ctClass.addMethod(CtNewMethod.make("public void reinitializeBean(String name, Object bean, FacesContext context) {"
      + "  BeanBuilder builder = getBuilder(name);"
      + "  if (builder instanceof BeanRebuilder) {"
      + "    if (!builder.isBaked()) {"
      + "      preProcessBean(name, builder);"
      + "    }"
      + "    ((BeanRebuilder) builder).rebuild(bean, injectionProvider, context);"
      + "  }"
      + "}", ctClass));
    // takeDirtyBeans returns a copy and forgets the classes, so each reload reinitializes a bean
    // once. The current thread's FacesContext is used.
    ctClass.addMethod(CtNewMethod.make("public void processDirtyClasses() {"
      + "  Map beans = beanTracker.takeDirtyBeans();"
      + "  for (Iterator i = beans.keySet().iterator(); i.hasNext(); ) {"
      + "    Object bean = i.next();"
      + "    reinitializeBean((String) beans.get(bean), bean, FacesContext.getCurrentInstance());"
      + "  }"
      + "}", ctClass));
  }
}
