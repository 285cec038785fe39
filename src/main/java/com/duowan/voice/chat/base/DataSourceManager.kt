package com.duowan.voice.chat.base

import com.duowan.voice.videochat.base.AbsDataSource
import com.duowan.voice.videochat.link.ILinkDS
import com.duowan.voice.videochat.link.LinkDataSource

/** The data sources of the current 1v1 call, by the interface each serves; a new call replaces them. */
object DataSourceManager {
    private val sources = HashMap<Class<*>, Any>()

    @Synchronized
    fun register(type: Class<*>, source: Any) {
        sources[type] = source
    }

    @Synchronized
    fun <T> get(type: Class<T>): T? = type.cast(sources[type])

    /** Drops [source] wherever it is registered (the call it served ended). */
    @Synchronized
    fun unregister(source: Any) {
        sources.values.removeAll { it === source }
    }

    /** The minimize window's name for this manager. */
    val instance get() = this

    /** What the current call was started with (its float window opens the call screen again with it). */
    val chatParams get() = (get(ILinkDS::class.java) as? LinkDataSource)?.chatParams()

    /** The call screen is about to close to the float window: each source gets ready for it. */
    fun prepareMinimize() = synchronized(this) { sources.values.toList() }.forEach { (it as? AbsDataSource)?.minimize() }

    /** The call is over: its sources go. */
    @Synchronized
    fun release() = sources.clear()
}
