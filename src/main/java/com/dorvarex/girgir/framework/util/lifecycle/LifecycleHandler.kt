package com.dorvarex.girgir.framework.util.lifecycle

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * A main-thread Handler that drops its pending messages when its owner is destroyed.
 * Must be created on the main thread.
 */
open class LifecycleHandler(owner: LifecycleOwner) : Handler(Looper.getMainLooper()), LifecycleEventObserver {

    init {
        owner.lifecycle.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            removeCallbacksAndMessages(null)
            source.lifecycle.removeObserver(this)
        }
    }
}
