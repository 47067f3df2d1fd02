/*
 * After initializeIvars, adds to uris the source URI of each faces-config document that is not
 * metadata-complete and lies under one of JRebel's URLs for the context class loader. It then
 * makes getAnnotationScanner always return null. A document matches when its URI string starts
 * with a URL's URI string; for example, file:/app/WEB-INF/faces-config.xml matches file:/app/.
 * With a null URL array nothing is added. A document under two matching URLs is added once per
 * match.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ProvideMetadataToAnnotationScanTaskCBP extends JavassistClassBytecodeProcessor {
  
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // *** Setup
    
    cp.importPackage("java.net");
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    
    // *** Add the URIs of faces-config documents that are not metadata-complete
    // *** and lie under JRebel-managed URLs to the scanned URIs
    
    ctClass.getDeclaredMethod("initializeIvars")
           .insertAfter("{" +
                  "  ClassLoader cl = Thread.currentThread().getContextClassLoader();" +
                  "  URL[] urls = IntegrationFactory.getInstance().getRebelURLs(cl);" +
                  "" +
                  "  if (urls != null) {" +
                  "    for (int i = 0; i < documentInfos.length; i++) {" +
                  "      DocumentInfo docInfo = documentInfos[i];" +
                  "      FacesConfigInfo configInfo = new FacesConfigInfo(docInfo);" +
                  "" +
                  "      if (!(configInfo.isMetadataComplete())) {" +
                  "        String doc = docInfo.getSourceURI().toString();" +
                  "" +
                  "        for (int j = 0; j < urls.length; j++) {" +
                  "          if (doc.startsWith(urls[j].toURI().toString())) {" +
                  "            this.uris.add(docInfo.getSourceURI());" +
                  "          }" +
                  "        }" +
                  "      }" +
                  "    }" +
                  "  }" +
                  "}");

    // Replaces the whole body, so every call returns null regardless of arguments.
    ctClass.getDeclaredMethod("getAnnotationScanner")
        .setBody("return null;");
  }

}
