package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.JrClassFile;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes an annotation scanner's nested ClassFile a JrClassFile; its containsAnnotation is already
 * there.
 */
public class ClassFileCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // JrDirScanner reaches the scanner's nested ClassFile only through this interface.
    ctClass.addInterface(cp.get(JrClassFile.class.getName()));
  }
}
