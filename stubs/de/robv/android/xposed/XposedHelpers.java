/*
 * Stand-in for the Xposed framework API, which no registry serves: class lookup, hooking by
 * signature and reflection helpers, working through plain Java reflection.
 */
package de.robv.android.xposed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class XposedHelpers {
    private XposedHelpers() {}

    public static Class<?> findClass(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            // The framework throws its own XposedHelpers.ClassNotFoundError here; this stub throws
            // NoClassDefFoundError.
            throw (NoClassDefFoundError) new NoClassDefFoundError(className).initCause(e);
        }
    }

    public static Class<?> findClassIfExists(String className, ClassLoader classLoader) {
        try {
            return findClass(className, classLoader);
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }

    /** The last argument is the callback; the ones before it are parameter types (Class or name). */
    public static Method findAndHookMethod(Class<?> clazz, String methodName,
                                           Object... parameterTypesAndCallback) {
        int n = parameterTypesAndCallback.length - 1;
        Class<?>[] types = new Class<?>[n];
        for (int i = 0; i < n; i++) {
            Object type = parameterTypesAndCallback[i];
            types[i] = type instanceof String ? findClass((String) type, clazz.getClassLoader()) : (Class<?>) type;
        }
        try {
            Method method = clazz.getDeclaredMethod(methodName, types);
            // A last argument that is not a callback gives ClassCastException here; the framework
            // throws IllegalArgumentException.
            return XposedBridge.hookMethod(method, (XC_MethodHook) parameterTypesAndCallback[n]);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName + Arrays.toString(types));
        }
    }

    public static Method findAndHookMethod(String className, ClassLoader classLoader, String methodName,
                                           Object... parameterTypesAndCallback) {
        return findAndHookMethod(findClass(className, classLoader), methodName, parameterTypesAndCallback);
    }

    public static Object getObjectField(Object obj, String fieldName) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalAccessError(e.getMessage());
            }
        }
        throw new NoSuchFieldError(obj.getClass().getName() + "#" + fieldName);
    }

    public static Object callMethod(Object obj, String methodName, Object... args) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // Matches by name and argument count only, taking the first method found, where
                // the framework picks the best match for the argument types.
                if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) continue;
                try {
                    method.setAccessible(true);
                    return method.invoke(obj, args);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalAccessError(e.getMessage());
                }
            }
        }
        throw new NoSuchMethodError(obj.getClass().getName() + "#" + methodName);
    }
}
