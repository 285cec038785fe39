package com.duowan.voice.room.exitminimize.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The minimized room's floating view. */
class MiniRoomFloatView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
