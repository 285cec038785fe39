package com.norvino.voicegroup.invite

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity

/** The page to invite friends into the user's group. */
class InviteActivity : FragmentActivity() {
    companion object {
        fun start(activity: Activity) = activity.startActivity(Intent(activity, InviteActivity::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
    }
}
