/*
 * Reports stats through the Hiido SDK. init has to run first, because it binds the
 * SharedPreferences that getHdid reads. getHdid makes its id once and stores it. sendEvent copies
 * every entry of a Property into one StatisContent next to eventid and label, then hands it to the
 * SDK's temporary report.
 */
package com.dorvarex.girgir.hiido

import android.content.Context
import android.content.SharedPreferences
import com.dorvarex.girgir.hiido.api.IHiido
import com.yy.hiidostatis.api.HiidoSDK
import com.yy.hiidostatis.api.StatisContent
import com.yy.hiidostatis.defs.obj.Property
import java.util.UUID

/**
 * IHiido on the Hiido stats SDK. The hdid is a random id made once per install and kept in
 * SharedPreferences; there is none before init.
 */
class HiidoService : IHiido {

    @Volatile
    private var preferences: SharedPreferences? = null

    override fun init(context: Context) {
        preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    @Synchronized
    override fun getHdid(): String? {
        val prefs = preferences ?: return null
        // A random UUID loses its dashes, so it becomes 32 hex characters, and is saved with
        // apply. @Synchronized stops two first calls on this instance from each making and storing
        // a different id.
        return prefs.getString(KEY_HDID, null) ?: UUID.randomUUID().toString().replace("-", "").also {
            prefs.edit().putString(KEY_HDID, it).apply()
        }
    }

    override fun sendEvent(eventId: String, label: String, property: Property) {
        val content = StatisContent()
        content.put("eventid", eventId)
        content.put("label", label)
        property.properties.forEach { (key, value) -> content.put(key, value) }
        HiidoSDK.instance().reportStatisticContentTemporary(eventId, content)
    }

    companion object {
        private const val PREFS_NAME = "hiido"
        private const val KEY_HDID = "hdid"
    }
}
