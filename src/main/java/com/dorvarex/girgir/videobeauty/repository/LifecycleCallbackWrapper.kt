package com.dorvarex.girgir.videobeauty.repository

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/** A callback that lives as long as its owner: once the owner is destroyed it gives null. */
class LifecycleCallbackWrapper<T>(private val owner: LifecycleOwner?, private val callback: T) {
    fun getCallback(): T? =
        if (owner != null && owner.lifecycle.currentState == Lifecycle.State.DESTROYED) null else callback
}
