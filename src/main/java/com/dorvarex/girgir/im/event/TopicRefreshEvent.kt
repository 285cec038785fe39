package com.dorvarex.girgir.im.event

/** 话题列表有变时发出 */
class TopicRefreshEvent
