/*
 * Lists the sessions that IMDataRepository.getLongTimeNotReceiveReplySessions(0) returns, read
 * synchronously in onCreate and sorted by updateTime, newest first. Each session becomes a
 * tappable name row that opens its chat. onDestroy posts UnRecvReplyFragmentFinishEvent through
 * Sly.滑.滑.
 */
package com.dorvarex.girgir.im.ui.session.unrecievereply

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvarex.girgir.framework.platform.BaseActivity
import com.dorvarex.girgir.im.ChatFrom
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.event.UnRecvReplyFragmentFinishEvent
import com.dorvarex.girgir.im.ui.chat.ChatActivity
import tv.athena.core.sly.Sly

/** The chats whose other side has not replied yet, newest first; a tap opens the chat. */
class UnReceiveReplySessionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(list)
        // The list is built once, so sessions that change later are not shown until the activity
        // is created again.
        IMDataRepository.getLongTimeNotReceiveReplySessions(0).sortedByDescending { it.updateTime }.forEach { session ->
            val uid = session.sessionUid
            list.addView(TextView(this).apply {
                // Falls back to the uid as text when the user is not cached or has an empty
                // nickname; for example, uid 1234 shows as "1234".
                text = IMDataRepository.getUser(uid)?.nickname?.takeIf { it.isNotEmpty() } ?: uid.toString()
                setPadding(36, 24, 36, 24)
                // Opens ChatActivity for the captured uid with ChatFrom.SESSION.
                setOnClickListener { ChatActivity.start(this@UnReceiveReplySessionActivity, uid, ChatFrom.SESSION) }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy() on every destroy, whether from finish or from a
        // configuration change.
        Sly.滑.滑(UnRecvReplyFragmentFinishEvent())
    }

    companion object {
        fun start(context: Context) = context.startActivity(Intent(context, UnReceiveReplySessionActivity::class.java))
    }
}
