// Stand-in for the Hummer IM SDK (not available): whether a user is online.
package com.syroren.im.model.user

class UserOnlineStatus(val user: User, val isOnline: Boolean)
