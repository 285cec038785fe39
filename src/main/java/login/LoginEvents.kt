package login

/** The login events under their other names. */
typealias LoginSuccessEvent = event.LoginSuccessEvent
typealias LogoutEvent = event.LogoutEvent
