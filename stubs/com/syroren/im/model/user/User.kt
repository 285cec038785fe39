// Stand-in for the Hummer IM SDK (not available): a user by uid.
package com.syroren.im.model.user

class User(val id: Long)
