package com.dorvarex.girgir.event

/** The user logged out on this device. */
typealias LocalLogoutMessage = event.LogoutEvent
