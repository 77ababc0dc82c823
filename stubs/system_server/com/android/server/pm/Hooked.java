// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
// Calls between methods that the framework may hook go through the stand-in framework, as its
// native hooks would catch them.
package com.android.server.pm;

import io.github.libxposed.api.XposedFramework;
import java.lang.reflect.Method;

final class Hooked {
    static Object call(Object receiver, String name, Class<?>[] types, Object... args) {
        try {
            Method method = receiver.getClass().getDeclaredMethod(name, types);
            return XposedFramework.INSTANCE.call(method, receiver, args);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
