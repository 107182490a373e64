/*
 * Wraps Settings with typed getters. A getter returns null or the default when a key is absent or
 * holds JSON null, and throws BadValueException when the value has another type. Each instance
 * carries a scope prefix. getFlexMap gives the child the parent's scoped key plus a dot, so error
 * messages name the full path.
 */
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
        // The top scope is empty. After getFlexMap("secure") and then getFlexMap("keystore"), the
        // scope is "secure.keystore.", so scoped("password") gives "secure.keystore.password".
        return scope + key;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String def) {
        final String value = typed(key, String.class, "a string");
        return value == null ? def : value;
    }

    public String getRequiredString(String key) {
        return required(key, getString(key));
    }

    public Integer getInteger(String key) {
        final Number value = typed(key, Number.class, "an integer");
        // Any Number is accepted, and intValue truncates: 2.7 becomes 2, and a long beyond int
        // range wraps.
        return value == null ? null : value.intValue();
    }

    public boolean getBoolean(String key, boolean def) {
        final Boolean value = typed(key, Boolean.class, "a boolean");
        return value == null ? def : value;
    }

    public FlexMap getFlexMap(String key) {
        // typed has already checked that the value is a Map, so getSettings here does not return
        // null.
        return typed(key, Map.class, "a map") == null ? null : new FlexMap(settings.getSettings(key), scoped(key) + '.');
    }

    public FlexMap getRequiredFlexMap(String key) {
        return required(key, getFlexMap(key));
    }

    /**
     * The value if it is of the type, null if absent; otherwise BadValueException.
     */
    private <T> T typed(String key, Class<T> type, String kind) {
        final Object value = settings.get(key);
        // A null value passes type.cast unchanged, so a key holding JSON null reads as absent.
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        throw badValue(key, kind);
    }

    private <T> T required(String key, T value) {
        if (value == null) {
            throw new BadValueException(String.format("Missing \"%s\"", scoped(key)));
        }
        return value;
    }

    private BadValueException badValue(String key, String kind) {
        // For example, "port" holding abc gives the message "port" must be an integer: abc.
        return new BadValueException(String.format("\"%s\" must be %s: %s", scoped(key), kind, settings.get(key)));
    }
}
