package com.norvino.voicegroup.setting

/** How a group takes join requests: passed at once, reviewed by an admin, or by its conditions; the ordinal is the server's applySetting. */
enum class ApplyConditionSetting { AUTO, ADMIN, CONDITION }
