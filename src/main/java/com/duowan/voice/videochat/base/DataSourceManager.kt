package com.duowan.voice.videochat.base

/** The call's data sources under the name the minimize window uses. */
typealias DataSourceManager = com.duowan.voice.chat.base.DataSourceManager
