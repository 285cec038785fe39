package com.dorvarex.girgir.hiido.api

/**
 * 返回码上报的 uri
 */
object ReportCodeURI {
    /** 被 JavaCrashRescue 救回的崩溃 */
    const val CRASH_RESCUE = "girgir/crash/rescue"
    const val BIZ_TYPE_INVALID = "girgir/1v1/biztype/invalid"

    /** 观众进房结果 */
    const val JOIN_ROOM_AUDIENCE = "girgir/room/join/audience"
}
