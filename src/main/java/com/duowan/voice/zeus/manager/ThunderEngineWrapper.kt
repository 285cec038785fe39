package com.duowan.voice.zeus.manager

import com.thunder.livesdk.ThunderEngine

/** The media engine as ThunderManager hands it out. */
class ThunderEngineWrapper(val engine: ThunderEngine)
