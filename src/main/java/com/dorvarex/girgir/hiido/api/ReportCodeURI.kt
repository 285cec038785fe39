package com.dorvarex.girgir.hiido.api

/**
 * 返回码上报的 uri
 */
object ReportCodeURI {
    /** 被 JavaCrashRescue 救回的崩溃 */
    const val CRASH_RESCUE = "girgir/crash/rescue"

    /** 观众进房结果 */
    const val JOIN_ROOM_AUDIENCE = "girgir/room/join/audience"
}
