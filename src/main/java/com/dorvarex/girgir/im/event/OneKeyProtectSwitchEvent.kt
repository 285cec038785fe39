package com.dorvarex.girgir.im.event

/** The one-key-protect setting was switched. */
class OneKeyProtectSwitchEvent(val open: Boolean)
