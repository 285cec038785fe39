/*
 * Shows every recent visitor, seen or not, in a plain vertical list. onCreate sets an empty
 * LinearLayout as the content, then calls getRecentVisitors with all = true and adds one TextView
 * for each returned user. Because a callback is passed, the shared recentVisitors live data keeps
 * its value.
 */
package com.dorvarex.girgir.im.ui.session.recentvisitor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvarex.girgir.framework.platform.BaseActivity
import com.dorvarex.girgir.im.data.ChatRepository
import com.dorvarex.girgir.im.ui.session.getRecentVisitors
import com.dorvarex.girgir.profile.api.IUserService
import service.ServiceLocator

/** Who visited the user's profile, newest first; a tap opens the visitor's profile. */
class RecentVisitorActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(list)
        // A null response or null userInfos adds no rows, so the screen stays blank.
        ChatRepository.getRecentVisitors(1, { resp ->
            resp?.userInfos?.forEach { user ->
                list.addView(TextView(this).apply {
                    text = user.nickName
                    setPadding(36, 24, 36, 24)
                    // Each row captures its own user's uid; if no IUserService is registered, the
                    // tap does nothing.
                    setOnClickListener { ServiceLocator.get(IUserService::class.java)?.openProfileActivity(user.uid, context = this@RecentVisitorActivity) }
                })
            }
        }, all = true)
    }

    companion object {
        fun start(context: Context) = context.startActivity(Intent(context, RecentVisitorActivity::class.java))
    }
}
