/*
 * Shows the user's about-me through a formatted string resource and collapses the view when there
 * is none.
 */
package com.dorvarex.girgir.profile.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.dorvarex.girgir.personal.R
import com.girgir.proto.nano.GirgirUser

/** The user's about-me, hidden when empty. */
class ProfileOtherInfo @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    fun updateData(info: GirgirUser.UserInfo) {
        visibility = if (info.aboutMe.isEmpty()) View.GONE else View.VISIBLE
        // The text is set even when the view is hidden, so it always holds the latest user's
        // value.
        text = context.getString(R.string.profile_about_me, info.aboutMe)
    }
}
