package com.dorvarex.girgir.im.data.event

/** 收起私聊页的键盘 */
class HideKeyBoardEvent
