package com.dorvarex.girgir.framework.util

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatcher for work off the main thread. */
object DispatcherProvider {
    fun background(): CoroutineDispatcher = Dispatchers.IO
}
