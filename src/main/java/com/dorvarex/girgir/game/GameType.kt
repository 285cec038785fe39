/*
 * Names the private-chat games, each with the link that opens it.
 */
package com.dorvarex.girgir.game

/** 私聊小游戏；[value] 是游戏入口链接 */
enum class GameType(val value: String) {
    DICE("girgir://game/dice"),
    BAG_SHEAR("girgir://game/bagShear"),
    UNKNOW("")
}
