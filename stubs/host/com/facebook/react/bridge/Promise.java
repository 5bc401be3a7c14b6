/*
 * Stand-in for the React Native host API (the real artifacts need native libraries that do not
 * load on this JVM): only what this module calls.
 */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String message);
}
