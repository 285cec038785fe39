package com.dorvarex.girgir.ktv.base

import androidx.lifecycle.Lifecycle

/** A component that follows a host lifecycle between attach and detach. */
interface ILifecycleComponent {
    fun attach(owner: Lifecycle)

    fun detach()
}
