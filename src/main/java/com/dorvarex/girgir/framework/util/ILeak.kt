package com.dorvarex.girgir.framework.util

/** Leak watching: told of each object that should be collected soon. */
interface ILeak {
    fun watch(obj: Any)
}
