/*
 * Registers the quick-match repository. Its startMatch and cancelMatch each suspend until a
 * GlobalScope coroutine resumes them with the server response or null. The shared canStartMatch
 * flag is claimed by a start and released by a failed start, a successful cancel or the timeout.
 */
package com.dorvarex.girgir.home.quick.repo

import com.girgir.proto.liveplay.nano.VideoMatch
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import tv.athena.annotation.ServiceRegister

@ServiceRegister(serviceInterface = IVQuickMatchMaleRepo::class)
class VQuickMatchMaleRepo : VQuickMatchBase(), IVQuickMatchMaleRepo {

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
     */
    internal val matchTimeoutMillis: Long = 30 * 60 * 1000L
    private val lastStartMatchSucTimeKey = "lastStartMatchSucTime"
    internal val canStartMatch = AtomicReference(true)

    override suspend fun startMatch(): VideoMatch.StartMatchResp? = suspendCancellableCoroutine { continuation ->
        GlobalScope.launch {
            startMatchBlock(continuation)
        }
    }

    override suspend fun cancelMatch(syncRemote: Boolean): VideoMatch.CancelMatchResp? =
        suspendCancellableCoroutine { continuation ->
            GlobalScope.launch {
                cancelMatchBlock(continuation)
            }
        }

    /**
     * The flag stores the opposite of matching, so setMatching(false) sets canStartMatch to true,
     * allowing a new start.
     */
    internal fun setMatching(matching: Boolean) {
        canStartMatch.set(!matching)
    }

    override fun detention(): Boolean {
        return false
    }

    internal fun setupDelay() {
        GlobalScope.launch {
            setupDelayBlock()
        }
    }
}
