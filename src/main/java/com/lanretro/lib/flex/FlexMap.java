package com.lanretro.lib.flex;

import com.lanretro.lib.msg.Settings;

import java.util.Map;

/**
 * Typed reading of settings. A nested map keeps its path, so a bad value is named by its scoped
 * key, e.g. secure.keystore.password.
 */
public final class FlexMap {

    private final Settings settings;
    private final String scope;

    private FlexMap(Settings settings, String scope) {
        this.settings = settings;
        this.scope = scope;
    }

    public static FlexMap over(Settings settings) {
        return new FlexMap(settings, "");
    }

    public boolean containsKey(String key) {
        return settings.contains(key);
    }

    /**
     * The dotted path of the key from the top.
     */
    public String scoped(String key) {
        return scope + key;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String def) {
        final Object value = settings.get(key);
        if (value == null || value instanceof String) {
            return value == null ? def : (String) value;
        }
        throw badValue(key, "a string");
    }

    public String getRequiredString(String key) {
        return required(key, getString(key));
    }

    /**
     * Numbers and numeric strings.
     */
    public Integer getInteger(String key) {
        final Object value = settings.get(key);
        try {
            return value == null ? null
                    : value instanceof Number ? (Integer) ((Number) value).intValue()
                    : Integer.valueOf(((String) value).trim());
        } catch (ClassCastException | NumberFormatException e) {
            throw badValue(key, "an integer");
        }
    }

    public boolean getBoolean(String key, boolean def) {
        final Object value = settings.get(key);
        if (value == null || value instanceof Boolean) {
            return value == null ? def : (Boolean) value;
        }
        throw badValue(key, "a boolean");
    }

    public FlexMap getFlexMap(String key) {
        final Object value = settings.get(key);
        if (value == null || value instanceof Map) {
            return value == null ? null : new FlexMap(settings.getSettings(key), scoped(key) + '.');
        }
        throw badValue(key, "a map");
    }

    public FlexMap getRequiredFlexMap(String key) {
        return required(key, getFlexMap(key));
    }

    private <T> T required(String key, T value) {
        if (value == null) {
            throw new BadValueException(String.format("Missing \"%s\"", scoped(key)));
        }
        return value;
    }

    private BadValueException badValue(String key, String kind) {
        return new BadValueException(String.format("\"%s\" must be %s: %s", scoped(key), kind, settings.get(key)));
    }
}
