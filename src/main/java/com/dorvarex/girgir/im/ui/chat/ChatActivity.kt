/*
 * Hosts ChatFragment and provides entry points that open a chat by uid. navigate puts the uid and
 * the from value under UID_KEY and CHAT_FROM_KEY. scrollToNextUnread reads the activity-scoped
 * ChatBusinessViewModel to switch chats, and scrollToGiftMsg looks up a row in the fragment's
 * adapter snapshot.
 */
package com.dorvarex.girgir.im.ui.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.dorvarex.girgir.framework.platform.BaseActivity
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.ChatFrom
import com.dorvarex.girgir.im.R

/** 私聊页：承载 ChatFragment，对方 uid 和来源由 intent 带入 */
class ChatActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.im_activity_chat)
        // After recreation the fragment manager restores ChatFragment itself; replacing it again
        // would discard that state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.chat_container, ChatFragment()).commit()
        }
    }

    /** Opens the next chat with unread messages in place of this one. */
    fun scrollToNextUnread() {
        // Takes the first uid in the list. An unset or empty list returns early and leaves this
        // chat open.
        val uid = ViewModelProvider(this).get(ChatBusinessViewModel::class.java).uidList.value?.firstOrNull() ?: return
        navigate(this, uid, ChatFrom.SESSION)
        // Finishing after starting the new chat means Back does not return to the chat just left.
        finish()
    }

    /** Scrolls the messages to the message [msgId]. */
    fun scrollToGiftMsg(msgId: Long) {
        val fragment = supportFragmentManager.findFragmentById(R.id.chat_container) as? ChatFragment ?: return
        // Matches msgId among the rows loaded so far. The result is -1 when the message is not in
        // the snapshot, and then nothing scrolls.
        val position = fragment.getChatAdapter().snapshot().indexOfFirst { (it as? MsgWithUser)?.msg?.msgId == msgId }
        if (position >= 0) findViewById<ChatRecyclerView>(R.id.rv_chat)?.scrollToPosition(position)
    }

    companion object {
        const val UID_KEY = "uid"
        const val CHAT_FROM_KEY = "chat_from"
        const val CHAT_OPEN = "chat_open"
        const val GIFT_RECEIVED = "gift_received"

        fun start(activity: Activity?, uid: Long, from: ChatFrom) = activity?.let { navigate(it, uid, from) }

        fun navigate(context: Context, uid: Long, from: ChatFrom) {
            val intent = Intent(context, ChatActivity::class.java)
                .putExtra(UID_KEY, uid)
                .putExtra(CHAT_FROM_KEY, from.value)
            // Android needs the new-task flag when an activity is started from a context that is
            // not an Activity.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
