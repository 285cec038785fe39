package app.event

/** The login events under their other names. */
typealias LoginSuccessEvent = event.LoginSuccessEvent
typealias LogoutEvent = event.LogoutEvent
typealias KickOutEvent = event.KickOutEvent
