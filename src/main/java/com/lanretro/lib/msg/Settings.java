package com.lanretro.lib.msg;

import java.util.Map;

/**
 * A map of settings read from JSON: values are maps, lists, strings, numbers and booleans.
 */
public class Settings {

    private final Map<String, Object> map;

    public Settings(Map<String, Object> map) {
        this.map = map;
    }

    public boolean contains(String key) {
        return map.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) map.get(key);
    }

    /**
     * Returns def when the key is absent or null.
     */
    public <T> T get(String key, T def) {
        final T value = get(key);
        return value == null ? def : value;
    }

    public String getString(String key) {
        return get(key);
    }

    public String getString(String key, String def) {
        return get(key, def);
    }

    /**
     * The nested map as Settings, or null when the key is absent or not a map.
     */
    @SuppressWarnings("unchecked")
    public Settings getSettings(String key) {
        final Object value = map.get(key);
        return value instanceof Map ? new Settings((Map<String, Object>) value) : null;
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
