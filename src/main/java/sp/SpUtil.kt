/*
 * Reads and writes Long and Int values by key in the private preferences file sp_util.
 */
package sp

import android.content.Context

/** The app's shared preferences, read and written by key. */
object SpUtil {
    /**
     * All four methods share this one file.
     */
    private fun prefs(context: Context) = context.getSharedPreferences("sp_util", Context.MODE_PRIVATE)

    fun getLong(context: Context, key: String, def: Long): Long = prefs(context).getLong(key, def)

    /**
     * apply() commits in memory at once and writes to disk later.
     */
    fun putLong(context: Context, key: String, value: Long) = prefs(context).edit().putLong(key, value).apply()

    fun getInt(context: Context, key: String, def: Int): Int = prefs(context).getInt(key, def)

    fun putInt(context: Context, key: String, value: Int) = prefs(context).edit().putInt(key, value).apply()
}
