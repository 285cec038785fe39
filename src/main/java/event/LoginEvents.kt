package event

/** Posted when a login succeeded: the account's uid and ticket. */
class LoginSuccessEvent(@JvmField val uid: Long, @JvmField val ticket: String)

/** Posted when the user logged out and the account was cleared. */
class LogoutEvent

/** Posted when the server ended the login of [userId] for [resultCode]. */
class KickOutEvent(@JvmField val userId: Long = 0L, @JvmField val resultCode: Int = 0, @JvmField val description: String = "")
