package com.dorvarex.girgir.im.impl

/** The VIP guides waiting to show: the session-top guide names a session worth pinning. */
object VipGuideRepository {
    /** The user [targetUid] with whom the intimacy reached [intimacyValue]. */
    class VipSessionTopGuideInfo(val targetUid: Long, val intimacyValue: Long)

    private var topGuide: VipSessionTopGuideInfo? = null

    fun getTopGuideInfo() = topGuide

    fun clearTopGuide() {
        topGuide = null
    }
}
