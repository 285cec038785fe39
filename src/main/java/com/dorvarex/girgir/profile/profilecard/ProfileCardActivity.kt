/*
 * Loads the signed-in user's business card into one text view, showing the WeChat and remark or
 * the empty-state text.
 */
package com.dorvarex.girgir.profile.profilecard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.dorvarex.girgir.framework.platform.BaseActivity
import com.dorvarex.girgir.personal.R
import com.dorvarex.girgir.repository.UserRepository

/** The user's own business card: the WeChat and remark that others unlock. */
class ProfileCardActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val card = TextView(this)
        setContentView(card)
        // A null answer and a card without WeChat both count as empty, so a remark alone is not
        // shown.
        UserRepository.getMyBusinessCard { resp ->
            card.text = if (resp == null || resp.weChat.isEmpty()) getString(R.string.profile_card_empty)
            else getString(R.string.profile_card_content, resp.weChat, resp.remark)
        }
    }

    companion object {
        fun start(context: Context, uid: Long) =
            context.startActivity(Intent(context, ProfileCardActivity::class.java).putExtra("KEY_UID", uid))
    }
}
