package com.norvino.voicegroup.role

object RoleUtils {
    /** The owner and the admins manage the group. */
    fun isAdmin(level: Int) = level >= RoleManager.ADMIN
}
