package com.dorvarex.girgir.game

/** 小游戏服务：记下游戏从哪个入口进入，开一局 */
interface IGameService {
    fun setCurrentEntrance(entrance: GameEntrance)

    /** [from] 向 [to] 发起一局 [type]，得到这一局；不能玩时为 null */
    fun startGame(from: Long, to: Long, type: GameType, entrance: GameEntrance): IGame?
}

/** 游戏入口：私聊、语音房、1v1 通话 */
enum class GameEntrance {
    IM_ENTRANCE, ROOM, ROOM_1v1
}
