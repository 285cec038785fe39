package com.dorvarex.girgir.login.event

/** Posted when the screen a kick-out closed is gone. */
class KickOutActivityDestroyEvent
