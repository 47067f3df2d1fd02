/*
 * Patches the application implementation in two independent steps. First, publishEvent is copied
 * to __publishEvent and its own body is replaced by a wrapper that only logs a
 * NullPointerException while FacesConfigReloader reports reloading. Second, if getListeners
 * exists, the class implements JrApplication with unsubscribeEventListeners, which clears the
 * listener sets of twelve system event types. A missing publishEvent is only logged and processing
 * goes on; a missing getListeners ends processing after the first step.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.application.JrApplication;
import com.sun.faces.config.FacesConfigReloader;

import javax.faces.context.FacesContext;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ApplicationImplCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("javax.faces.application");
    cp.importPackage("javax.faces.event");
    cp.importPackage("javax.faces.context");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    try {
      // While reloading, NullPointerExceptions from publishing events are only logged
      CtMethod method = ctClass.getDeclaredMethod("publishEvent",
        cp.get(new String[] {
          FacesContext.class.getName(),
          Class.class.getName(),
          Class.class.getName(),
          Object.class.getName()}));

      // The copy keeps the original bytecode under "__publishEvent" and must be added before
      // setBody, because the new body calls it by name; $$ forwards all arguments unchanged.
      CtMethod copyMethod = CtNewMethod.copy(method, "__" + method.getName(), ctClass, null);
      ctClass.addMethod(copyMethod);
      // The injected code has to build its own logger, since this processor's log field is not
      // reachable from the patched class.
      final String JR_LOGGER = "LoggerFactory.getLogger(\"Mojarra\")";
      // A NullPointerException caught during reloading is logged at debug level with the identity
      // of the current FacesContext, and the event is dropped. Outside reloading, any exception
      // passes through untouched.
      method.setBody("{"
        + "  if (" + FacesConfigReloader.class.getName() + ".isReloading()) {"
        + "    try {"
        + "      return " + copyMethod.getName() + "($$);"
        + "    } catch (NullPointerException e){"
        + "      " + JR_LOGGER + ".debug(\"Some problem publishing event, in context: '\" + MiscUtil.identityToString(FacesContext.getCurrentInstance()) + \"': \" + e.getMessage(), e);"
        + "    }"
        + "  } else {"
        + "    return " + copyMethod.getName() + "($$);"
        + "  }"
        + "}");
    } catch (NotFoundException e) {
      log.info("Method 'publishEvent' not found");
    }

    // only JSF 2 has listeners
    String methodName = "getListeners";
    try {
      // Only the presence of getListeners is checked; the generated method calls it with a null
      // source class.
      ctClass.getDeclaredMethod(methodName);
    } catch (NotFoundException e) {
      log.info("Method '{}' not found, apparently JSF version is 1.2", methodName);
      return;
    }

    ctClass.addInterface(cp.get(JrApplication.class.getName()));
    // For each event type, a null set is skipped and a non-null set is cleared.
    ctClass.addMethod(CtNewMethod.make("public void unsubscribeEventListeners() {"
      + "  Set listeners = getListeners(PostAddToViewEvent.class, null);"
      + "  if (listeners != null) {"
      + "    listeners.clear();"
      + "  }"
      + "  listeners = getListeners(PostConstructViewMapEvent.class, null);"
      + "  if (listeners != null) {"
      + "    listeners.clear();"
      + "  }"
      + "  listeners = getListeners(PostRestoreStateEvent.class, null);"
      + "  if (listeners != null) {"
      + "    listeners.clear();"
      + "  }"
      + "  listeners = getListeners(PostValidateEvent.class, null);"
      + "  if (listeners != null) {"
      + "    listeners.clear();"
      + "  }"
      + "  listeners = getListeners(PreDestroyViewMapEvent.class, null);"
      + "  if (listeners != null) {"
      + "    listeners.clear();"
      + "  }"
      + "  listeners = getListeners(PreRemoveFromViewEvent.class, null);"
      + "  if (listeners != null) {"
      + "    listeners.clear();"
      + "  }"
      + "  listeners = getListeners(PreRenderComponentEvent.class, null);"
      + "  if (listeners != null) {"
      + "    listeners.clear();"
      + "  }"
      + "  listeners = getListeners(PreRenderViewEvent.class, null);"
      + "  if (listeners != null) {"
      + "    listeners.clear();"
      + "  }"
      + "  listeners = getListeners(PreValidateEvent.class, null);"
      + "  if (listeners != null) {"
      + "    listeners.clear();"
      + "  }"
      + "  listeners = getListeners(PreDestroyApplicationEvent.class, null);"
      + "  if (listeners != null) {"
      + "    listeners.clear();"
      + "  }"
      + "  listeners = getListeners(PostConstructApplicationEvent.class, null);"
      + "  if (listeners != null) {"
      + "    listeners.clear();"
      + "  }"
      + "  listeners = getListeners(ExceptionQueuedEvent.class, null);"
      + "  if (listeners != null) {"
      + "    listeners.clear();"
      + "  }"
      + "}", ctClass));
  }

}
