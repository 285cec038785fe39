package com.dorvarex.girgir.mediaservice.api

/**
 * 录音计时回调
 */
interface TickCallback
