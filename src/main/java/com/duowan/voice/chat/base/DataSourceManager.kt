package com.duowan.voice.chat.base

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
}
