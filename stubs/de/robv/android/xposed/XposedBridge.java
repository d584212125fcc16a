/*
 * Stand-in for the Xposed framework API, which no registry serves. A JVM cannot patch a method's
 * body, so this keeps the hooks of each method, and a host plays a call of a hooked method through
 * callHooked: before-hooks in order, the original unless one of them set a result or throwable,
 * then after-hooks.
 */
package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    /** The loader of the framework classes; under Robolectric that is the sandbox's loader. */
    public static final ClassLoader BOOTCLASSLOADER = XposedBridge.class.getClassLoader();

    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() {}

    public static void log(String text) {
        Log.i("Xposed", text);
    }

    static Method hookMethod(Method method, XC_MethodHook callback) {
        method.setAccessible(true);
        HOOKS.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>()).add(callback);
        return method;
    }

    public static Set<Member> hookAllMethods(Class<?> clazz, String methodName, XC_MethodHook callback) {
        Set<Member> hooked = new LinkedHashSet<>();
        for (Method m : clazz.getDeclaredMethods()) {
            if (m.getName().equals(methodName)) hooked.add(hookMethod(m, callback));
        }
        return hooked;
    }

    /** Host side: forgets every hook, as a fresh process would have none. */
    public static void unhookAll() {
        HOOKS.clear();
    }

    /** Host side: plays a call of method on thisObject (null for a static one) with its hooks. */
    public static Object callHooked(Method method, Object thisObject, Object... args) throws Throwable {
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        List<XC_MethodHook> hooks = HOOKS.getOrDefault(method, List.of());
        for (XC_MethodHook hook : hooks) {
            try {
                hook.beforeHookedMethod(param);
            } catch (Throwable t) {
                log(Log.getStackTraceString(t));
            }
            if (param.returnEarly) break;
        }
        if (!param.returnEarly) {
            try {
                method.setAccessible(true);
                param.result = method.invoke(thisObject, param.args);
            } catch (InvocationTargetException e) {
                param.throwable = e.getCause();
            }
        }
        for (XC_MethodHook hook : hooks) {
            try {
                hook.afterHookedMethod(param);
            } catch (Throwable t) {
                log(Log.getStackTraceString(t));
            }
        }
        if (param.throwable != null) throw param.throwable;
        return param.result;
    }
}
