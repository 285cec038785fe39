package com.duowan.voice.videochat.facemonitor

/** The face monitoring of a video call (the female side's face results, the male side's report). */
interface IFaceMonitorDS {
    /** Seconds in which the female side's face was seen. */
    val femaleFaceCnt: Int

    /** Whether the female side hung up within the configured short time. */
    val shouldReportDurationTooShort: Boolean

    /** Whether a missing face already triggered the report choice. */
    fun hasTriggerReport(): Boolean
}
