package com.dorvarex.girgir.profile.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.girgir.proto.nano.GirgirUser

/** The voice card's entry, shown when the user has recorded one. */
class ProfileVoiceCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    fun update(info: GirgirUser.UserInfo) {
        visibility = if (info.voiceCard.isEmpty()) View.GONE else View.VISIBLE
    }
}
