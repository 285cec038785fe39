package com.duowan.voice.videochat.event

/** The face-mask unlock gift was sent: the mask drops from the peer's video. */
class FaceMaskDropDownEvent
