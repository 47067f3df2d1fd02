/* Stand-in for the host's SDK: processors registered on class names, and the host's class
 * directories, taken from the setting rebel.dirs (a path-separated list). */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class IntegrationFactory {

  private static final IntegrationFactory INSTANCE = new IntegrationFactory();

  private final Map<String, List<JavassistClassBytecodeProcessor>> processors =
      new ConcurrentHashMap<String, List<JavassistClassBytecodeProcessor>>();

  public static IntegrationFactory getInstance() {
    return INSTANCE;
  }

  public void addIntegrationProcessor(String className, JavassistClassBytecodeProcessor processor) {
    List<JavassistClassBytecodeProcessor> list = processors.get(className);
    if (list == null) {
      list = new CopyOnWriteArrayList<JavassistClassBytecodeProcessor>();
      processors.put(className, list);
    }
    list.add(processor);
  }

  List<JavassistClassBytecodeProcessor> getProcessors(String className) {
    return processors.get(className);
  }

  /** The host's class directories, the same for every loader; null when none are set. */
  public URL[] getRebelURLs(ClassLoader cl) {
    String dirs = System.getProperty("rebel.dirs");
    if (dirs == null || dirs.length() == 0) {
      return null;
    }
    List<URL> urls = new ArrayList<URL>();
    for (String dir : dirs.split(File.pathSeparator)) {
      try {
        urls.add(new File(dir).getAbsoluteFile().toURI().toURL());
      } catch (MalformedURLException e) {
        throw new IllegalArgumentException(dir, e);
      }
    }
    return urls.toArray(new URL[urls.size()]);
  }
}
