package com.sun.faces.mgbean;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * The beans a bean manager made, with their names. Beans are held weakly, so tracking keeps none
 * alive. As a class reload listener it also remembers which tracked classes were reloaded.
 */
public class BeanTracker implements ClassEventListener {

    /**
     * Weak keys: once a bean is collected, its entry and name drop out.
     */
    private final Map<Object, String> beans = new WeakHashMap<Object, String>();

    private final Set<Class> dirtyClasses = new HashSet<Class>();

    public synchronized void add(Object bean, String name) {
        // Null beans are ignored. WeakHashMap would otherwise store them under a null key.
        if (bean != null) {
            beans.put(bean, name);
        }
    }

    /**
     * Returns a snapshot of bean -> name.
     */
    public synchronized Map<Object, String> getAllBeans() {
        // The copy lets callers iterate without holding the lock while collection removes entries.
        return new HashMap<Object, String>(beans);
    }

    public synchronized void onClassEvent(Class klass) {
        dirtyClasses.add(klass);
    }

    /**
     * Returns bean -> name of the beans whose class was reloaded since the last call, and forgets
     * those classes.
     */
    public synchronized Map<Object, String> takeDirtyBeans() {
        Map<Object, String> result = new HashMap<Object, String>();
        for (Map.Entry<Object, String> e : beans.entrySet()) {
            // Exact class match only: a bean whose class extends a reloaded class is not included.
            if (dirtyClasses.contains(e.getKey().getClass())) {
                result.put(e.getKey(), e.getValue());
            }
        }
        // Cleared even when no live bean matched, so a later bean is never reinitialized for an
        // earlier reload.
        dirtyClasses.clear();
        return result;
    }
}
