package bztype

import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.zeus.manager.SeatCountProvider

/** Room modes by their seat count: a few-mic mode has at most four seats. */
object LiveBzTypeUtil {
    private fun seats(bzType: Int) = BusinessType.fromValue(bzType)?.let { SeatCountProvider.getSeatCount(it) } ?: 0

    fun isFewMicType(bzType: Int) = seats(bzType) in 1..4

    fun isManyMicType(bzType: Int) = seats(bzType) > 4
}
