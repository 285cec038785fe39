package com.dorvarex.girgir.mediaservice.api

/**
 * 音频播放状态监听
 */
interface AudioPlayStateListener
