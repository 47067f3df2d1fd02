package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.FacesConfigReloader;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Patches the facelets class-path search: paths found in a class-path directory are replaced by
 * the URLs the servlet context resolves, and results are recorded per class loader.
 */
public class ClasspathCBP extends JavassistClassBytecodeProcessor {

  /**
   * The name is spliced into javassist source strings, so it must be the fully qualified name.
   */
  private static final String FCR = FacesConfigReloader.class.getName();

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("java.util");

    // The three-argument search: loader, prefix and suffix.
    CtMethod method = ctClass.getDeclaredMethod("search",
      cp.get(new String[] {ClassLoader.class.getName(), String.class.getName(), String.class.getName()}));
    // prefix and url are search's own parameter and local variable, read through the class's
    // debug information.
    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // searchDir fills its first argument. The copy made before the call lets replaceRebelPaths
        // see that set both before and after the call.
        if (m.getMethodName().equals("searchDir")) {
          m.replace("{"
            + "  Set before = new HashSet($1);"
            + "  $_ = $proceed($$);"
            + "  " + FCR + ".replaceRebelPaths(before, $1, prefix, url);"
            + "}");
        }
      }
    });

    // Copied after instrumenting and before setBody, so the copy keeps the patched search body and
    // the new body can call it. In the other order the replacement would call itself or skip the
    // patch.
    CtMethod copyMethod = CtNewMethod.copy(method, "__" + method.getName(), ctClass, null);
    ctClass.addMethod(copyMethod);
    // While a reload runs, the result recorded for the same loader, prefix and suffix is returned
    // instead of a new search.
    method.setBody("{"
      + "  if (" + FCR + ".isReloading()) {"
      + "    URL[] recorded = " + FCR + ".getScanResults($1, $2, $3);"
      + "    if (recorded != null) {"
      + "      return recorded;"
      + "    }"
      + "  }"
      + "  URL[] urls = " + copyMethod.getName() + "($$);"
      + "  " + FCR + ".recordScanResults($1, $2, $3, urls);"
      + "  return urls;"
      + "}");
  }
}
