/* Stand-in for the host: a small Java agent, not the real host. It loads the plug-in's start class
 * (the agent's argument, or the setting rebel.plugin) and calls it; runs the processors registered
 * for a class on its bytes as any loader loads it (a processor that throws is logged and the class
 * loads unpatched); makes Tomcat's servlet contexts RebelServletContexts; and, every
 * half second, redefines the loaded classes whose .class file changed in its class directories
 * (rebel.dirs) and reports them to the class-reload listeners. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class HostAgent implements ClassFileTransformer {

  private static final Logger log = LoggerFactory.getLogger("Host");

  private final Instrumentation inst;

  private final Map<File, Long> classFiles = new HashMap<File, Long>();

  HostAgent(Instrumentation inst) {
    this.inst = inst;
  }

  public static void premain(String args, Instrumentation inst) throws Exception {
    JavassistClassBytecodeProcessor rebelContext = new JavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ctClass.addInterface(cp.get(RebelServletContext.class.getName()));
      }
    };
    IntegrationFactory.getInstance().addIntegrationProcessor("org.apache.catalina.core.ApplicationContextFacade", rebelContext);
    IntegrationFactory.getInstance().addIntegrationProcessor("org.apache.catalina.core.StandardContext$NoPluggabilityServletContext", rebelContext);
    final HostAgent agent = new HostAgent(inst);
    inst.addTransformer(agent);
    String pluginClass = args != null && args.length() > 0 ? args : System.getProperty("rebel.plugin");
    log.info("Starting plug-in {}", pluginClass);
    ((Plugin) Class.forName(pluginClass, true, ClassLoader.getSystemClassLoader()).newInstance()).preinit();

    agent.checkClassFiles();
    Thread watcher = new Thread("host-class-watcher") {
      public void run() {
        while (true) {
          try {
            Thread.sleep(500);
            agent.checkClassFiles();
          } catch (Throwable t) {
            log.error("Class reload failed", t);
          }
        }
      }
    };
    watcher.setDaemon(true);
    watcher.start();
  }

  public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (name == null || redefined != null) {
      return null;
    }
    String className = name.replace('/', '.');
    List<JavassistClassBytecodeProcessor> processors = IntegrationFactory.getInstance().getProcessors(className);
    if (processors == null) {
      return null;
    }
    byte[] result = bytes;
    for (JavassistClassBytecodeProcessor p : processors) {
      try {
        result = p.process(loader, className, result);
        log.info("{} patched {}", p.getClass().getName(), className);
      } catch (Throwable t) {
        log.error(p.getClass().getName() + " failed on " + className + ", it loads unpatched", t);
        return null;
      }
    }
    return result;
  }

  /** Redefines the loaded classes whose class file changed since the last look. */
  void checkClassFiles() throws Exception {
    URL[] dirs = IntegrationFactory.getInstance().getRebelURLs(null);
    if (dirs == null) {
      return;
    }
    boolean first = classFiles.isEmpty();
    for (URL u : dirs) {
      File dir = ResourceUtils.getFile(u);
      scan(dir, dir.getAbsolutePath().length() + 1, first);
    }
  }

  private void scan(File f, int base, boolean first) throws Exception {
    File[] children = f.listFiles();
    if (children != null) {
      for (File c : children) {
        scan(c, base, first);
      }
      return;
    }
    if (!f.getName().endsWith(".class")) {
      return;
    }
    Long before = classFiles.put(f, f.lastModified());
    if (first || before == null || before == f.lastModified()) {
      return;
    }
    String className = f.getAbsolutePath().substring(base).replace(File.separatorChar, '.').replaceAll("\\.class$", "");
    for (Class c : inst.getAllLoadedClasses()) {
      if (c.getName().equals(className)) {
        inst.redefineClasses(new ClassDefinition(c, Files.readAllBytes(f.toPath())));
        log.info("Reloaded class {}", className);
        ReloaderFactory.getInstance().fireReloaded(c);
      }
    }
  }
}
