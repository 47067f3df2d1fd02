/*
 * Appends code to getContextURLForPath that, in a WebFaceletTaglibResourceProvider, registers each
 * resolved URL with TagLibraryUtil.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.TagLibraryUtil;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseWebConfigResourceProviderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.sun.faces.config.configprovider");
    // $_ is the URL the method returns and $1 and $2 are its first two arguments; a null result is
    // not registered.
    ctClass.getDeclaredMethod("getContextURLForPath").insertAfter("if (this instanceof WebFaceletTaglibResourceProvider && $_ != null) {" +
        TagLibraryUtil.class.getName() + ".register($1, $_, $2);" +
        "}");
  }
}
