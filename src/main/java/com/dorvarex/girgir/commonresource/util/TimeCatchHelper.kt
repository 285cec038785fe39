package com.dorvarex.girgir.commonresource.util

import com.dorvarex.girgir.hiido.api.IHiido
import service.ServiceLocator

/** Times spans of the app (TimeCatchType) and reports each to Hiido. */
object TimeCatchHelper {
    class Timer(private val type: TimeCatchType, private val key: String) {
        private val start = System.currentTimeMillis()

        fun stop() {
            val cost = System.currentTimeMillis() - start
            timers.remove(type to key)
            ServiceLocator.getService(IHiido::class.java)?.sendEvent(type.event, type.label, cost.toString())
        }
    }

    private val timers = HashMap<Pair<TimeCatchType, String>, Timer>()

    /** Starts timing [type] under [key], or gives the timer already running. */
    @JvmStatic
    fun start(type: TimeCatchType, key: String): Timer? = timers.getOrPut(type to key) { Timer(type, key) }
}
