package com.duowan.voice.videochat.event

/** The current call's invite is called off: a minimized call closes as its close button would. */
class VCCancelInviteEvent
