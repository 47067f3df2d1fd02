package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.renderkit.JrRenderKitFactory;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes RenderKitFactoryImpl a JrRenderKitFactory. jrClear leaves it as its constructor does, with
 * only the basic HTML render kit, whose renderers the configuration registers again.
 */
public class RenderKitFactoryImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrRenderKitFactory.class.getName()));
    // The names are fully qualified because nothing is imported into the pool. renderKits and
    // addRenderKit must exist on the patched class, or compiling this method fails.
    ctClass.addMethod(CtNewMethod.make("public void jrClear() {"
      + "  renderKits.clear();"
      + "  addRenderKit(javax.faces.render.RenderKitFactory.HTML_BASIC_RENDER_KIT, new com.sun.faces.renderkit.RenderKitImpl());"
      + "}", ctClass));
  }
}
