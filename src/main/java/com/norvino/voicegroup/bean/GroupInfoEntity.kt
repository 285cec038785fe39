package com.norvino.voicegroup.bean

import java.io.Serializable

/** The group a settings page is for, as its detail page showed it. */
data class GroupInfoEntity(val groupId: String, val name: String, val intro: String, val logoUrl: String) : Serializable
