/*
 * Shows two badges, each either visible or gone. The real-person badge follows the user info given
 * to updateData. The real-name badge follows a separate boolean from setRealNameState, so the two
 * can be refreshed at different times.
 */
package com.dorvarex.girgir.profile.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.dorvarex.girgir.personal.R
import com.girgir.proto.nano.GirgirUser

/** The badges: real person (identificationStatus 1) and real name (the server's real-name check). */
class ProfileCertificationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    init {
        // Attach is true, so the badge children exist inside this layout before either update
        // method looks them up by id.
        LayoutInflater.from(context).inflate(R.layout.profile_view_certification, this, true)
    }

    fun updateData(info: GirgirUser.UserInfo) {
        // Any status other than 1 hides the badge, including unset values.
        findViewById<View>(R.id.tv_real_person).visibility = if (info.identificationStatus == 1) View.VISIBLE else View.GONE
    }

    fun setRealNameState(verified: Boolean) {
        findViewById<View>(R.id.tv_real_name).visibility = if (verified) View.VISIBLE else View.GONE
    }
}
