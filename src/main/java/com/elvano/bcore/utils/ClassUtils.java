/*
 * Reflection helpers that fetch or build an object from a class name, and call a one-argument
 * method on it by name; both log and return null instead of throwing.
 */
package com.elvano.bcore.utils;

import com.elvano.bcore.base.BCoreLog;

import java.lang.reflect.Method;
import java.util.Map;

public class ClassUtils {

    /**
     * 按类名创建实例：有静态 getInstance() 的单例取其实例，否则用无参构造；无法创建或类型不符时返回 null
     */
    public static <T> T getInstance(String className, Class<T> type) {
        try {
            Class<?> clazz = Class.forName(className);
            Object obj;
            try {
                // getMethod finds only a public getInstance; a non-static one fails when invoked
                // on null and ends up in the outer catch.
                obj = clazz.getMethod("getInstance").invoke(null);
            } catch (NoSuchMethodException e) {
                obj = clazz.newInstance();
            }
            return type.cast(obj);
        } catch (Throwable t) {
            BCoreLog.e("can not create " + className + ": " + t);
            return null;
        }
    }

    /**
     * 调用 target 上名为 function、只有一个参数的方法，参数为 params；没有此方法时记录日志并返回 null
     */
    public static Object invoke(Object target, String module, String function, Map<String, Object> params) {
        if (target != null) {
            for (Method m : target.getClass().getMethods()) {
                // getMethods includes inherited public methods, and the first one-parameter name
                // match wins without checking the parameter type; a mismatch makes invoke throw,
                // which is logged as failed.
                if (m.getName().equals(function) && m.getParameterTypes().length == 1) {
                    try {
                        // Void methods also yield null here, so a null result does not tell
                        // success from failure.
                        return m.invoke(target, params);
                    } catch (Throwable t) {
                        BCoreLog.e(module + " module " + function + " failed: " + t);
                        return null;
                    }
                }
            }
        }
        BCoreLog.w(module + " module has no function " + function);
        return null;
    }
}
