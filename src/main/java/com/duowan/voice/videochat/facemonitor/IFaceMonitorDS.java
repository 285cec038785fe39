package com.duowan.voice.videochat.facemonitor;

import com.dorvarex.girgir.framework.viewmodel.SafeLiveData;

/**
 * The face monitoring of a video call (the female side's face results, the male side's report). In Java,
 * as its callers read its getters both as calls and as properties.
 */
public interface IFaceMonitorDS {
    /** Whether the peer shows a face now. */
    SafeLiveData<Boolean> getTargetHasFaceData();

    /** Whether the call is still shorter than the configured time after which the report choice is offered. */
    boolean getShouldReportDurationTooShort();

    /** Whether the peer's missing face already triggered the report choice. */
    boolean hasTriggerReport();

    /** How many of the own sent results showed a face. */
    int getFemaleFaceCnt();
}
