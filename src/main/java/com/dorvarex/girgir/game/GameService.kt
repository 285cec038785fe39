/*
 * Rolls a private-chat game's outcome as soon as it starts: a die face or a rock, scissors or
 * paper pick. The result is returned with a fresh id, and UNKNOW gives no game.
 */
package com.dorvarex.girgir.game

import log.Logger
import kotlin.random.Random

/** 小游戏：私聊里的骰子和石头剪刀布，每局的结果在发起时掷出 */
class GameService : IGameService {
    private var entrance = GameEntrance.IM_ENTRANCE
    /**
     * Ids begin at the service's creation time in milliseconds and go up by one per game, so the
     * first game gets that time plus one.
     */
    private var lastId = System.currentTimeMillis()

    override fun setCurrentEntrance(entrance: GameEntrance) {
        this.entrance = entrance
    }

    override fun startGame(from: Long, to: Long, type: GameType, entrance: GameEntrance): IGame? {
        val result = when (type) {
            GameType.DICE -> Random.nextInt(1, 7)
            GameType.BAG_SHEAR -> Random.nextInt(0, 3)
            GameType.UNKNOW -> return null
        }
        Logger.info("GameService", "startGame $from -> $to $type in $entrance (current ${this.entrance}): $result")
        return IGame(++lastId, type, result)
    }
}
