package com.dorvarex.girgir.im.data.entity.info

/** 游戏消息：游戏类型（IGame.fromType）和这一局的 id */
class IMGameData(var gameType: Int = 0, var gameId: Long = 0)
