// Stand-in for the React Native host API (React Native cannot run on a JVM): only what the module here calls.
package com.facebook.react.bridge;

/** A module implemented in Java that JavaScript calls, under its name. */
public interface NativeModule {
    String getName();
}
