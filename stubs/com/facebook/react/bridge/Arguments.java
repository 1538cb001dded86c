// Stand-in for the React Native host API (React Native cannot run on a JVM): only what the module here calls.
package com.facebook.react.bridge;

public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
