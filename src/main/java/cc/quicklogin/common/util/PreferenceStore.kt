/*
 * Wraps one private SharedPreferences file in typed protected getters and putters for subclasses;
 * every write uses apply, so it reaches disk asynchronously but is visible to reads at once.
 */
package cc.quicklogin.common.util

import android.content.Context
import android.content.SharedPreferences

/**
 * A store of the SDK's values in the SharedPreferences file of the given name.
 */
open class PreferenceStore(context: Context, name: String) {

    /**
     * Opened through the application context, so the store keeps no reference to an activity
     * passed in.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Null when the key is absent, unlike the overload that takes a default.
     */
    protected fun getString(key: String): String? = preferences.getString(key, null)

    protected fun getString(key: String, defaultValue: String): String =
        preferences.getString(key, defaultValue) ?: defaultValue

    protected fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    protected fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    protected fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    /**
     * An absent key reads as 0.
     */
    protected fun getLong(key: String): Long = preferences.getLong(key, 0L)

    protected fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    protected fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    protected fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
}
