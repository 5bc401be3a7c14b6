/*
 * Stand-in for the React Native host API (the real artifacts need native libraries that do not
 * load on this JVM): only what this module calls.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

public class Arguments {
    public static WritableMap createMap() {
        // React Native returns WritableNativeMap; this returns a Java map.
        return new JavaOnlyMap();
    }

    private static class JavaOnlyMap implements WritableMap {
        private final HashMap<String, Object> mValues = new HashMap<>();

        @Override
        public void putBoolean(String key, boolean value) {
            mValues.put(key, value);
        }

        @Override
        public void putString(String key, String value) {
            mValues.put(key, value);
        }

        @Override
        public void putInt(String key, int value) {
            mValues.put(key, value);
        }

        @Override
        public HashMap<String, Object> toHashMap() {
            return new HashMap<>(mValues);
        }

        @Override
        public String toString() {
            return mValues.toString();
        }
    }
}
