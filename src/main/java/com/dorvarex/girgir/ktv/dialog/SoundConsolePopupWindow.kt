package com.dorvarex.girgir.ktv.dialog

import android.content.Context
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.SeekBar

/**
 * The singer's sound console: a volume bar in a popup that closes on an outside touch.
 */
class SoundConsolePopupWindow(context: Context) : PopupWindow(
    SeekBar(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true
)
