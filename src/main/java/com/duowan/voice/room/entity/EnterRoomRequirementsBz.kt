package com.duowan.voice.room.entity

/** The notice of a room's entry requirements (a join answered with code 100). */
data class EnterRoomRequirementsBz(var title: String? = null, var content: String? = null)
