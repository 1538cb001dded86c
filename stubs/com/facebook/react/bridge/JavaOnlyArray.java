// Stand-in for the React Native host API (React Native cannot run on a JVM): only what the module here calls.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A JavaScript array held in Java, as the bridge hands it over. */
public class JavaOnlyArray implements ReadableArray {
    private final List<Object> values;

    private JavaOnlyArray(List<Object> values) {
        this.values = values;
    }

    public static JavaOnlyArray of(Object... values) {
        return new JavaOnlyArray(new ArrayList<>(Arrays.asList(values)));
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) values.get(index);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        for (Object value : values) {
            result.add(value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : value);
        }
        return result;
    }
}
