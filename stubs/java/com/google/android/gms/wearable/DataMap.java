// Stand-in for Google Play Services' wearable DataMap, which no registry here serves: a plain map
// with the members this app calls.
package com.google.android.gms.wearable;

import java.util.TreeMap;

public class DataMap {
    private final TreeMap<String, Object> values = new TreeMap<>();

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
