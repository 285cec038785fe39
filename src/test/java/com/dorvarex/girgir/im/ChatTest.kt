/*
 * Robolectric tests drive the one-to-one chat screen against the in-process server, whose tables
 * in Server.state the tests read, seed and clean up, and against a second RPC connection that acts
 * as the other user. Each test logs in through StartTest, opens a chat with IIMChatService.toChat,
 * and then clicks or types into views. It idles the main looper and checks the rows of
 * IMDataRepository, the views, the toasts and the server's tables. Work that ends off the main
 * thread is awaited with waitUntil, which polls. Changes to server state are undone in finally
 * blocks, and the companion's helpers are public so that other tests can reuse them.
 */
package com.dorvarex.girgir.im

import android.content.ClipboardManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.task.TaskType
import com.dorvarex.girgir.im.event.FlippedChatEvent
import com.dorvarex.girgir.im.ui.chat.ChatActivity
import android.widget.EditText
import android.widget.TextView
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import org.robolectric.shadows.ShadowAudioRecord
import com.dorvarex.girgir.im.data.entity.MsgStatus
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.ui.chat.ChatFragment
import com.dorvarex.girgir.im.ui.widget.GuardEntranceView
import com.dorvarex.girgir.im.util.span.ImTipMessages
import com.girgir.proto.relation.nano.Guard
import com.google.protobuf.nano.MessageNano
import com.lorranex.turnover.gift.bean.GiftInfo
import com.irpcservice.DigitGroup
import com.irpcservice.IRPCService
import com.irpcservice.LocalRPCService
import com.irpcservice.Message
import com.irpcservice.RPCParam
import com.irpcservice.ServiceId
import com.syroren.im._internals.bridge.helper.P2PText
import org.json.JSONObject
import appconfig.AppConfigLoader
import com.dorvarex.girgir.profile.ProfileActivity
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.IVideoChatService
import com.duowan.voice.videochat.api.VideoChatFrom
import java.util.concurrent.TimeUnit
import com.dorvarex.girgir.commonresource.util.FreeSpaceMonitor
import com.duowan.voice.shortvideo.play.ShortVideoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import server.Server
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import service.ServiceLocator

