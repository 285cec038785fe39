package com.dorvarex.girgir.revenue.gift.giftbar.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.lorranex.turnover.gift.bean.GiftInfo

/** Floats a chosen gift's extra note (its extras' "floatDesc") over the panel; hidden when it has none. */
class GiftDescriptionFloatView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    fun updateData(toUid: Long, gift: GiftInfo?, isGuardScene: Boolean) {
        val note = gift?.desc?.optString("floatDesc").orEmpty()
        text = note
        visibility = if (note.isEmpty()) GONE else VISIBLE
    }
}
