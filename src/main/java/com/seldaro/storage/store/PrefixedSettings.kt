package com.seldaro.storage.store

import com.russhwolf.settings.Settings

/**
 * [Settings] decorator that namespaces every key under [prefix].
 *
 * One implementation serves any number of keyspaces, so consumers don't
 * each grow their own key-scheme copy.
 */
public class PrefixedSettings(
    private val delegate: Settings,
    private val prefix: String,
) : Settings {
    public companion object {
        /** Prefix for namespacing web settings. */
        public const val WEB_SETTINGS_PREFIX: String = "seldaro.settings."
    }

    /**
     * No delimiter is inserted, so the prefix must carry its own. For example, "seldaro.settings."
     * + "theme" gives "seldaro.settings.theme".
     */
    private fun prefixed(k: String) = "$prefix$k"

    // Read side: only hand out keys under the prefix, with the prefix
    // stripped off.
    override val keys: Set<String>
        get() = delegate.keys
            .filter { it.startsWith(prefix) }
            .map { it.removePrefix(prefix) }
            .toSet()
    /**
     * Recomputed on each access by scanning every delegate key.
     */
    override val size: Int get() = keys.size

    /**
     * Removes only keys under the prefix, so other namespaces in the delegate survive. With an
     * empty prefix every key matches, and the whole delegate is cleared.
     */
    override fun clear() = keys.forEach { remove(it) }
    /**
     * Callers pass the unprefixed key, the same form that keys returns.
     */
    override fun remove(key: String) = delegate.remove(prefixed(key))
    override fun hasKey(key: String) = delegate.hasKey(prefixed(key))

    override fun putInt(key: String, value: Int) = delegate.putInt(prefixed(key), value)
    override fun getInt(key: String, defaultValue: Int) = delegate.getInt(prefixed(key), defaultValue)
    override fun getIntOrNull(key: String) = delegate.getIntOrNull(prefixed(key))

    override fun putLong(key: String, value: Long) = delegate.putLong(prefixed(key), value)
    override fun getLong(key: String, defaultValue: Long) = delegate.getLong(prefixed(key), defaultValue)
    override fun getLongOrNull(key: String) = delegate.getLongOrNull(prefixed(key))

    override fun putString(key: String, value: String) = delegate.putString(prefixed(key), value)
    override fun getString(key: String, defaultValue: String) = delegate.getString(prefixed(key), defaultValue)
    override fun getStringOrNull(key: String) = delegate.getStringOrNull(prefixed(key))

    override fun putFloat(key: String, value: Float) = delegate.putFloat(prefixed(key), value)
    override fun getFloat(key: String, defaultValue: Float) = delegate.getFloat(prefixed(key), defaultValue)
    override fun getFloatOrNull(key: String) = delegate.getFloatOrNull(prefixed(key))

    override fun putDouble(key: String, value: Double) = delegate.putDouble(prefixed(key), value)
    override fun getDouble(key: String, defaultValue: Double) = delegate.getDouble(prefixed(key), defaultValue)
    override fun getDoubleOrNull(key: String) = delegate.getDoubleOrNull(prefixed(key))

    override fun putBoolean(key: String, value: Boolean) = delegate.putBoolean(prefixed(key), value)
    override fun getBoolean(key: String, defaultValue: Boolean) = delegate.getBoolean(prefixed(key), defaultValue)
    override fun getBooleanOrNull(key: String) = delegate.getBooleanOrNull(prefixed(key))
}
