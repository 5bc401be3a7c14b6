/*
 * Stand-in for the React Native host API (the real artifacts need native libraries that do not
 * load on this JVM): only what this module calls.
 */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** The JavaScript event emitter; the host registers its implementation on the context. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
