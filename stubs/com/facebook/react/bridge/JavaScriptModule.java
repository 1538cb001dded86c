// Stand-in for the React Native host API (React Native cannot run on a JVM): only what the module here calls.
package com.facebook.react.bridge;

/** A module implemented in JavaScript that Java calls. */
public interface JavaScriptModule {
}
