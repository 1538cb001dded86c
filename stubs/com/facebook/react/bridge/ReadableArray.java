// Stand-in for the React Native host API (React Native cannot run on a JVM): only what the module here calls.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** A JavaScript array handed to Java. */
public interface ReadableArray {
    int size();

    ReadableMap getMap(int index);

    ArrayList<Object> toArrayList();
}
