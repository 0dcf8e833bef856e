/*
 * STAND-IN for icepick.Icepick of the icepick library (frankiesardo/icepick), which no registry
 * reachable here serves. It holds only the two members the app calls and does what the library
 * does: find the state helper that icepick's annotation processor generates for the target's
 * class (<Target>$$Icepick, or that of the nearest superclass having one) and let it save or
 * restore the target's @State fields. The app declares no @State fields, so no helper exists
 * and nothing is saved or restored.
 */
package icepick;

import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Icepick {

    private static final Object NO_HELPER = new Object();
    private static final Map<Class<?>, Object> helpers = new HashMap<>();

    public static <T> void saveInstanceState(T target, Bundle state) {
        call("save", target, state);
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        if (state == null) {
            return;
        }
        call("restore", target, state);
    }

    private static void call(String method, Object target, Bundle state) {
        Object helper = helperFor(target.getClass());
        if (helper == NO_HELPER) {
            return;
        }
        try {
            Method m = helper.getClass().getMethod(method, Object.class, Bundle.class);
            m.invoke(helper, target, state);
        } catch (Exception e) {
            throw new RuntimeException("Unable to " + method + " state for " + target, e);
        }
    }

    private static synchronized Object helperFor(Class<?> cls) {
        Object helper = helpers.get(cls);
        if (helper != null) {
            return helper;
        }
        String name = cls.getName();
        if (name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.")) {
            helper = NO_HELPER;
        } else {
            try {
                helper = Class.forName(name + "$$Icepick", true, cls.getClassLoader()).newInstance();
            } catch (ClassNotFoundException e) {
                helper = cls.getSuperclass() != null ? helperFor(cls.getSuperclass()) : NO_HELPER;
            } catch (Exception e) {
                throw new RuntimeException("Unable to create state helper for " + name, e);
            }
        }
        helpers.put(cls, helper);
        return helper;
    }
}
