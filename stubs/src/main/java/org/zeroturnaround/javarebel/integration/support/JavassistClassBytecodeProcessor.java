/* Stand-in for the host's SDK: a class bytecode processor written with javassist. The host hands
 * it the bytes of a class as it loads; it returns the patched bytes. */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

public abstract class JavassistClassBytecodeProcessor {

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  public byte[] process(ClassLoader cl, String className, byte[] bytes) throws Exception {
    ClassPool cp = new ClassPool(true);
    cp.insertClassPath(new LoaderClassPath(cl == null ? ClassLoader.getSystemClassLoader() : cl));
    CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytes));
    process(cp, cl, ctClass);
    return ctClass.toBytecode();
  }
}
