/*
 * Patches the facelet factory class as it loads, so code that holds the factory as a
 * JrFaceletFactory can later call setCompiler to swap in a new compiler on the live instance.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.facelets.impl.JrFaceletFactory;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes DefaultFaceletFactory a JrFaceletFactory whose compiler can be replaced.
 */
public class DefaultFaceletFactoryCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // cp.get resolves the interface through this pool, so the interface class must be reachable
    // from the loader's class path or process throws.
    ctClass.addInterface(cp.get(JrFaceletFactory.class.getName()));
    // javassist throws NotFoundException when the class declares no field named compiler, so
    // process fails and the class is not patched.
    CtField compilerField = ctClass.getDeclaredField("compiler");
    // Drops final from compiler so setCompiler can replace it.
    compilerField.setModifiers(compilerField.getModifiers() & ~Modifier.FINAL);
    // The parameter type is fully qualified because this processor imports no packages into the
    // pool.
    ctClass.addMethod(CtNewMethod.make("public void setCompiler(com.sun.faces.facelets.compiler.Compiler compiler) {"
      + "  this.compiler = compiler;"
      + "}", ctClass));
  }
}
