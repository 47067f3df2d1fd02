package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.ReinitalizableConfigManager;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes ConfigManager a ReinitalizableConfigManager, creates the context's reloader from the
 * configuration documents initialize reads, and drops it on destroy.
 */
public class ConfigManagerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist compiles the method bodies below against these imports, so ServletContext, List,
    // ArrayList and FacesConfigReloader need no package names there.
    cp.importPackage("java.util");
    cp.importPackage("javax.servlet");
    cp.importPackage("com.sun.faces.config");

    ctClass.addInterface(cp.get(ReinitalizableConfigManager.class.getName()));
    // initialize does nothing for a context it has already initialized.
    ctClass.addMethod(CtNewMethod.make("public void reinitialize(ServletContext sc) {"
      + "  initializedContexts.remove(sc);"
      + "  initialize(sc);"
      + "}", ctClass));

    // Once the faces-config documents are processed, the application associate exists and the
    // reloader is created with their source URIs. Later calls find it and do nothing.
    ctClass.getDeclaredMethod("initialize").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Every call named process inside initialize is matched. The replacement takes its first
        // argument as the servlet context and its second as an array whose elements have
        // getSourceURI.
        if (m.getMethodName().equals("process")) {
          m.replace("{"
            + "  $proceed($$);"
            + "  List uris = new ArrayList();"
            + "  for (int i = 0; i < $2.length; i++) {"
            + "    uris.add($2[i].getSourceURI());"
            + "  }"
            + "  FacesConfigReloader.create($1, uris);"
            + "}");
        }
      }
    });

    // This runs before destroy's own code, so the reloader is dropped even when that code throws.
    ctClass.getDeclaredMethod("destroy").insertBefore("FacesConfigReloader.destroy($1);");
  }
}
