package com.dorvarex.girgir.im.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The tip that a free video call is waiting (its button img_video_now comes from the layout). */
class ChatFreeVideoTipsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
