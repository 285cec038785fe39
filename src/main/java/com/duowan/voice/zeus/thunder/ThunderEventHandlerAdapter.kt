package com.duowan.voice.zeus.thunder

import com.thunder.livesdk.ThunderEventHandler

/** A Thunder event handler that callers override only where they care. */
open class ThunderEventHandlerAdapter : ThunderEventHandler()
