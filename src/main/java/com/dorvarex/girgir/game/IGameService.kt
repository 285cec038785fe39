package com.dorvarex.girgir.game

/** 小游戏服务：记下游戏从哪个入口进入 */
interface IGameService {
    fun setCurrentEntrance(entrance: GameEntrance)
}

/** 游戏入口：私聊、语音房、1v1 通话 */
enum class GameEntrance {
    IM_ENTRANCE, ROOM, ROOM_1v1
}
