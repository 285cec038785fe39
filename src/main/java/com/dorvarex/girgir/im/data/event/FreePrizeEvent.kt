package com.dorvarex.girgir.im.data.event

/** 得到免费奖励（视频时长、免费消息）后发出 */
class FreePrizeEvent
