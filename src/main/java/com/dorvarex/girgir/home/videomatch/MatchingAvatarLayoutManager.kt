package com.dorvarex.girgir.home.videomatch

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/** Lays the looping avatars out in a row; moveTo brings one to the front. */
class MatchingAvatarLayoutManager(context: Context) : LinearLayoutManager(context, HORIZONTAL, false) {

    fun moveTo(position: Int, onMoved: (() -> Unit)?) {
        if (itemCount > 0) scrollToPositionWithOffset(position % itemCount, 0)
        onMoved?.invoke()
    }
}
