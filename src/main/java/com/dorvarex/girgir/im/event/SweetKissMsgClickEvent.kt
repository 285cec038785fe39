package com.dorvarex.girgir.im.event

/** 点了甜蜜之吻消息 */
class SweetKissMsgClickEvent
