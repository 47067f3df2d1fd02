/*
 * Rewrites a JSF configure listener class with Javassist so its configuration can be rebuilt while
 * the application runs. process first empties initConfigMonitoring and reload. It then copies
 * parse to __parse and makes parse record each URL in a new __urls list. It adds
 * JrConfigureListener and a reinitialize(ServletContext) method that re-parses those URLs through
 * __parse, and hooks contextInitialized and configure. The package imports registered at the start
 * let the injected source strings use short class names, so they must come before any code is
 * compiled.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.JrConfigureListener;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ConfigureListenerCBP extends JavassistClassBytecodeProcessor {
  
  
  /**
   * Used only to report target members that are absent from the class being patched.
   */
  private static final Logger log = LoggerFactory.getLogger("Mojarra");
  
  
  private static final String JR_LOGGER = "LoggerFactory.getLogger(\"Mojarra\")";
  
  
  /**
   * An absent target method is logged rather than thrown, so older listener classes still load; a
   * CannotCompileException from the injected source propagates to the caller.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    // *** Setup
    
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("com.sun.faces.config.beans");
    cp.importPackage("com.sun.org.apache.commons.digester");
    cp.importPackage("java.util");
    cp.importPackage("javax.servlet");
    cp.importPackage("javax.faces.context");

    // Lets the generated fallback reinitialize body compile its short LoggerFactory reference.
    cp.importPackage("org.zeroturnaround.javarebel");
    
    
    // *** Disable standard reload mechanisms available in JSF 1.2
    
    disableStandardReloading(ctClass);
    
    
    // *** Setup the listener so that it will save list of xml files to reload
    // *** (__urls), add hook to instantiate FacesConfigReloader2 and
    // *** implement JrConfigureListener with a reinitialize() method.
    
    enableReinitialization(cp, ctClass);

  }
    
  /**
   * All steps share one try block, so a NotFoundException at any lookup skips every later step and
   * is logged only at trace level.
   */
  private void enableReinitialization(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    String methodName = "parse";

    try {
      CtMethod originalMethod = ctClass.getDeclaredMethod(methodName);
      // The copy is taken before parse gets the URL-recording line, so __parse keeps the
      // unmodified body. reinitialize calls __parse so that re-parsing does not append to __urls
      // while it is iterating that list.
      CtMethod copyMethod = CtNewMethod.copy(originalMethod, "__" + methodName, ctClass, null);
      ctClass.addMethod(copyMethod);

      // private List __urls;
      CtField field = CtField.make("private java.util.List __urls;", ctClass);
      // The initializer is placed in the constructors, so the list exists before any parse call on
      // the instance.
      ctClass.addField(field, "__urls = new java.util.ArrayList()");

      // __urls.add(url);
      originalMethod.insertBefore("this.__urls.add(url);");

      // Needed before contextInitialized is hooked, because the injected call casts $0 to
      // JrConfigureListener.
      ctClass.addInterface(cp.get(JrConfigureListener.class.getName()));
      
      methodName = "contextInitialized";
      CtMethod ciMethod = ctClass.getDeclaredMethod(methodName);
      // insertAfter runs on normal return from the original body, when __urls already holds every
      // URL parsed during startup; $0 is the listener itself.
      ciMethod.insertAfter("FacesConfigReloader2.create(sce.getServletContext(), __urls, (JrConfigureListener) $0);");

      addReinitializeMethod(ctClass, cp);
      
      // Remove objects with the same names as the configured beans from the
      // application and session scope before configuring them.
      
      CtClass[] params = cp.get(new String[] {"com.sun.faces.config.beans.ManagedBeanBean[]"});
      // Looks up the configure overload that takes a ManagedBeanBean[], whose parameter the
      // injected code reads as config.
      CtMethod method = ctClass.getDeclaredMethod("configure", params);

      // Each configured bean name is removed from both scopes, so the next lookup creates a fresh
      // instance. For example, a bean named user drops any stored user object. With no current
      // FacesContext nothing is removed.
      method.insertBefore("" +
          "FacesContext context = FacesContext.getCurrentInstance();" +
          "if (context != null) {" +
          "  Map applicationMap = context.getExternalContext().getApplicationMap();" +
          "  Map sessionMap = context.getExternalContext().getSessionMap();" +
          "  for (int i = 0; i < config.length; i++) {" +
          "    String beanName = config[i].getManagedBeanName();" +
          "    if (applicationMap != null) {" +
          "      applicationMap.remove(beanName);" +
          "    }" +
          "    if (sessionMap != null) {" +
          "      sessionMap.remove(beanName);" +
          "    }" +
          "  }" +
          "}");

    } catch (NotFoundException e) {
      log.trace("Method " + methodName +" was not found");
    }
  }

  /**
   * Builds reinitialize(ServletContext) from the startup sequence. The two context strings bracket
   * the body. In both variants, one opens a try and the other closes it with finally, so they
   * must always be spliced as a pair.
   */
  private void addReinitializeMethod(CtClass ctClass, ClassPool cp) throws CannotCompileException {
    String setExternalContextStr = "";
    String clearExternalContextStr = "";
    boolean bootstrapperAvailable = false;
    
    // The presence of this field selects which context setup brackets the reinitialize body.
    String fieldName = "tlsExternalContext";
    try {
      ctClass.getDeclaredField(fieldName);

      // sc is the parameter of the generated reinitialize method.
      setExternalContextStr = "" +
          "try {" +
          "  tlsExternalContext.set(new com.sun.faces.config.ConfigureListener.ServletContextAdapter(sc));";
      clearExternalContextStr = "" +
          "} finally {" +
          "  tlsExternalContext.set(null);" +
          "}";
    } catch (NotFoundException nfe) {
      // Without tlsExternalContext, wrap the reinitialization in an InitFacesContext.
      log.info("Field '{}' not found", fieldName);
      setExternalContextStr = "" +
          "com.sun.faces.config.ConfigureListener.InitFacesContext initContext = null;" +
          "try {" +
          "   initContext = new com.sun.faces.config.ConfigureListener.InitFacesContext(sc);";
      clearExternalContextStr = "" +
          "} finally {" +
          "  if (initContext != null) {" +
          "    initContext.release();" +
          "  }" +
          "}";
    }
    
    // Probes for Bootstrapper; the empty catch leaves bootstrapperAvailable false when it is
    // absent.
    try {
      cp.get("com.sun.faces.config.Bootstrapper");
      bootstrapperAvailable = true;
    } catch (NotFoundException nfe) {
    }
    
    if (bootstrapperAvailable) {
      // Starts from an empty FacesConfigBean filled by Bootstrapper and re-parses every recorded
      // URL in recording order. It then configures, rethrowing FacesException as is and wrapping
      // any other exception in one, before verifying factories and, when that feature is enabled,
      // objects.
      CtMethod makeCt = CtNewMethod.make(""+
          "public void reinitialize(ServletContext sc) {" +
            setExternalContextStr + 
          "  FacesConfigBean fcb = new FacesConfigBean();" +
          "  Bootstrapper bootstrapper = new Bootstrapper();" +
          "  bootstrapper.populateFacesConfigBean(fcb);" +
          "  Digester digester = digester(isFeatureEnabled(com.sun.faces.config.WebConfiguration.BooleanWebContextInitParameter.ValidateFacesConfigFiles));" +

          "  for (Iterator iter = __urls.iterator(); iter.hasNext(); ) {" +
          "    java.net.URL url = (java.net.URL) iter.next();" +
          "    __parse(digester, url, fcb);" +
          "  }" +

          " try {" +
          "      configure(sc, fcb);" +
          "  } catch (javax.faces.FacesException e) {" +
          "      throw e;" +
          "  } catch (Exception e) {" +
          "      throw new javax.faces.FacesException(e);" +
          "  }" +
          "  verifyFactories();" +
          "  if (isFeatureEnabled(com.sun.faces.config.WebConfiguration.BooleanWebContextInitParameter.VerifyFacesConfigObjects)) {" +
          "      verifyObjects(sc, fcb);" +
          "  }" +
          
          clearExternalContextStr + 
      "}", ctClass);
      ctClass.addMethod(makeCt);
    } else {
      // Without Bootstrapper the method only prints a notice, so reinitialization does nothing.
      CtMethod makeCt = CtNewMethod.make("" +
          "public void reinitialize(ServletContext sc) {" +
          "LoggerFactory.getLogger(\"Mojarra\")" +
           ".echo(\"Looks like a very old version of Mojarra 1.2 is used. Some changes will not be reloaded!\");" +
      "}", ctClass);
      ctClass.addMethod(makeCt);
    }
  }
  
  /**
   * Each method is emptied independently, so a missing initConfigMonitoring does not stop reload
   * from being emptied.
   */
  private void disableStandardReloading(CtClass ctClass) throws CannotCompileException {
    String methodName = "initConfigMonitoring";
    try {
      CtMethod init = ctClass.getDeclaredMethod(methodName);
      // Only the body is replaced; callers still invoke the method and simply get no effect.
      init.setBody("{}"); // setting empty body;
    } catch (NotFoundException e) {
      log.info("Method " + methodName +" was not found, looks like it is some very old version of JSF 1.2");
    }

    methodName = "reload";
    try {
      CtMethod reload = ctClass.getDeclaredMethod(methodName);
      reload.setBody("{}"); // setting empty body;
    } catch (NotFoundException e) {
      log.info("Method " + methodName +" was not found, looks like it is some very old version of JSF 1.2");
    }
  }
  
}