/** The 1:1 chat screen: opened from the app, a typed text reaches the other user and the reply shows. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * The connection used as user 10002: tests that need it call connect and login themselves, and
     * end() logs it out after every test.
     */
    private val other = LocalRPCService()

    /**
     * Runs after each test, failed ones included: it logs out the second connection, reloads the
     * app config and ends the app's connection, in that order.
     */
    @After
    fun end() {
        other.logout()
        AppConfigLoader.init()
        StartTest.endConnection()
    }

    @Test
    fun aTypedTextReachesTheOtherUserAndTheReplyShows() {
        // Logs in with the default account, 10001, which the reply below is addressed to, and
        // gives the home screen that toChat starts from.
        val home = StartTest.logIn()
        // Filled by the listener below with the text of each one-to-one message that reaches
        // 10002, in order of arrival.
        val received = ArrayList<String>()
        other.connect()
        other.login(10002)
        other.addMessageListener(object : IRPCService.MessageListener {
            override fun onRecv(serviceId: ServiceId, msg: Message) {
                // The body is a P2PText proto whose text field holds JSON; only its "text" value
                // is kept, the same shape the reply below is built in.
                received += JSONObject(MessageNano.mergeFrom(P2PText(), msg.body.data).text).getString("text")
            }
            // Group messages do not concern this test and are ignored.
            override fun onRecv(serviceId: ServiceId, group: String, msg: Message) {}
            override fun onRecv(serviceId: ServiceId, group: DigitGroup, msg: Message) {}
        })

        // Opens the chat with 10002 as if from a profile page; StartTest.started() then gives the
        // activity that this started.
        ServiceLocator.get(IIMChatService::class.java)!!.toChat(home, 10002, ChatFrom.PROFILE)
        val chat = StartTest.started()!!
        // Lets the work the chat posted on opening run, so that the title and the tip are set
        // before they are read.
        ShadowLooper.idleMainLooper()
        assertEquals("阿杰", chat.findViewById<TextView>(R.id.tv_title).text.toString())
        // A woman's anti-fraud tip is the women's.
        assertEquals("对方索要红包请提高警惕", chat.findViewById<TextView>(R.id.tv_anti_fraud_tips).text.toString())
        // The cast reaches the fragment manager; single() fails if the screen holds no
        // ChatFragment or more than one.
        val fragment = (chat as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments.filterIsInstance<ChatFragment>().single()
        // Reads the adapter's current snapshot and keeps only message rows with a text, so tips,
        // system messages and other row types never enter the comparisons.
        fun shown() = fragment.getChatAdapter().snapshot().mapNotNull { (it as? MsgWithUser)?.msg }.filter { it.textInfo != null }
        // The texts the server keeps between the two show first (when this phone holds none of them).
        val history = shown().map { it.textInfo.text }

        // An empty text is not sent.
        chat.findViewById<View>(R.id.btn_send).performClick()
        ShadowLooper.idleMainLooper()
        // An unchanged list after the click is what proves that nothing was added.
        assertEquals(history, shown().map { it.textInfo.text })

        chat.findViewById<EditText>(R.id.et_chat).setText("晚上好")
        chat.findViewById<View>(R.id.btn_send).performClick()
        ShadowLooper.idleMainLooper()
        // The new text is appended after the history. It is marked SUCCESS, the input box is
        // cleared, and the other side got it exactly once.
        assertEquals(history + "晚上好", shown().map { it.textInfo.text })
        assertEquals(MsgStatus.SUCCESS, shown().last().status)
        assertEquals("", chat.findViewById<EditText>(R.id.et_chat).text.toString())
        assertEquals(listOf("晚上好"), received)

        // Addressed to 10001 and wrapped in JSON the same way the app writes its texts, so the app
        // reads it as a normal text.
        val reply = P2PText().apply { receiver = 10001; text = JSONObject().put("text", "你好").toString() }
        // Both result callbacks are no-ops: the outcome is checked through the chat's list
        // instead.
        other.rpc(RPCParam.Builder("hummer").setFuncName("sendP2P").setProtoData(MessageNano.toByteArray(reply)).build(),
            { _, _, _ -> }, { _, _, _, _ -> })
        ShadowLooper.idleMainLooper()
        assertEquals(history + listOf("晚上好", "你好"), shown().map { it.textInfo.text })
        // The last row's sender is 10002, so the reply shows as a received message and not as one
        // of ours.
        assertEquals(10002L, shown().last().senderUid)
    }

    @Test
    fun aNewMessageInAnAlreadyReadChatShowsTheNextUnreadButton() {
        val home = StartTest.logIn()
        // A third connection, logged in as 10003; the finally block logs it out.
        val third = LocalRPCService().apply { connect(); login(10003) }
        // Sends [text] from 10003 to 10001 through the same sendP2P call the other tests use.
        fun say(text: String) = third.rpc(RPCParam.Builder("hummer").setFuncName("sendP2P").setProtoData(MessageNano.toByteArray(
            P2PText().apply { receiver = 10001; this.text = JSONObject().put("text", text).toString() })).build(), { _, _, _ -> }, { _, _, _, _ -> })
        try {
            // 橙子 writes while her chat is open, so it is read at once.
            openChat(10003, home)
            say("在吗")
            // Waits until the local store holds the text, so the message has been handled before
            // the next chat opens.
            waitUntil { IMDataRepository.getMsgsByUid(10003).any { it.textInfo?.text == "在吗" } }
            // Opening 10002's chat on top leaves 10003's chat behind it; the next message from
            // 10003 then arrives while that chat is not the one on screen.
            val chat = openChat(10002, home)
            // Waits for a text from the history the server keeps for 10002, so that chat's
            // messages have loaded.
            waitUntil { IMDataRepository.getMsgsByUid(10002).any { it.textInfo?.text == "你好呀" } }
            // Gives background work time to settle before the button is checked, so a hidden
            // button is not seen merely because its update has not arrived yet.
            Thread.sleep(300)
            ShadowLooper.idleMainLooper()
            val next = chat.findViewById<View>(R.id.next_unread_view)
            // No unread message has arrived yet, so the button must be hidden; isShown also needs
            // every ancestor to be visible.
            assertTrue(!next.isShown)
            say("还在吗")
            // A new message from another chat makes the button appear.
            waitUntil { next.isShown }
        } finally {
            third.logout()
            // Removes the server's copies of 10003's texts to 10001 and the session between the
            // two users whichever side holds uid, because both ends are compared as a set. It then
            // deletes the local session, so no later test sees them.
            Server.state.table("messages").removeAll { it.optLong("fromUid") == 10003L && it.optLong("toUid") == 10001L }
            Server.state.table("sessions").removeAll { setOf(it.optLong("uid"), it.optLong("targetUid")) == setOf(10001L, 10003L) }
            IMDataRepository.getSessionByUid(10003)?.let { IMDataRepository.deleteSession(it, TaskType.DELETEALL) }
        }
    }

    /** The row of [msg] in the chat's list, laid out. */
    private fun row(chat: FragmentActivity, msg: Msg): View {
        // Measures and lays the list out at 720×4000 px so that its rows get view holders; without
        // a layout, findViewHolderForAdapterPosition would find none and the !! below would throw.
        val list = chat.findViewById<RecyclerView>(R.id.rv_chat)
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 4000)
        val chatFragment = chat.supportFragmentManager.fragments.filterIsInstance<ChatFragment>().single()
        // Compares by identity (===), so [msg] must be the very object the adapter holds. A
        // message that is not in the snapshot gives -1, and the lookup then fails at the !!.
        val position = chatFragment.getChatAdapter().snapshot().indexOfFirst { (it as? MsgWithUser)?.msg === msg }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Long-presses the message's content, then reads the labels of the newest popup window in
     * order; every child of the popup is expected to be a TextView.
     */
    private fun longPressMenu(chat: FragmentActivity, msg: Msg): List<String> {
        row(chat, msg).findViewById<View>(R.id.contentFrameLayout).performLongClick()
        val menu = shadowOf(chat.application).latestPopupWindow.contentView as ViewGroup
        return (0 until menu.childCount).map { (menu.getChildAt(it) as TextView).text.toString() }
    }

    /** Sends [text] as 10002 (its connection [other]) to 10001, the way the app writes a message. */
    private fun sendAsOther(function: String, uuid: String, text: String = "") {
        // The uuid goes both into the proto field and into the JSON text, so sendP2P and revokeP2P
        // can name the same message.
        val p2p = P2PText().apply { receiver = 10001; this.uuid = uuid; this.text = JSONObject().put("text", text).put("uuid", uuid).toString() }
        // [function] picks the RPC, for example sendP2P to send or revokeP2P to withdraw.
        other.rpc(RPCParam.Builder("hummer").setFuncName(function).setProtoData(MessageNano.toByteArray(p2p)).build(), { _, _, _ -> }, { _, _, _, _ -> })
        // Lets the app handle the push before the caller checks the store.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aManReadsTheMensAntiFraudTip() {
        // Logs in with a second account, whose phone and code are given here, and opens its chat
        // with 10001.
        ServiceLocator.get(IIMChatService::class.java)!!.toChat(StartTest.logIn("13800000002", "1357"), 10001, ChatFrom.PROFILE)
        val chat = StartTest.started()!!
        ShadowLooper.idleMainLooper()
        assertTrue(chat.findViewById<View>(R.id.ll_anti_fraud_tips).isShown)
        assertEquals("不要轻信借钱的请求", chat.findViewById<TextView>(R.id.tv_anti_fraud_tips).text.toString())
    }

    @Test
    fun theLongPressMenuCopiesAndWithdrawsWithinFiveMinutes() {
        // Collects the uuid of each message the server forwards to 10002 under the function name
        // "revoke".
        val revoked = ArrayList<String>()
        other.connect()
        other.login(10002)
        other.addMessageListener(object : IRPCService.MessageListener {
            override fun onRecv(serviceId: ServiceId, msg: Message) {
                // Messages under other function names are ignored, so only withdrawals are
                // counted.
                if (serviceId.functionName == "revoke") revoked += MessageNano.mergeFrom(P2PText(), msg.body.data).uuid
            }
            override fun onRecv(serviceId: ServiceId, group: String, msg: Message) {}
            override fun onRecv(serviceId: ServiceId, group: DigitGroup, msg: Message) {}
        })
        val chat = openChat(10002)
        val msg = send(chat, "在吗")
        // The order of the menu matters: the clicks below reach copy as child 0 and withdraw as
        // child 1.
        assertEquals(listOf("复制", "撤回"), longPressMenu(chat, msg))
        val menu = shadowOf(chat.application).latestPopupWindow.contentView as ViewGroup
        menu.getChildAt(0).performClick()
        // The copy item puts the text on the system clipboard as the first item of the primary
        // clip.
        val clipboard = chat.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("在吗", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Opens the menu again, so that latestPopupWindow is a fresh popup with both items.
        longPressMenu(chat, msg)
        (shadowOf(chat.application).latestPopupWindow.contentView as ViewGroup).getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()
        // After the withdrawal the chat ends with a system tip, and the withdrawn message object
        // is gone from the store.
        assertEquals("你撤回了一条消息", IMDataRepository.getMsgsByUid(10002).last().systemMsgInfo?.text)
        assertTrue(IMDataRepository.getMsgsByUid(10002).none { it === msg })
        // The withdraw went through the IM: the server marked its copy and told the other user.
        assertEquals(listOf(msg.uuid), revoked)
        // The server keeps exactly one row with the message's uuid and sets its revoked flag.
        assertTrue(Server.state.table("messages").single { it.optString("uuid") == msg.uuid }.optBoolean("revoked"))
        // A text that the other user withdraws is replaced by the withdrawn tip.
        sendAsOther("sendP2P", "u-withdrawn", "等等")
        // The other user's text first arrives as a normal text under uuid u-withdrawn.
        assertEquals("等等", IMDataRepository.getMsgsByUid(10002).last().textInfo?.text)
        // The withdrawal names the same uuid with an empty text; afterwards the last message is a
        // system message carrying the withdrawn tip.
        sendAsOther("revokeP2P", "u-withdrawn")
        assertEquals(ImTipMessages.messageWithdrawTip, IMDataRepository.getMsgsByUid(10002).last().systemMsgInfo?.richTextContent)

        // Six minutes later a message can no longer be withdrawn.
        val old = send(chat, "还在吗")
        // Moves the send time back 6 × 60 × 1000 = 360,000 ms, past the five-minute limit of
        // 300,000 ms, so the menu is built without the withdraw item.
        old.insertTime -= 6 * 60 * 1000L
        assertEquals(listOf("复制"), longPressMenu(chat, old))
    }

    @Test
    fun aDisabledAccountClosesTheChatAndAFailedMessageResends() {
        // Not logged in, the chat closes as soon as it opens.
        val login = StartTest.launch()
        // The chat opened with only a target uid and no login finishes at once.
        assertTrue(StartTest.open(Intent(login, ChatActivity::class.java).putExtra(ChatActivity.UID_KEY, 10002L)).isFinishing)

        // Logs in from the login screen that is already open rather than launching a new one.
        val home = StartTest.logIn(screen = login)
        ServiceLocator.get(IIMChatService::class.java)!!.toChat(home, 10003, ChatFrom.PROFILE)
        // 10003 is kept banned on the server, which the finally block below restores.
        val chat = StartTest.started() as FragmentActivity
        chat.findViewById<EditText>(R.id.et_chat).setText("你好")
        chat.findViewById<View>(R.id.btn_send).performClick()
        ShadowLooper.idleMainLooper()
        // 10003 is banned: the message fails and shows its resend button; once the ban ends it resends.
        val msg = IMDataRepository.getMsgsByUid(10003).last { it.textInfo?.text == "你好" }
        assertEquals(MsgStatus.FAIL, msg.status)
        val resend = row(chat, msg).findViewById<View>(R.id.ll_resend_msg)
        assertEquals(View.VISIBLE, resend.visibility)
        // Lifts the ban before the resend; the finally block sets it again so that later tests
        // still find 10003 banned.
        Server.state.user(10003)!!.put("banned", false)
        try {
            resend.performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(MsgStatus.SUCCESS, msg.status)
            // Looks the row up again rather than reusing the old view, since the adapter may have
            // rebound it.
            assertEquals(View.GONE, row(chat, msg).findViewById<View>(R.id.ll_resend_msg).visibility)
        } finally {
            Server.state.user(10003)!!.put("banned", true)
        }
    }

    @Test
    fun thePanelsShowTheServersValuesAndAnInviteSendsItsMessage() {
        // A flipped chat from 10001 to 10002 that ends 7,200,000 ms (two hours) from now, so it is
        // active while the chat loads.
        val flipped = JSONObject().put("uid", 10001).put("targetUid", 10002).put("endTime", System.currentTimeMillis() + 7_200_000)
        Server.state.table("flippedChats").add(flipped)
        val chat = openChat(10002)
        val fragment = chat.supportFragmentManager.fragments.filterIsInstance<ChatFragment>().single()
        val intimacy = chat.findViewById<TextView>(R.id.tv_intimacy_value)
        // The intimacy value comes from the server and loads after the screen opens, so the test
        // waits for it.
        waitUntil { intimacy.text.toString() == "亲密度 520" }
        // The flipped chat is open: its background and animation show.
        assertTrue(chat.findViewById<ImageView>(R.id.cbv_background).drawable != null)
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.svga_intimate).visibility)
        // Takes the flipped chat off the server once its panel has been checked.
        Server.state.table("flippedChats").remove(flipped)

        // An invite to a flipped chat sends its message; the fourth of a day is refused.
        repeat(3) {
            fragment.openFlippedChatEvent(FlippedChatEvent(false))
            waitUntil { IMDataRepository.getMsgsByUid(10002).count { it.flippedInviteInfo != null } == it + 1 }
        }
        assertEquals("邀请你开通亲密聊", IMDataRepository.getMsgsByUid(10002).last().flippedInviteInfo.content)
        // A fourth invite on the same day gets the limit toast instead of a message.
        fragment.openFlippedChatEvent(FlippedChatEvent(false))
        waitUntil { ShadowToast.getTextOfLatestToast() == chat.getString(R.string.im_intimate_invite_limit) }
    }

    @Test
    fun theVoucherTipsTapExchangesTheServersVoucherOnce() = withFreeVideo { home ->
        ServiceLocator.get(IIMChatService::class.java)!!.toChat(home, 10004, ChatFrom.PROFILE)
        val chat = StartTest.started() as FragmentActivity
        // 10004 is a stranger, so with a stranger limit of 0 the text is refused and its tips
        // follow.
        send(chat, "在吗", 10004)
        // The voucher tip is the latest system message that carries an action.
        fun tip() = IMDataRepository.getMsgsByUid(10004).lastOrNull { it.systemMsgInfo?.action != null }
        // Each round also lets 500 ms of looper time pass, so that delayed posts are run as well.
        waitUntil { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); tip() != null }
        assertEquals("voucher-10001-1", tip()!!.uuid)
        // (Chat screens of earlier tests still take the event too: the first success is looked for among all toasts.)
        row(chat, tip()!!).findViewById<View>(R.id.tv_msg_content).performClick()
        waitUntil { ShadowToast.showedToast("兑换成功") }
        // The exchange marked the server's voucher as used.
        assertTrue(Server.state.table("vouchers").single { it.optString("uuid") == "voucher-10001-1" }.optBoolean("used"))
        // A second tap on the same tip, once the voucher has been used, gets the invalid-voucher
        // toast.
        row(chat, tip()!!).findViewById<View>(R.id.tv_msg_content).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "视频券已失效" }
    }

    @Test
    fun theGuardEntryShowsTheServersGuardAndHidesWithoutOne() {
        // A guard from 10001 over 10002 that ends 3,600,000 ms (one hour) from now.
        val guard = JSONObject().put("uid", 10001).put("targetUid", 10002).put("endTime", System.currentTimeMillis() + 3_600_000)
        Server.state.table("guards").add(guard)
        val guarded = openChat(10002)
        try {
            val entry = guarded.findViewById<GuardEntranceView>(R.id.gv_guard)
            // The badge is set only once the guard relation has loaded, so it signals that the
            // entry is ready.
            waitUntil { entry.badge != null }
            // Compares visibility and guard uid together as a pair.
            assertEquals(View.VISIBLE to 10001L, entry.visibility to entry.guardUid)
            // The badge shows the guard's avatar, here 10001's own avatarUrl.
            assertEquals(Server.state.user(10001)!!.getString("avatarUrl"), entry.badge)
        } finally {
            Server.state.table("guards").remove(guard)
        }
        // Opens 10004's chat from the guarded chat's activity; there is no guard row for this
        // pair.
        ServiceLocator.get(IIMChatService::class.java)!!.toChat(guarded, 10004, ChatFrom.PROFILE)
        val chat = StartTest.started() as FragmentActivity
        val fragment = chat.supportFragmentManager.fragments.filterIsInstance<ChatFragment>().single()
        // Waits until the relation has loaded, so the GONE check is not made before the entry has
        // been decided.
        waitUntil { fragment.viewModel?.getGuardRelationLiveData()?.value != null }
        assertEquals(View.GONE, chat.findViewById<View>(R.id.gv_guard).visibility)
    }

    @Test
    fun aSecondGuardInviteWaitsUntilTheGuardStatusPushReloadsIt() {
        // Puts gift 102 into the chat service's cached gift map for this test; the finally block
        // removes it.
        val gifts = ServiceLocator.get(IIMChatService::class.java)!!.imCacheGiftListMap
        gifts[102] = GiftInfo(102, "守护", 0, 520, "", null, null)
        // The size of the server's message table now, so the finally block can drop only the
        // messages added after it.
        val messages = Server.state.table("messages").size
        val chat = openChat(10002)
        val fragment = chat.supportFragmentManager.fragments.filterIsInstance<ChatFragment>().single()
        fun relation() = fragment.viewModel?.getGuardRelationLiveData()?.value
        // Counts the server's invite rows from 10001 to 10002.
        fun invites() = Server.state.table("guardInvites").count { it.optLong("uid") == 10001L && it.optLong("targetUid") == 10002L }
        fun sent() = IMDataRepository.getMsgsByUid(10002).count { it.guardInviteInfo != null }
        // What the guard entry's invite button runs (resetUi), then the dialog's invite button.
        fun invite() {
            // Idling lets the dialog be added, so findFragmentByTag can find it; child 1 of the
            // dialog's root view is taken as its invite button.
            fragment.clickInviteGuard()
            ShadowLooper.idleMainLooper()
            ((fragment.childFragmentManager.findFragmentByTag("InviteGuardDialog") as DialogFragment).requireView() as ViewGroup).getChildAt(1).performClick()
        }
        try {
            waitUntil { relation() != null }
            invite()
            waitUntil { sent() == 1 }
            invite()
            // The second invite is refused with the retry toast.
            waitUntil { ShadowToast.getTextOfLatestToast() == chat.getString(R.string.im_guard_invite_later_retry) }
            // The refused invite left no server row and no message.
            assertEquals(1 to 1, invites() to sent())
            // The server's guard status push for this chat reloads the status, after which an invite goes through again.
            val loaded = relation()
            // Pushes the guard status update for the pair 10001 and 10002 to 10001.
            Server.unicast(10001, "findYouRelation", "guardStatusUpdateUnicast", Guard.GuardStatusUpdateUnicast().apply { uid = 10001; targetUid = 10002 })
            // The LiveData holding a different object shows that the status was reloaded.
            waitUntil { relation() !== loaded }
            invite()
            waitUntil { sent() == 2 }
            assertEquals(2, invites())
        } finally {
            gifts.remove(102)
            Server.state.table("guardInvites").removeAll { it.optLong("uid") == 10001L }
            // Clearing the sublist removes, in place, only the rows added since the size was
            // recorded.
            Server.state.table("messages").let { it.subList(messages, it.size).clear() }
        }
    }

    @Test
    fun theGiftButtonOpensTheGiftPanelWithTheBalance() {
        val chat = openChat(10002)
        chat.findViewById<View>(R.id.iv_gift).performClick()
        ShadowLooper.idleMainLooper()
        // StartTest.dialogView finds the dialog tagged GiftBarDialog; the !! fails if the tap did
        // not open it.
        val panel = StartTest.dialogView(chat, "GiftBarDialog")!!
        val coins = Server.state.table("balances").first { it.optLong("uid") == 10001L }.optLong("coins")
        // The panel shows 10001's coins from the server's balances table as a plain number.
        assertEquals("$coins", panel.findViewById<TextView>(R.id.tv_diamond_count).text.toString())
    }

    @Test
    fun theTitleOpensTheProfileAndTheCallButtonsCallTheUser() {
        // The call service is replaced before the chat opens; calls then holds what the chat asks
        // for, in order.
        val calls = recordCalls()
        val chat = openChat(10002)
        chat.findViewById<View>(R.id.tv_title).performClick()
        // nextStartedActivity is the activity the title's click started: a ProfileActivity with
        // KEY_UID 10002.
        val profile = shadowOf(chat.application).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name to 10002L, profile.component!!.className to profile.getLongExtra("KEY_UID", 0))

        chat.findViewById<View>(R.id.iv_video_chat).performClick()
        chat.findViewById<View>(R.id.iv_audio_chat).performClick()
        ShadowLooper.idleMainLooper()
        // One entry per button, in click order: video first, then audio.
        assertEquals(listOf("10002 VIDEO_1V1", "10002 AUDIO_1V1"), calls)
    }

    @Test
    fun withNoChatCardTheSendStopsAndTheOfferedCardIsNotBoughtUnpaid() {
        // Giving 10001 a chatCardProduct makes the send below fail and bring up the card offer;
        // the finally block removes it.
        Server.state.user(10001)!!.put("chatCardProduct", 7)
        try {
            val chat = openChat(10002)
            val msg = send(chat, "还在吗")
            assertEquals(MsgStatus.FAIL, msg.status)
            // Child 0 of the offer is its text and child 1 its buy button.
            val offer = StartTest.dialogView(chat, "FreeChatCardEmptyDialog") as ViewGroup
            assertEquals("你的聊天卡已用完，买一张继续聊天", (offer.getChildAt(0) as TextView).text.toString())
            // The pay stand-in answers unpaid: no card is bought and the message stays unsent.
            offer.getChildAt(1).performClick()
            // The chat waits 2 s after buying before it tells.
            waitUntil { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); ShadowToast.getTextOfLatestToast() == "兑换失败" }
            // The server holds no chat card for 10001, so nothing was bought.
            assertTrue(Server.state.table("chatCards").none { it.optLong("uid") == 10001L })
            assertEquals(MsgStatus.FAIL, msg.status)
        } finally {
            Server.state.user(10001)!!.remove("chatCardProduct")
        }
    }

    @Test
    fun diceAndRockPaperScissorsSendAGameMessage() {
        val chat = openChat(10002)
        // Pairs each game button with the gameType its message must carry: 1 for dice, 2 for
        // rock-paper-scissors.
        for ((button, type) in listOf(R.id.iv_game_dice to 1, R.id.iv_game_bag_shear to 2)) {
            chat.findViewById<View>(button).performClick()
            ShadowLooper.idleMainLooper()
            val msg = IMDataRepository.getMsgsByUid(10002).last()
            assertEquals(type to MsgStatus.SUCCESS, msg.imGameData?.gameType to msg.status)
            // The last server message's JSON text holds a "game" object whose type and id must
            // match the local message.
            val sent = JSONObject(Server.state.table("messages").last().getString("text")).getJSONObject("game")
            assertEquals(type to msg.imGameData.gameId, sent.getInt("type") to sent.getLong("id"))
        }
    }

    /** Logs in; the short video page brings the user's free video times and voucher from the server; texts to strangers are refused. */
    private fun withFreeVideo(body: (Activity) -> Unit) {
        // The short video page is opened only for what it loads from the server.
        val home = StartTest.logIn()
        StartTest.open(Intent(home, ShortVideoActivity::class.java))
        // Waits until FreeSpaceMonitor reports free space; the finally block resets it to 0.
        waitUntil { FreeSpaceMonitor.hasFreeSpace() }
        // A strangerLimit of 0 refuses texts to strangers; it is removed again afterwards.
        Server.state.user(10001)!!.put("strangerLimit", 0)
        try {
            body(home)
        } finally {
            Server.state.user(10001)!!.remove("strangerLimit")
            // Clears the used flag of every voucher, so the next test can exchange one again.
            Server.state.table("vouchers").forEach { it.remove("used") }
            FreeSpaceMonitor.setFreeSpace(0)
        }
    }

    @Test
    fun theFreeVideoVoucherTipShowsAtMostOnceADay() = withFreeVideo { home ->
        fun tips() = IMDataRepository.getMsgsByUid(10004).count { it.systemMsgInfo?.richTextContent == "你有一张免费视频券，和TA视频聊聊吧" }
        // A refused text shows its tips; with a tip in sight the voucher tip follows, once a day.
        repeat(2) {
            // The chat is opened and a text sent twice. Each round waits for the count to reach 1,
            // so the second round must add no second tip.
            ServiceLocator.get(IIMChatService::class.java)!!.toChat(home, 10004, ChatFrom.PROFILE)
            send(StartTest.started() as FragmentActivity, "在吗", 10004)
            waitUntil { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); tips() == 1 }
        }
        // Two more seconds of looper time let any late tip be posted before the final count.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(1, tips())
    }

    /** The rows of a topic list (laid out): each topic's text. */
    private fun topicRows(page: View): List<View> {
        // The topic view's first child is taken to be its RecyclerView.
        val list = page.findViewById<ViewGroup>(R.id.fv_topic).getChildAt(0) as RecyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 4000)
        // Only laid-out children count, so the list is first given a 4000 px height, enough for
        // every row here.
        return (0 until list.childCount).map(list::getChildAt)
    }

    private fun topicTexts(page: View) = topicRows(page).map { it.findViewById<TextView>(R.id.qr_item_content).text.toString() }

    /**
     * single() fails if no row has [text] or if more than one does.
     */
    private fun topicRow(page: View, text: String) = topicRows(page).single { it.findViewById<TextView>(R.id.qr_item_content).text.toString() == text }

    @Test
    fun theTopicPageListsPinsAddsAndDeletesTopicsAndThePreviewSendsTheChosenOne() {
        val chat = openChat(10002)
        // The only topic the user has at the start, which is also the one the preview sends at the
        // end.
        val seed = "周末一起打球吗？"
        val chatFragment = chat.supportFragmentManager.fragments.filterIsInstance<ChatFragment>().single()
        // Taps the topic button and gives the dialog's view; calling it again later brings the
        // panel back for the last step.
        fun panel(): View {
            chat.findViewById<View>(R.id.iv_model).performClick()
            ShadowLooper.idleMainLooper()
            return (chatFragment.childFragmentManager.findFragmentByTag("TopicQuickReplyDialog") as androidx.fragment.app.DialogFragment).requireView()
        }
        val panel = panel()
        assertEquals(listOf(seed), topicTexts(panel))

        // The panel's manage button opens the page of the user's topics: add one, pin it, then delete it.
        panel.findViewById<View>(R.id.tv_topic_manage).performClick()
        // The topic page stays open while the add and edit screens open over it, so its list can
        // be read after they close.
        val page = StartTest.started()!!.window.decorView
        page.findViewById<View>(R.id.tv_topic_add).performClick()
        val add = StartTest.started()!!
        add.findViewById<EditText>(R.id.et_topic).setText("你平时喜欢做什么？")
        add.findViewById<View>(R.id.tv_save).performClick()
        ShadowLooper.idleMainLooper()
        // Saving closes the add screen, and the new topic is appended after the existing one.
        assertTrue(add.isFinishing)
        assertEquals(listOf(seed, "你平时喜欢做什么？"), topicTexts(page))
        topicRow(page, "你平时喜欢做什么？").findViewById<View>(R.id.iv_top).performClick()
        // Pinning moves the topic to the top; the test waits because the reorder arrives later.
        waitUntil { topicTexts(page) == listOf("你平时喜欢做什么？", seed) }
        topicRow(page, "你平时喜欢做什么？").findViewById<View>(R.id.iv_edit).performClick()
        val edit = StartTest.started()!!
        assertEquals("你平时喜欢做什么？", edit.findViewById<EditText>(R.id.et_topic).text.toString())
        edit.findViewById<View>(R.id.tv_delete).performClick()
        // Deleting from the edit screen leaves only the original topic.
        waitUntil { topicTexts(page) == listOf(seed) }

        // In the chat's panel a topic opens its preview, whose send button sends it to the other user.
        topicRow(panel(), seed).findViewById<View>(R.id.qr_item_content).performClick()
        // Tapping a topic opens the preview dialog tagged TemplatePreviewSendDialog.
        val preview = StartTest.dialogView(chat, "TemplatePreviewSendDialog")!!
        assertEquals("打招呼", preview.findViewById<TextView>(R.id.tv_cur_title).text.toString())
        preview.findViewById<View>(R.id.tv_ok).performClick()
        // The preview's send puts the topic into the chat as a text, and the test waits until it
        // becomes the latest message.
        waitUntil { IMDataRepository.getMsgsByUid(10002).lastOrNull()?.textInfo?.text == seed }
        assertEquals(MsgStatus.SUCCESS, IMDataRepository.getMsgsByUid(10002).last().status)
    }

    @Test
    fun voicePhotoAndVideoAreUploadedAndTheOtherUserCanFetchThem() {
        // The listener adds messages while waitUntil reads the list, so a copy-on-write list is
        // used.
        val received = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
        other.connect()
        other.login(10002)
        other.addMessageListener(object : IRPCService.MessageListener {
            override fun onRecv(serviceId: ServiceId, msg: Message) {
                received += JSONObject(MessageNano.mergeFrom(P2PText(), msg.body.data).text)
            }
            override fun onRecv(serviceId: ServiceId, group: String, msg: Message) {}
            override fun onRecv(serviceId: ServiceId, group: DigitGroup, msg: Message) {}
        })
        val chat = openChat(10002)
        // The picture is 400 bytes, counting 0 to 399 as bytes; the video is the helper's 500
        // bytes.
        sendVoicePhotoAndVideo(chat, "p.jpg", ByteArray(400) { it.toByte() })
        waitUntil { received.size == 3 }
        // Each received JSON holds exactly one of audio, image or video; the URLs are kept in that
        // order.
        val urls = listOf("audio", "image", "video").map { kind -> received.single { it.has(kind) }.getJSONObject(kind).getString("url") }
        // Each reaches the other user as a CDN address, from which the file is fetched whole, and shows as sent.
        val files = urls.map { java.net.URL(it).readBytes() }
        // The voice file starts with the RIFF header of a WAV file.
        assertEquals("RIFF", String(files[0], 0, 4))
        // The recording lasted the helper's 2 s.
        assertEquals(2, received.single { it.has("audio") }.getJSONObject("audio").getInt("duration"))
        // The image and the video come back at their full sizes of 400 and 500 bytes.
        assertEquals(listOf(400, 500), files.drop(1).map { it.size })
        val sent = IMDataRepository.getMsgsByUid(10002)
        // Each local message is matched by the URL the other user received, so the store holds
        // that same address.
        val media = listOf(sent.single { it.audioInfo?.path == urls[0] }, sent.single { it.imageInfo?.url == urls[1] }, sent.single { it.videoInfo?.videoUrl == urls[2] })
        assertEquals(listOf(MsgStatus.SUCCESS, MsgStatus.SUCCESS, MsgStatus.SUCCESS), media.map { it.status })
    }

    companion object {
        /** Logs 10001 in (unless [home] is given) and opens the chat with [uid] from a profile. */
        fun openChat(uid: Long, home: Activity = StartTest.logIn()): FragmentActivity {
            ServiceLocator.get(IIMChatService::class.java)!!.toChat(home, uid, ChatFrom.PROFILE)
            return StartTest.started() as FragmentActivity
        }

        /** Types [text] and taps send; gives the message as the chat with [uid] holds it. */
        fun send(chat: FragmentActivity, text: String, uid: Long = 10002): Msg {
            chat.findViewById<EditText>(R.id.et_chat).setText(text)
            chat.findViewById<View>(R.id.btn_send).performClick()
            ShadowLooper.idleMainLooper()
            // Takes the latest message with [text], so repeated texts give the newest one.
            return IMDataRepository.getMsgsByUid(uid).last { it.textInfo?.text == text }
        }

        /**
         * Holds the keyboard's record button for 2 s (it asks the permission first) and lets go, which sends the
         * recording; then puts [picture] ([name]) and a 500-byte video, m.mp4, in the album and taps the photo and
         * video buttons, which send the album's newest of each.
         */
        fun sendVoicePhotoAndVideo(chat: FragmentActivity, name: String, picture: ByteArray) {
            // The permission is granted in advance; the record button still shows its confirm
            // dialog first.
            shadowOf(chat.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
            // Released at the first read from the microphone.
            val heard = java.util.concurrent.CountDownLatch(1)
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                // Every read fills the requested bytes with 1 and reports all of them read, and
                // the 2 ms sleep slows the reads down.
                override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean) = size.also { Thread.sleep(2); b.fill(1, off, off + size); heard.countDown() }
            })
            val record = chat.findViewById<View>(R.id.iv_record)
            // The press opens the permission dialog, a CommonDialog, whose confirm button starts
            // the recording.
            record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            ShadowLooper.idleMainLooper()
            (chat.supportFragmentManager.findFragmentByTag("CommonDialog") as CommonDialog).confirmView!!.performClick()
            // Advances the looper clock by 2 s, which is the recording's length.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            // Let go only once the microphone has been read: the recorder's writer runs on a thread of its own.
            assertTrue(heard.await(10, TimeUnit.SECONDS))
            // Lifting the finger ends the recording and sends it.
            record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
            for ((dir, file, bytes) in listOf(Triple(android.os.Environment.DIRECTORY_PICTURES, name, picture), Triple(android.os.Environment.DIRECTORY_MOVIES, "m.mp4", ByteArray(500) { it.toByte() })))
                // Writes into the app's own external pictures and movies folders, creating them if
                // missing.
                java.io.File(chat.getExternalFilesDir(dir), file).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
            chat.findViewById<View>(R.id.iv_photo).performClick()
            // Each button sends the newest file of its kind from the album.
            chat.findViewById<View>(R.id.iv_video).performClick()
        }

        /** Records the calls the chat hands to the call service, as "uid type" (the call itself is VideoChatTest's). */
        fun recordCalls(): List<String> {
            val calls = ArrayList<String>()
            // Registers an IVideoChatService in place of the current one; only startVideoChat
            // records anything.
            ServiceLocator.register(IVideoChatService::class.java, object : IVideoChatService {
                override fun startVideoChat(context: Context, targetUid: Long, from: VideoChatFrom, businessType: BusinessType) { calls += "$targetUid $businessType" }
                override fun leaveCurrentRoom() {}
                override fun isIn1v1Function() = false
            })
            // The list is returned live and fills up as the chat places calls.
            return calls
        }

        /** Runs the main looper until [done], for at most about 10 s. */
        fun waitUntil(done: () -> Boolean) {
            // Up to 500 rounds, each an idle, a check and a 20 ms sleep: about 10 s plus the time
            // spent idling.
            repeat(500) {
                ShadowLooper.idleMainLooper()
                if (done()) return
                Thread.sleep(20)
            }
            // A last check after the final sleep; if [done] is still false, the test fails here.
            assertTrue(done())
        }
    }
}
