/*
 * Keeps a single shared map from string keys to any objects; getInstance creates the instance on
 * first use, and get returns null both for an absent key and a stored null.
 */
package com.solvania.sdk.fragment;

import java.util.HashMap;

public class DataStore {
    private static DataStore instance;
    private HashMap<String, Object> values = new HashMap<>();

    private DataStore() {
    }

    public static DataStore getInstance() {
        if (instance == null) instance = new DataStore();
        return instance;
    }

    public void put(String key, Object object) {
        if (values != null) values.put(key, object);
    }

    public Object get(String key) {
        return (values.containsKey(key)) ? values.get(key) : null;
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }
}
