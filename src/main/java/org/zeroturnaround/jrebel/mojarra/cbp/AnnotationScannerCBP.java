/*
 * Rewrites an annotation scanner class at load time with Javassist so that it also scans classes
 * from extra directories and ignores matched entries that are not real JAR files. process first
 * makes sure the class has an sc field holding the ServletContext, because the code appended to
 * processClasspath reads this.sc. It then patches processClasspath and, after that,
 * processWebInfClasses. If either method is missing, the patching stops and the lookup that failed
 * is logged at debug level.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.JrClassFile;
import com.sun.faces.config.JrDirScanner;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AnnotationScannerCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  /**
   * Source text spliced into the injected code, so that the patched class fetches its own logger;
   * the private static log field of this processor is not reachable from there.
   */
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Mojarra\")";

  /**
   * Used only in the debug message logged when an expected method is missing.
   */
  private String jsfVersion;

  public AnnotationScannerCBP(String jsfVersion) {
    super();
    this.jsfVersion = jsfVersion;
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as URL, File and
    // JarURLConnection without full qualification.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    // The processClasspath patch reads this.sc. A scanner without such a field gets one, set from
    // its constructor's ServletContext.
    try {
      ctClass.getField("sc");
    } catch (NotFoundException e) {
      ctClass.addField(CtField.make("private javax.servlet.ServletContext sc;", ctClass));
      // Only constructors whose first parameter is a ServletContext copy it into sc; objects built
      // through other constructors keep sc as null.
      for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
        CtClass[] params = constructor.getParameterTypes();
        if (params.length > 0 && params[0].getName().equals("javax.servlet.ServletContext")) {
          constructor.insertAfter("this.sc = $1;");
        }
      }
    }

    String methodName = "processClasspath";
    try {
      CtMethod method = ctClass.getDeclaredMethod(methodName);
      // Also scan classes found in JRebel directories
      method.insertAfter(JrDirScanner.class.getName() + ".findClasses(this.sc, $1, $2, (" + JrClassFile.class.getName() + ")classFileScanner);");
      // Ignore matched entries that are not real JAR files
      method.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Every call named matches inside processClasspath is rewritten, and the replacement
          // calls group(int) on the receiver, as a regex Matcher allows.
          if (m.getMethodName().equals("matches")) {
            // The original match still runs; a hit is then rejected when the character right after
            // group(1) in the full match is an underscore, e.g. group(1) "file:/lib/a.jar" and
            // group(0) "file:/lib/a.jar_x" give '_' at index 15, so the result becomes false. With
            // rebel.enable_test_hacks set, the path is also opened as "jar:...!/" and rejected if
            // the resolved jar file is a directory.
            m.replace("boolean result = $proceed($$);"
              + "if (result) {"
              + "  String jarPath = $0.group(1);"
              + "  String fullUri = $0.group(0);"
              + "  if (jarPath.length() < fullUri.length() && fullUri.charAt(jarPath.length()) == '_') {"
              + JR_LOG + ".warn(\"Jar \" + jarPath + \" is not a JAR file, ignoring it\");"
              + "    result = false;"
              + "  } else if (ConfigurationFactory.getInstance().getBoolean(\"rebel.enable_test_hacks\")) {"
              + "    if (!jarPath.startsWith(\"jar:\")) {"
              + "      jarPath = \"jar:\" + jarPath;"
              + "    }"
              + "    URL u = new URL(jarPath + \"!/\");"
              + "    JarURLConnection uc = (JarURLConnection) u.openConnection();"
              + "    URL jarFileUrl = ResourceUtils.extractJarFileURL(uc.getJarFileURL());"
              + "    File jarFile = ResourceUtils.getFile(jarFileUrl);"
              + "    if (jarFile.isDirectory()) result = false;"
              + "  }"
              +"}"
              + "$_ = result;");
          }
        }
      });

      methodName = "processWebInfClasses";
      // Resolving both parameter types selects the exact processWebInfClasses(ServletContext, Set)
      // overload.
      CtClass[] params = cp.get(new String[] {"javax.servlet.ServletContext", "java.util.Set"});
      method = ctClass.getDeclaredMethod(methodName, params);
      // Also scan classes found in JRebel directories
      method.insertAfter(JrDirScanner.class.getName() + ".findClassesInJrebelDirs($1, $2, (" + JrClassFile.class.getName() + ")classFileScanner);");
    } catch (NotFoundException e) {
      // methodName names the lookup that failed; if only processWebInfClasses is missing, the
      // processClasspath patch is already in place and stays.
      log.debug("Method '{}' was not found, looks like it is not JSF {}", methodName, this.jsfVersion);
    }
  }


}
