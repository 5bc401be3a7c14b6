/*
 * Stand-in for the React Native host API (the real artifacts need native libraries that do not
 * load on this JVM): only what this module calls.
 */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
