package com.dorvarex.girgir.im.data.event

/** The unreceived-reply page closed; the session list reloads. */
class UnRecvReplyFragmentFinishEvent
