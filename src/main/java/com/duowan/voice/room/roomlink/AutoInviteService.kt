package com.duowan.voice.room.roomlink

import android.os.Handler
import android.os.Looper

/** A pending automatic seat invitation, dropped once the user is in the room. */
class AutoInviteService {
    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    fun schedule(delayMillis: Long, invite: () -> Unit) {
        cancel()
        pending = Runnable { pending = null; invite() }.also { handler.postDelayed(it, delayMillis) }
    }

    fun cancel() {
        pending?.let { handler.removeCallbacks(it) }
        pending = null
    }
}
