/*
 * Exposes a switch that always reports enabled and a coroutine scope that every caller of
 * currentScope shares.
 */
package com.dorvarex.girgir.home.quick.ab

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ufede
import kotlinx.coroutines.uffaa_2

object EnableOldFriendQueue {

    /**
     * Whether the new logic for the Old Friend queue is enabled.
     */
    fun isEnabled(): Boolean {
        return true
    }

    /**
     * Built on first access; every later call gets this same instance.
     */
    private val scope by lazy {
        CoroutineScope(ufede.ﶻ() + uffaa_2.ﶻ(null, 1, null))
    }

    fun currentScope(): CoroutineScope {
        return scope
    }

    fun enqueueDialog(
        priority: Long,
        holderId: String,
        holderName: String,
        duration: Long,
    ) {

    }
}
