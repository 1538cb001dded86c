// Stand-in for the React Native host API (React Native cannot run on a JVM): only what the module here calls.
package com.facebook.react.bridge;

/** A map Java fills and hands to JavaScript. */
public interface WritableMap extends ReadableMap {
    void putBoolean(String key, boolean value);
}
