/*
 * Patches the application associate class so it implements JrApplicationAssociate: a reloader
 * field with a getter and setter, a generated clearState(FacesContext) and
 * getReinitializableBeanManager. The existence of particular members is used in place of a version
 * check. A compiler field marks JSF 2 and adds navigation and Facelet compiler resets. The fields
 * managedBeanFactoriesMap, requestServiced and responseRendered and the method getBeanManager each
 * switch on their own part of the generated code.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.application.JrApplicationAssociate;
import com.sun.faces.config.FacesConfigReloader;
import com.sun.faces.facelets.impl.JrFaceletFactory;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ApplicationAssociateCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  private static final String JR_LOG = "LoggerFactory.getLogger(\"Mojarra\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // imports
    cp.importPackage("javax.faces.context");
    // Imports let the generated method bodies use short names such as WebConfiguration,
    // BeanManager, ReinitializableBeanManager and MiscUtil.
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("com.sun.faces.mgbean");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // JrApplicationAssociate
    ctClass.addInterface(cp.get(JrApplicationAssociate.class.getName()));
    // reloader stays null until setFacesConfigReloader is called, so getFacesConfigReloader
    // returns null before that.
    ctClass.addField(new CtField(cp.get(FacesConfigReloader.class.getName()), "reloader", ctClass));
    ctClass.addMethod(CtNewMethod.make("public FacesConfigReloader getFacesConfigReloader() {"
      + "  return reloader;"
      + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setFacesConfigReloader(FacesConfigReloader fr) {"
      + "  reloader = fr;"
      + "}", ctClass));

    // ApplicationAssociate.clearState()
    boolean isJsf2 = isJsf2(ctClass);
    boolean hasRequestServicedField = hasRequestServicedField(ctClass);
    boolean hasResponseRenderedField = hasResponseRenderedField(ctClass);
    // The body is built up piece by piece. For example, a class with requestServiced and
    // managedBeanFactoriesMap but no responseRendered or compiler gets "requestServiced =
    // false;managedBeanFactoriesMap.clear(); caseListMap.clear(); wildcardMatchList.clear(); ".
    // With none of the fields present, clearState has an empty body.
    String methodBody = "";
    if (hasRequestServicedField) methodBody += "requestServiced = false;";
    if (hasResponseRenderedField) methodBody += "responseRendered = false;";
    String fieldName = "managedBeanFactoriesMap";
    try {
      // Only managedBeanFactoriesMap is checked; caseListMap and wildcardMatchList must exist
      // alongside it, or compiling clearState fails.
      ctClass.getDeclaredField(fieldName);
      methodBody += "managedBeanFactoriesMap.clear(); ";
      methodBody += "caseListMap.clear(); ";
      methodBody += "wildcardMatchList.clear(); ";
    } catch(NotFoundException e){
      log.info("Field '{}' not found", fieldName);
    }
    if (isJsf2) {
      methodBody += "  navigationMap.clear();";
      // context here is the FacesContext parameter of the generated clearState. The nested class
      // is written with '$' because that is how the Javassist compiler resolves inner classes.
      methodBody += "  WebConfiguration webConfig = WebConfiguration.getInstance(context.getExternalContext());";
      methodBody += "  if (!(webConfig.isOptionEnabled(WebConfiguration$BooleanWebContextInitParameter.DisableFaceletJSFViewHandler))) {";

      // A missing createCompiler is not caught here and ends process with NotFoundException. The
      // parameter count chooses between the two-argument form (application map and config) and the
      // one-argument form.
      CtMethod createCompiler = ctClass.getDeclaredMethod("createCompiler");
      if (createCompiler.getParameterTypes().length == 2) {
        methodBody += "    this.compiler = createCompiler(FacesContext.getCurrentInstance().getExternalContext().getApplicationMap(), webConfig);";
      } else {
        methodBody += "    this.compiler = createCompiler(webConfig);";
      }
      // The new compiler reaches the Facelet factory only when that factory implements
      // JrFaceletFactory.
      methodBody += "    if (this.faceletFactory instanceof " + JrFaceletFactory.class.getName() + ") {"
        + "      (( " + JrFaceletFactory.class.getName() + ")this.faceletFactory).setCompiler(this.compiler);"
        + "    }"
        + "  }";

    }
    ctClass.addMethod(CtNewMethod.make("public void clearState(FacesContext context) {" + methodBody + "}", ctClass));

    try {
      // Both branches add the same signature, so getReinitializableBeanManager always exists.
      // Without getBeanManager it returns null; with it, it returns the manager only when that
      // manager is reinitializable and otherwise logs a warning and returns null.
      ctClass.getDeclaredMethod("getBeanManager");
      ctClass.addMethod(
        CtNewMethod.make(
          "public Object getReinitializableBeanManager() {"
          + "  BeanManager bm = getBeanManager();"
          + "  if (bm instanceof ReinitializableBeanManager) {"
          + "    return bm;"
          + "  }"
          + JR_LOG + ".warn(\"BeanManager '{}' is not reinitializable\", MiscUtil.identityToString(bm));"
          + "  return null;"
          + "}",
        ctClass));
    } catch(NotFoundException e) {
      // no problem, just do not handle bean manager at all
      ctClass.addMethod(
        CtNewMethod.make(
          "public Object getReinitializableBeanManager() {"
          + "  return null;"
          + "}",
        ctClass));
    }
  }

  /**
   * Returns true when the class declares the field; otherwise logs at debug level and returns
   * false.
   */
  private boolean hasResponseRenderedField (CtClass ctClass) {
    String fieldName = "responseRendered";
    try {
      ctClass.getDeclaredField(fieldName);
      return true;
    } catch(NotFoundException e) {
      log.debug("ApplicationAssociate does not have '{}' field", fieldName);
      return false;
    }
  }

  private boolean hasRequestServicedField (CtClass ctClass) {
    String fieldName = "requestServiced";
    try {
      ctClass.getDeclaredField(fieldName);
      return true;
    } catch(NotFoundException e) {
      log.debug("ApplicationAssociate does not have '{}' field", fieldName);
      return false;
    }
  }

  /**
   * Logs its verdict at info level either way.
   */
  private boolean isJsf2(CtClass ctClass) {
    String compilerFieldName = "compiler"; // was introduced with JSF2
    try {
      ctClass.getDeclaredField(compilerFieldName);
      log.info("Field '{}' is present so JSF version is 2.0 or newer", compilerFieldName);
      return true;
    } catch (NotFoundException e) {
      log.info("Field '{}' is not present so JSF version is 1.2", compilerFieldName);
      return false;
    }
  }

}
