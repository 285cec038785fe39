package com.dorvarex.girgir.login.been

/** Posted when a phone number was bound to the account. */
class BindPhoneSuccessEvent

/** Posted when a phone number was bound during a login. */
class LoginBindPhoneSuccessEvent

/** Posted when a third-party account was unbound. */
class UnBindThirdPartSuccessEvent
