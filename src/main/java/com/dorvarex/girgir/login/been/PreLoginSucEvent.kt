package com.dorvarex.girgir.login.been

/** Posted when the carrier one-key pre-login ended: [success] when the SIM's number is known. */
class PreLoginSucEvent(@JvmField val success: Boolean)
