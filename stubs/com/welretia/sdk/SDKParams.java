// Stand-in for the host SDK's settings: a key/value store that the host fills.
package com.welretia.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SDKParams {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    /** Sets a value; null removes the key. */
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public String getString(String key) {
        return values.get(key);
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(values.get(key));
    }
}
