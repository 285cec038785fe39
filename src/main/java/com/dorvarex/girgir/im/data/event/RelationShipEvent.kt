package com.dorvarex.girgir.im.data.event

/** 关系（关注、拉黑）有变时发出 */
class RelationShipEvent(val notice: Any?)
