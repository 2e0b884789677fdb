/*
 * Stand-in for the maker's reflection helper (its utility library cannot be used here).
 */
package com.mob.tools.utils;

import java.lang.reflect.Field;
import java.util.HashMap;

public class ReflectHelper {
    private static final HashMap<String, Class<?>> imported = new HashMap<String, Class<?>>();

    /** Loads a class so that it can be named by its simple name; throws when it is absent. */
    public static synchronized String importClass(String className) throws ClassNotFoundException {
        Class<?> clazz = Class.forName(className);
        imported.put(clazz.getSimpleName(), clazz);
        return clazz.getSimpleName();
    }

    public static synchronized Object newInstance(String simpleName) throws Exception {
        Class<?> clazz = imported.get(simpleName);
        if (clazz == null) {
            throw new ClassNotFoundException(simpleName);
        }
        return clazz.newInstance();
    }

    /** A field of the object, declared in its class or any superclass. */
    public static Object getInstanceField(Object obj, String name) throws Exception {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
