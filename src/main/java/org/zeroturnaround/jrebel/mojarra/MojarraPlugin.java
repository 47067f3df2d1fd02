/*
 * Registers bytecode processors with the host's IntegrationFactory, each under the binary name of
 * the Mojarra class it patches. Fourteen are always registered. Five more, for the annotation
 * scanners and their nested ClassFile classes, are added only when ANNOTATION_SCAN is set. The
 * scanner processors take a version string that separates JSF 2.0's AnnotationScanner from 2.1's
 * JavaClassScanningAnnotationScanner. Both flags are static final, so a change needs a new JVM.
 */
package org.zeroturnaround.jrebel.mojarra;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.mojarra.cbp.AnnotationScannerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ApplicationAssociateCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ApplicationImplCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.BaseWebConfigResourceProviderCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.BeanBuilderCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.BeanManagerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ClassFileCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ClasspathCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ConfigManagerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ConfigureListenerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.DefaultFaceletFactoryCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.InitFacesContextCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.LifecycleImplCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.MetaInfFaceletTaglibraryConfigProviderCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ProvideMetadataToAnnotationScanTaskCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.RenderKitFactoryImplCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.WebConfigurationCBP;

/**
 * The start class the host calls: registers each processor on the Mojarra class it patches.
 */
public class MojarraPlugin implements Plugin {

  /**
   * Whether classes in the host's class directories are found by Mojarra's annotation scan and
   * those directories watched (host setting rebel.mojarra.annotation_scan).
   */
  public static final boolean ANNOTATION_SCAN = ConfigurationFactory.getInstance().getBoolean("rebel.mojarra.annotation_scan");

  /**
   * Facelets refresh period in seconds. 0 caches no page, so an edited page shows on the next request.
   */
  public static final int REFRESH_PERIOD_SEC = 0;

  /**
   * Nested classes are named in binary form with '$', as in
   * ConfigManager$ProvideMetadataToAnnotationScanTask.
   */
  public void preinit() {
    IntegrationFactory f = IntegrationFactory.getInstance();
    f.addIntegrationProcessor("com.sun.faces.application.ApplicationAssociate", new ApplicationAssociateCBP());
    f.addIntegrationProcessor("com.sun.faces.application.ApplicationImpl", new ApplicationImplCBP());
    f.addIntegrationProcessor("com.sun.faces.lifecycle.LifecycleImpl", new LifecycleImplCBP());
    f.addIntegrationProcessor("com.sun.faces.config.InitFacesContext", new InitFacesContextCBP());
    f.addIntegrationProcessor("com.sun.faces.mgbean.BeanBuilder", new BeanBuilderCBP());
    f.addIntegrationProcessor("com.sun.faces.mgbean.BeanManager", new BeanManagerCBP());
    f.addIntegrationProcessor("com.sun.faces.config.ConfigManager", new ConfigManagerCBP());
    f.addIntegrationProcessor("com.sun.faces.config.ConfigureListener", new ConfigureListenerCBP());
    f.addIntegrationProcessor("com.sun.faces.config.WebConfiguration", new WebConfigurationCBP());
    f.addIntegrationProcessor("com.sun.faces.renderkit.RenderKitFactoryImpl", new RenderKitFactoryImplCBP());
    f.addIntegrationProcessor("com.sun.faces.facelets.impl.DefaultFaceletFactory", new DefaultFaceletFactoryCBP());
    f.addIntegrationProcessor("com.sun.faces.facelets.util.Classpath", new ClasspathCBP());
    f.addIntegrationProcessor("com.sun.faces.config.configprovider.BaseWebConfigResourceProvider", new BaseWebConfigResourceProviderCBP());
    f.addIntegrationProcessor("com.sun.faces.config.configprovider.MetaInfFaceletTaglibraryConfigProvider", new MetaInfFaceletTaglibraryConfigProviderCBP());
    // The flag is read once at class initialization; AnnotationScanTest turns it on with
    // -Drebel.mojarra.annotation_scan=true.
    if (ANNOTATION_SCAN) {
      f.addIntegrationProcessor("com.sun.faces.config.ConfigManager$ProvideMetadataToAnnotationScanTask", new ProvideMetadataToAnnotationScanTaskCBP());
      // "2.0" and "2.1" separate the two scanner classes, whose scanned document entries are URL
      // and URI objects respectively.
      f.addIntegrationProcessor("com.sun.faces.config.AnnotationScanner", new AnnotationScannerCBP("2.0"));
      // Giving the nested ClassFile the JrClassFile interface lets JrDirScanner call its existing
      // containsAnnotation.
      f.addIntegrationProcessor("com.sun.faces.config.AnnotationScanner$ClassFile", new ClassFileCBP());
      f.addIntegrationProcessor("com.sun.faces.config.JavaClassScanningAnnotationScanner", new AnnotationScannerCBP("2.1"));
      // Same processor as for the 2.0 scanner's ClassFile, since only the interface is added.
      f.addIntegrationProcessor("com.sun.faces.config.JavaClassScanningAnnotationScanner$ClassFile", new ClassFileCBP());
    }
  }
}
