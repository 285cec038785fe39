package convene

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.norvino.voicegroup.detail.utils.OnConveneCountdownListener

/** The countdown after a convene, shared by the pages that show it: no new convene until it ends. */
object ConveneStateManager {
    const val COUNTDOWN_SECONDS = 60

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = LinkedHashSet<OnConveneCountdownListener>()
    private var remaining = 0
    private var startedAt = 0L

    fun isConveneEnabled() = remaining == 0

    fun register(listener: OnConveneCountdownListener) = listeners.add(listener)

    fun unregister(listener: OnConveneCountdownListener) = listeners.remove(listener)

    fun startCountdown() {
        if (remaining > 0) return
        remaining = COUNTDOWN_SECONDS
        startedAt = SystemClock.uptimeMillis()
        listeners.toList().forEach { it.onStartCountdown() }
        handler.postAtTime(::tick, startedAt + 1000)
    }

    private fun tick() {
        remaining--
        listeners.toList().forEach { it.onCountdown(remaining) }
        // Each second counts from the start, so the pages' work does not stretch the countdown.
        if (remaining > 0) handler.postAtTime(::tick, startedAt + (COUNTDOWN_SECONDS - remaining + 1) * 1000L)
    }
}
