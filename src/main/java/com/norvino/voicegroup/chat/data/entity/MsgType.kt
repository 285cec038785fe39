package com.norvino.voicegroup.chat.data.entity

import androidx.room.TypeConverter

/** A group message's type; the store keeps [value] (0 text and 1 emoji are the report context's types). */
enum class MsgType(val value: Int) {
    TEXT(0),
    EMOJI(1),
    GIFT(2),
    SYSTEM(3);

    object Converter {
        @TypeConverter
        @JvmStatic
        fun toValue(type: MsgType): Int = type.value

        @TypeConverter
        @JvmStatic
        fun fromValue(value: Int): MsgType = values().firstOrNull { it.value == value } ?: TEXT
    }
}
