package com.norvino.voicegroup.role

/** The roles in a voice group by level (the higher, the more rights) and their names. */
object RoleManager {
    const val MEMBER = 1
    const val ADMIN = 2
    const val OWNER = 3

    val roleNameMap = mapOf(MEMBER to "成员", ADMIN to "管理员", OWNER to "群主")

    fun defaultRoleLevel() = MEMBER
}
