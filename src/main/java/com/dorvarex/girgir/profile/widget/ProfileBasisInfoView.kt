/*
 * Formats a user's age, height and occupation into one line of text, leaving out any part that is
 * missing.
 */
package com.dorvarex.girgir.profile.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.dorvarex.girgir.personal.R
import com.girgir.proto.nano.GirgirUser

/** The user's basic facts on one line: age, height, occupation (those given). */
class ProfileBasisInfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    fun updateData(info: GirgirUser.UserInfo) {
        // Age and height count only when above 0, and occupation only when it is non-empty. So age
        // 25, height 0 and occupation "Nurse" give two parts: "<age text> | Nurse". When all three
        // are missing, the text is empty.
        text = listOfNotNull(
            info.age.takeIf { it > 0 }?.let { context.getString(R.string.profile_age, it) },
            info.height.takeIf { it > 0 }?.let { context.getString(R.string.profile_height, it) },
            info.occupation?.occupationDesc?.takeIf { it.isNotEmpty() }
        ).joinToString(" | ")
    }
}
