package com.duowan.voice.videochat.api

/** Where a room or a call stands: before joining, in it, ended. */
enum class LinkStatus { PRE, LIVING, END }
