/*
 * String key/value settings kept in a HashMap.
 */
package com.ey.sdk.base.model;

import java.util.HashMap;

/**
 * The string settings that the SDK core hands to its plug-ins.
 */
public class EasyParams {

    public final HashMap<String, String> params = new HashMap<>();

    public void put(String key, String value) {
        params.put(key, value);
    }

    public boolean contains(String key) {
        return params.containsKey(key);
    }

    public String getString(String key) {
        // A missing key gives null.
        return params.get(key);
    }

    public boolean getBoolean(String key) {
        // True only for the text true in any letter case; a missing key or any other text gives
        // false.
        return Boolean.parseBoolean(params.get(key));
    }
}
