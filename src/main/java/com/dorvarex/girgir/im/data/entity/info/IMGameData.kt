package com.dorvarex.girgir.im.data.entity.info

/** 游戏消息：游戏类型（IGame.fromType）、这一局的 id 和结果（IGame.result） */
class IMGameData(var gameType: Int = 0, var gameId: Long = 0, var result: Int = 0)
