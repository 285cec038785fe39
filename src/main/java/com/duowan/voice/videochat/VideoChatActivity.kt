package com.duowan.voice.videochat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.dorvarex.girgir.framework.platform.BaseActivity
import com.duowan.voice.chat.base.DataSourceManager
import com.duowan.voice.videochat.facemask.FaceMaskComponent
import com.duowan.voice.videochat.facemask.IFaceMaskDS
import com.duowan.voice.videochat.link.ILinkDS
import com.duowan.voice.videochat.link.LinkComponent
import com.duowan.voice.videochat.link.VideoChatParams
import com.duowan.voice.videochat.revenue.RevenueComponent
import com.dorvarex.girgir.framework.util.ActivityTracker

/** The 1v1 call screen: holds the call's components while a call is on; with none it closes. */
class VideoChatActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_chat_activity)
        if (DataSourceManager.get(ILinkDS::class.java) == null) {
            finish()
            return
        }
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.video_chat_container, LinkComponent())
                .add(R.id.video_chat_container, RevenueComponent()).apply {
                    if (DataSourceManager.get(IFaceMaskDS::class.java) != null) add(R.id.video_chat_container, FaceMaskComponent())
                }.commitNow()
        }
    }

    companion object {
        const val RESTORE_KEY = "restore"

        /** Opens the screen of the current call; [restore] from its float window. */
        @JvmStatic
        @JvmOverloads
        fun start(context: Context, restore: Boolean = false) {
            val intent = Intent(context, VideoChatActivity::class.java).putExtra(RESTORE_KEY, restore)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /** Opens the screen of the current call (started with [params]) from its float window. */
        @JvmStatic
        fun start(params: VideoChatParams, restore: Boolean) = start(ActivityTracker.topActivity ?: ActivityTracker.context, restore)
    }
}
