package com.facebook.react;

import android.app.Activity;

/**
 * Stand-in for React Native's ReactActivity (react-android needs an AppCompat theme and loads its
 * JavaScript engine from Android-only native libraries, which cannot load on this JVM). It is a
 * plain Activity that names the JavaScript component it would render; no JavaScript runs.
 */
public abstract class ReactActivity extends Activity {

    /**
     * @return the name of the main component registered from JavaScript
     */
    protected String getMainComponentName() {
        return null;
    }
}
