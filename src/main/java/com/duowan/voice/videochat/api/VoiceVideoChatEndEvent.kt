package com.duowan.voice.videochat.api

/** Posted when a 1v1 call ended. */
class VoiceVideoChatEndEvent
