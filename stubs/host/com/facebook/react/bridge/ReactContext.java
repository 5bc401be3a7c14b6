/*
 * Stand-in for the React Native host API (the real artifacts need native libraries that do not
 * load on this JVM): only what this module calls.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, Object> mJSModules = new HashMap<>();

    public ReactContext(Context base) {
        super(base);
    }

    /** The host hands in the JavaScript side of each module interface, e.g. the event emitter. */
    public <T> void registerJSModule(Class<T> moduleInterface, T module) {
        mJSModules.put(moduleInterface, module);
    }

    public <T> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(mJSModules.get(moduleInterface));
    }
}
