/*
 * Holds one game's id, type and rolled result, and maps a type to the number a message records.
 */
package com.dorvarex.girgir.game

/** 一局小游戏：[id] 和出的结果 [result]（骰子点数，或石头 0 剪刀 1 布 2） */
class IGame(val id: Long, val type: GameType, val result: Int) {
    companion object {
        /** 消息里记的游戏类型：骰子 1，石头剪刀布 2 */
        @JvmStatic
        fun fromType(type: GameType) = when (type) {
            GameType.DICE -> 1
            GameType.BAG_SHEAR -> 2
            GameType.UNKNOW -> 0
        }
    }
}
