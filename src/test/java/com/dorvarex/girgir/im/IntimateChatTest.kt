/*
 * Robolectric tests of the intimate chat between users 10006 and 10005, run with native graphics
 * on a 360x640 dp xhdpi screen. The in-process server's tables (`Server.state`) are seeded and
 * then inspected. Each test logs the app in as one of the pair through StartTest and opens the
 * chat with `IIMChatService.toChat`. The `other` connection is the second user: it collects p2p
 * message bodies and push names, and it makes RPC calls the way that user's app would. Helpers tap
 * the entry and gift buttons, lay out rows of the chat list, and poll with waitUntil, because
 * server answers and pushes arrive asynchronously. end() removes the rows the tests wrote,
 * restores identification status, destroys open chats and reloads the app config, since all of
 * this is shared by every test.
 */
package com.dorvarex.girgir.im

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.faceidentify.FaceIdentifyActivity
import com.dorvarex.girgir.home.oldfriend.OldFriendFloatDialog
import com.dorvarex.girgir.im.ChatTest.Companion.waitUntil
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.MsgType
import com.dorvarex.girgir.im.ui.chat.ChatFragment
import com.dorvarex.girgir.login.ILoginService
import com.dorvarex.girgir.revenue.gift.giftbar.GiftBarDialog
import com.girgir.proto.nano.FindYouPrivilege
import com.google.protobuf.nano.MessageNano
import com.irpcservice.DigitGroup
import com.irpcservice.IRPCService
import com.irpcservice.LocalRPCService
import com.irpcservice.Message
import com.irpcservice.RPCParam
import com.irpcservice.ServiceId
import com.syroren.im._internals.bridge.helper.P2PText
import com.yy.spf.proto.nano.SpfImdock
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import server.Server
import service.ServiceLocator
import java.io.File

/** The intimate chat (亲密聊) between 晚风 (a woman, 10006) and 青山 (a man, 10005): invited, opened, refused; their intimacy and couples level grown by gifts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IntimateChatTest {
    /**
     * The peer user's connection. end() logs it out.
     */
    private val other = LocalRPCService()
    /**
     * Every chat opened through chatWith, kept so end() can destroy it.
     */
    private val chats = ArrayList<FragmentActivity>()

    @After
    fun end() {
        other.logout()
        // Removes only messages whose sender and receiver include 10005 together with 10006 or
        // 10001. For example, a 10005→10001 row goes, while a 10002→10001 row stays.
        Server.state.table("messages").removeAll { setOf(it.optLong("fromUid"), it.optLong("toUid")).let { pair -> 10005L in pair && (10006L in pair || 10001L in pair) } }
        // These three tables are emptied entirely rather than filtered.
        listOf("flippedChats", "flippedInvites", "faceIdentify").forEach { Server.state.table(it).clear() }
        // The comparison uses sets, so a row matches in either direction (uid 10005 with target
        // 10006, or the reverse).
        Server.state.table("intimacies").removeAll { setOf(it.optLong("uid"), it.optLong("targetUid")) == setOf(10005L, 10006L) }
        Server.state.table("balances").removeAll { it.optLong("uid") == 10005L }
        // Two tests remove identificationStatus from 10002 or 10005. This puts 1 back on both
        // users whichever test ran, and the !! throws if either user is absent.
        listOf(10002L, 10005L).forEach { Server.state.user(it)!!.put("identificationStatus", 1) }
        // A chat left open would take the next test's events too.
        chats.forEach { StartTest.controller(it).pause().stop().destroy() }
        StartTest.endConnection()
        // Undoes any config that menSeeTheEntry loaded by reading the asset again.
        AppConfigV2.load(appConfig())
    }

    /**
     * The path is relative to the working directory, so the tests must run from the module root.
     */
    private fun appConfig() = JSONObject(File("src/main/assets/app_config.json").readText())

    /** The app config as a server that shows men the entry (INTIMACY's maleGiftInviteOpen) sends it. */
    private fun menSeeTheEntry() = AppConfigV2.load(appConfig().put("INTIMACY", JSONObject().put("giftInviteOpen", true).put("maleGiftInviteOpen", true)))

    /** The other user [uid]'s connection, logged in; gives the contents of the messages and the names of the pushes it gets. */
    private fun otherListens(uid: Long): Pair<List<JSONObject>, List<String>> {
        // Concurrent lists, because the tests poll their sizes with waitUntil while the listener
        // appends to them.
        val received = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
        val pushes = java.util.concurrent.CopyOnWriteArrayList<String>()
        other.connect()
        other.login(uid)
        other.addMessageListener(object : IRPCService.MessageListener {
            override fun onRecv(serviceId: ServiceId, msg: Message) {
                // Only "p2p" pushes have their body decoded, as JSON taken from `P2PText.text`.
                // Every other push keeps just its function name.
                if (serviceId.functionName == "p2p") received += JSONObject(MessageNano.mergeFrom(P2PText(), msg.body.data).text)
                else pushes += serviceId.functionName
            }
            override fun onRecv(serviceId: ServiceId, group: String, msg: Message) {}
            override fun onRecv(serviceId: ServiceId, group: DigitGroup, msg: Message) {}
        })
        // The lists are live and keep filling after this returns, which is why callers wait on
        // their sizes.
        return received to pushes
    }

    /** The other user asks the server [function] of [service] with [req], the way the app does; gives the answer's bytes. */
    private fun otherAsks(service: String, function: String, req: MessageNano): ByteArray {
        // Stays empty if the success callback has not run by the idle below. A nano parseFrom of
        // these bytes then yields a message with default fields.
        var answer = ByteArray(0)
        other.rpc(RPCParam.Builder(service).setFuncName(function).setProtoData(MessageNano.toByteArray(req)).build(),
            { _, _, msg -> answer = msg.body.data }, { _, _, _, _ -> })
        // Lets the success callback store its bytes before they are returned.
        ShadowLooper.idleMainLooper()
        return answer
    }

    /** Logs in with [phone] and [code] on [screen] and opens the chat with [uid] from a profile. */
    private fun chatWith(uid: Long, phone: String, code: String, screen: Activity = StartTest.launch()): FragmentActivity {
        // The activity that logIn returns is the context `toChat` starts from, with
        // ChatFrom.PROFILE as the origin.
        ServiceLocator.get(IIMChatService::class.java)!!.toChat(StartTest.logIn(phone, code, screen), uid, ChatFrom.PROFILE)
        // The started activity is the chat. It is recorded for teardown, and idling lets its first
        // loads run.
        return (StartTest.started() as FragmentActivity).also { chats += it; ShadowLooper.idleMainLooper() }
    }

    /**
     * Requires exactly one ChatFragment in the activity.
     */
    private fun fragment(chat: FragmentActivity) = chat.supportFragmentManager.fragments.filterIsInstance<ChatFragment>().single()

    /** The row of [msg] in the chat's list, laid out. */
    private fun row(chat: FragmentActivity, msg: Msg): View {
        val list = chat.findViewById<RecyclerView>(R.id.rv_chat)
        // The row's adapter position, matched by msgId in the paged snapshot. It is -1 when the
        // message is not there yet, and the lookup below then throws.
        val position = fragment(chat).getChatAdapter().snapshot().indexOfFirst { (it as? MsgWithUser)?.msg?.msgId == msg.msgId }
        list.scrollToPosition(position)
        // 720 px is 360 dp at xhdpi (2×). The 6000 px height lets the scrolled-to row and its
        // neighbours all get bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 6000)
        // The !! throws when the row was not laid out. The polling callers catch that with
        // runCatching.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps the 亲密聊 entry, then its dialog's button; gives the dialog's texts. */
    private fun tapEntry(chat: FragmentActivity): List<String> {
        // 600 ms leaves 100 ms over the 500 ms window, so two tapEntry calls in a row both
        // register.
        Thread.sleep(600) // the entry takes one tap in 500 ms
        chat.findViewById<View>(R.id.tv_intimate_chat).performClick()
        ShadowLooper.idleMainLooper()
        // The dialog is a child of ChatFragment, not of the activity. The cast fails if no dialog
        // with this tag is showing.
        val dialog = (fragment(chat).childFragmentManager.findFragmentByTag("IntimateChatDialog") as DialogFragment).requireView()
        // The texts are read before the button is tapped, because the tap acts on the dialog.
        val texts = StartTest.visibleTexts(dialog)
        (dialog as ViewGroup).getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()
        return texts
    }

    /** Sends the gift at [index] of a new gift panel (it closes after each send); gives the intimacy the panel states. */
    private fun sendGift(chat: FragmentActivity, index: Int): CharSequence {
        // Same 100 ms margin over the 500 ms window as tapEntry, so successive sendGift calls each
        // open a panel.
        Thread.sleep(600) // the gift button takes one tap in 500 ms
        chat.findViewById<View>(R.id.iv_gift).performClick()
        // The !! fails if the gift panel did not show.
        val panel = StartTest.dialogView(chat, "GiftBarDialog")!!
        // The first page's fragment view is the gift grid.
        val gifts = (panel.findViewById<ViewPager>(R.id.vp_gift_pop).adapter as GiftBarDialog.Companion.GiftPagerAdapter).mlistFragment[0].view as RecyclerView
        // measure(0, 0) passes UNSPECIFIED for both sides, and the 1000x1000 layout then creates
        // the child views getChildAt needs.
        gifts.measure(0, 0)
        gifts.layout(0, 0, 1000, 1000)
        gifts.getChildAt(index).performClick()
        // The intimacy label is read before send is tapped, because the panel closes after each
        // send.
        return panel.findViewById<TextView>(R.id.tv_gift_intimate).text.also { panel.findViewById<View>(R.id.tv_send).performClick() }
    }

    /**
     * Counts only invites from 10006 to 10005 in the server's table.
     */
    private fun invites() = Server.state.table("flippedInvites").count { it.optLong("uid") == 10006L && it.optLong("targetUid") == 10005L }

    @Test
    fun theWomanInvitesFromTheEntryAndTheExpiredTipAtMostThreeTimesADayAndTheManGetsTheInvite() {
        // The peer is 10005, so the app logs in below with the other phone as 10006.
        val (received, _) = otherListens(10005)
        // A chat whose endTime is 1000 ms in the past, so it has already ended when the app loads
        // it.
        Server.state.table("flippedChats").add(JSONObject().put("uid", 10005).put("targetUid", 10006).put("endTime", System.currentTimeMillis() - 1000))
        val chat = chatWith(10005, "13800000006", "6161")
        // With the default config (no menSeeTheEntry) the entry shows for her.
        assertTrue(chat.findViewById<View>(R.id.tv_intimate_chat).isShown)
        StartTest.save(chat.window.decorView, File("target/intimate-entry.png"))

        // The ended chat's tip tells her to invite him again; its button does.
        fun tip() = IMDataRepository.getMsgsByUid(10005).lastOrNull { it.systemMsgInfo?.richTextContent?.contains("RichEvent://inviteFlippedChat/") == true }
        // The ended chat's tip is inserted asynchronously. The wait is for a system message whose
        // rich text carries the inviteFlippedChat event.
        waitUntil { tip() != null }
        val tip = tip()!!
        // Inviting from the tip is the first of the day's invites.
        row(chat, tip).findViewById<View>(R.id.tv_flipped_chat_btn).apply { assertTrue(isShown) }.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(1, invites())

        // The dialog's texts before its button is tapped: intimacy 0 and the invite button.
        assertEquals(listOf("亲密度 0", "邀请TA开通亲密聊"), tapEntry(chat))
        tapEntry(chat)
        // One invite from the tip plus two from the entry makes three.
        assertEquals(3, invites())
        tapEntry(chat)
        // The fourth attempt is refused: the count stays at 3 and the toast below reports it.
        assertEquals(3, invites())
        assertEquals("今日邀请次数已用完", ShadowToast.getTextOfLatestToast())

        // Her chat and his show the invite as its own row.
        waitUntil { received.size == 3 }
        // Her store keeps each of the three invites as its own FLIPPED_INVITE row.
        assertEquals(3, IMDataRepository.getMsgsByUid(10005).count { it.msgType == MsgType.FLIPPED_INVITE && it.flippedInviteInfo.content == "邀请你开通亲密聊" })
        // His side is checked by feeding the last JSON he received through the repository's
        // `remote.toMsg` converter.
        val his = IMDataRepository.remote.toMsg(10006, 10006, 10005, received.last().toString())
        assertEquals(MsgType.FLIPPED_INVITE, his.msgType)
        assertEquals("邀请你开通亲密聊", his.flippedInviteInfo.content)
    }

    @Test
    fun theManOpensItFromTheInviteRowAndBothChatsGetTheOpenChatsWordsAndPicture() {
        // Here the app is 10005 and the peer is 10006.
        val (received, pushes) = otherListens(10006)
        // 晚风 invites the way her app does: the server's invite, then its message.
        val invite = SpfImdock.SendInviteImMsgResp.parseFrom(otherAsks("spfImdock", "sendInviteImMsg", SpfImdock.SendInviteImMsgReq().apply { targetUid = 10005 }))
        // The same uuid sits in the JSON and in P2PText, so the row can be found by uuid below.
        val content = JSONObject().put("text", "").put("uuid", "invite-1").put("flippedInvite", JSONObject().put("content", invite.content).put("inviteId", invite.inviteId))
        val p2p = P2PText().apply { receiver = 10005; uuid = "invite-1"; text = content.toString() }
        // The chat is opened before the invite is sent, so the invite arrives while the chat is
        // showing.
        val chat = chatWith(10006, "13800000005", "5151")
        otherAsks("hummer", "sendP2P", p2p)
        StartTest.save(chat.window.decorView, File("target/intimate-invite.png"))

        // Exactly one message with this uuid must be stored.
        val inviteRow = row(chat, IMDataRepository.getMsgsByUid(10006).single { it.uuid == "invite-1" })
        // The invite row shows its content and the open button, and nothing else visible.
        assertEquals(listOf("邀请你开通亲密聊", "开通亲密聊"), StartTest.visibleTexts(inviteRow))
        inviteRow.findViewById<View>(R.id.tv_flipped_chat_btn).performClick()
        ShadowLooper.idleMainLooper()

        // end() cleared this table, so the single row is the one this open created.
        val flipped = Server.state.table("flippedChats").single()
        assertEquals(listOf(10005L, 10006L), listOf(flipped.optLong("uid"), flipped.optLong("targetUid")))
        // The chat lasts about 3 days: 3 × 86,400,000 = 259,200,000 ms. The range allows up to 60
        // s already elapsed since it was opened.
        assertTrue(flipped.optLong("endTime") - System.currentTimeMillis() in 3 * 86_400_000L - 60_000L..3 * 86_400_000L)
        // Waits for the picture message in his store and for both opening messages at her side.
        waitUntil { IMDataRepository.getMsgsByUid(10006).any { it.msgType == MsgType.DYNAMIC_IMG } && received.size == 2 }
        // An open chat gets a background image.
        assertNotNull(chat.findViewById<ImageView>(R.id.cbv_background).drawable)
        // The opening words come before the picture as the last two messages.
        val opening = IMDataRepository.getMsgsByUid(10006).takeLast(2)
        assertEquals(listOf("我为你开通了亲密聊，我们多聊聊吧", "https://img.example/f/open.png"), listOf(opening[0].textInfo.text, opening[1].dynamicImgInfo.icon))
        assertEquals(listOf("我为你开通了亲密聊，我们多聊聊吧", "https://img.example/f/open.png"), listOf(received[0].getString("text"), received[1].getJSONObject("dynamicImg").getString("icon")))
        // Her connection also got the open notice push.
        assertTrue("openFlippedChatNotice" in pushes)
    }

    @Test
    fun qingshanOpensFromTheEntryAndASecondOpenIsRefusedWithNothingPaidOrPushed() {
        val (received, pushes) = otherListens(10006)
        // 10006's coins, or 0 when she has no balance row.
        fun coins() = Server.state.table("balances").firstOrNull { it.optLong("uid") == 10006L }?.optLong("coins") ?: 0L
        val before = coins()
        // For a man the entry shows only with maleGiftInviteOpen set.
        menSeeTheEntry()
        val chat = chatWith(10006, "13800000005", "5151")
        // For him the button opens the chat instead of inviting.
        assertEquals(listOf("亲密度 0", "开通亲密聊"), tapEntry(chat))
        // Waits for both opening messages before the second tap, so that tap hits an open chat.
        waitUntil { received.size == 2 }
        tapEntry(chat)
        assertEquals("亲密聊已开通", ShadowToast.getTextOfLatestToast())
        // She is credited 2000 once, though he tapped the entry twice.
        assertEquals(before + 2000L, coins())
        assertEquals(1, pushes.count { it == "openFlippedChatNotice" })
        // The refused second open adds no message at her side and no push (checked above).
        assertEquals(2, received.size)
        assertEquals(1, IMDataRepository.getMsgsByUid(10006).count { it.msgType == MsgType.DYNAMIC_IMG })
    }

    @Test
    fun anUnverifiedManPassesTheFaceCheckOnHisFirstOpenAndAfterANewLoginAnOldFriendsHelloGoesAtOnce() {
        fun hellos() = Server.state.table("messages").count { it.optLong("fromUid") == 10005L && it.optLong("toUid") == 10006L }
        // Without identificationStatus his first open goes through the face check.
        Server.state.user(10005)!!.remove("identificationStatus")
        menSeeTheEntry()
        val main = StartTest.logIn("13800000005", "5151") as FragmentActivity
        ServiceLocator.get(IIMChatService::class.java)!!.toChat(main, 10006, ChatFrom.PROFILE)
        val chat = (StartTest.started() as FragmentActivity).also { chats += it; ShadowLooper.idleMainLooper() }
        tapEntry(chat)
        // The entry's open starts the face check instead of opening the chat.
        val face = StartTest.started() as FaceIdentifyActivity
        // Each tap idles the looper so the check's server calls finish before the next step.
        fun tap() = face.requireViewById<View>(R.id.tv_face_action).performClick().also { ShadowLooper.idleMainLooper() }
        tap()
        // State 3 is set on the face check row that the first tap created.
        Server.state.table("faceIdentify").single { it.optLong("uid") == 10005L }.put("state", 3) // the reviewer passes it
        tap()
        tap()
        // The test only requires that, after the later taps, the open has gone through.
        waitUntil { Server.state.table("flippedChats").size == 1 }

        // Counts his messages to her in the server's messages table.
        waitUntil { hellos() == 2 } // the opening words and picture

        // An old-friend login row, so his next login shows the old-friend card.
        Server.state.table("oldFriendLogins").add(JSONObject().put("uid", 10005).put("friendUid", 10006))
        ServiceLocator.find(ILoginService::class.java)!!.logout(chat)
        // Logs in again on whatever screen the logout left started.
        val again = StartTest.logIn("13800000005", "5151", StartTest.started()!!) as FragmentActivity
        StartTest.dialogView(again, OldFriendFloatDialog.TAG)!!.findViewById<View>(R.id.old_friend_float_dialog_hello_btn).performClick()
        ShadowLooper.idleMainLooper()
        // The hello goes straight out with no face check this time: 2 opening messages + 1 hello =
        // 3.
        assertEquals(3, hellos())
        // No activity was started, so the face check did not open again.
        assertNull(StartTest.started())
    }

    @Test
    fun theInvitedWomanIsToldHerRewardAndAnotherInviteIsRefusedWithTheServersWords() {
        // The peer is 10005. Only his RPC calls matter here, so the collected lists go unused.
        otherListens(10005)
        val chat = chatWith(10005, "13800000006", "6161")
        fun coins() = Server.state.table("balances").firstOrNull { it.optLong("uid") == 10006L }?.optLong("coins") ?: 0L
        val before = coins()
        // 青山 opens it, the way his app does once his identity check passed.
        otherAsks("findYouPrivilege", "openFlippedChat", FindYouPrivilege.OpenFlippedChatReq().apply { targetUid = 10006 })
        // Her reward arrives as a system tip, which is the signal that the open reached her.
        waitUntil { IMDataRepository.getMsgsByUid(10005).any { it.systemMsgInfo?.text == "对方为你开通了亲密聊，你获得2000金币" } }
        assertNotNull(chat.findViewById<ImageView>(R.id.cbv_background).drawable)
        // The tip's 2000 coins really reach her balance on the server.
        assertEquals(before + 2000L, coins())

        tapEntry(chat)
        // The chat is already open, so her tap is refused with a toast.
        assertEquals("亲密聊已开通", ShadowToast.getTextOfLatestToast())
        // No invite row was recorded for the refused tap.
        assertEquals(0, invites())
    }

    @Test
    fun qingshansGiftsRaiseTheirIntimacyForBothUntilTheCouplesLevelUnlocksTheBubbleAndTooFewCoinsLeaveIt() {
        val (_, pushes) = otherListens(10006)
        // 30 coins pays for exactly three roses at 10 each.
        Server.state.table("balances").add(JSONObject().put("uid", 10005).put("coins", 30))
        val chat = chatWith(10006, "13800000005", "5151")
        val intimacy = chat.findViewById<TextView>(R.id.tv_intimacy_value)
        // Waits for the initial intimacy to load before any gift.
        waitUntil { intimacy.text == "亲密度 0" }
        fun sendRose() = sendGift(chat, 0)

        // Each rose (10 coins) adds the 10 the panel states; the third reaches couples level 1; a fourth finds no coins.
        for (value in listOf(10, 20, 30)) {
            // Each rose's panel states +10, and the counter shows 10, 20 and 30 in turn.
            assertEquals("亲密度 +10", sendRose())
            waitUntil { intimacy.text == "亲密度 $value" }
        }
        sendRose()
        // The fourth rose finds 0 coins left, and an alert dialog shows instead.
        waitUntil { (ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog)?.isShowing == true }
        assertEquals("亲密度 30", intimacy.text)
        // The server keeps the 30 on the row seen from 10005's side.
        assertEquals(30L, Server.state.table("intimacies").single { it.optLong("uid") == 10005L }.optLong("intimacy"))
        // Reaching level 1 opens the lovers reward dialog in her chat.
        val reward = StartTest.dialogView(chat, "LoversRewardDialog")!!
        assertEquals(listOf("亲密关系解锁 Lv.1\n解锁CP气泡框"), StartTest.visibleTexts(reward))
        StartTest.save(reward.rootView, File("target/lovers-reward.png"))
        // Three intimacy updates (one per rose), then the level change and the unlock, in that
        // order. CurrencyOrPropsUpdate is filtered out because its count is not asserted.
        assertEquals(listOf("updateUserIntimacyUnicast", "updateUserIntimacyUnicast", "updateUserIntimacyUnicast", "couplesPLevelChangeUniCast", "unLockCouplesPUniCast"),
            pushes.filter { it != "CurrencyOrPropsUpdate" })

        // Her rows now show the couples bubble.
        waitUntil { fragment(chat).viewModel?.getUserLiveData()?.value?.privilegeBubble?.isNotEmpty() == true }
        // Her reply is sent only after the bubble privilege has loaded, so its row is bound with
        // it.
        otherAsks("hummer", "sendP2P", P2PText().apply { receiver = 10005; uuid = "cp-1"; text = JSONObject().put("text", "收到啦").put("uuid", "cp-1").toString() })
        val herRow = row(chat, IMDataRepository.getMsgsByUid(10006).single { it.uuid == "cp-1" })
        // Her row's content background must be a ColorDrawable in the couples color.
        assertEquals(chat.getColor(R.color.im_bubble_couples), (herRow.findViewById<View>(R.id.tv_msg_content).background as ColorDrawable).color)
        StartTest.save(herRow, File("target/couples-bubble.png"))
    }

    @Test
    fun afterQingshansGiftsUnlockLv1AndLv2EachOnANewLoginSeesTheOthersRowsAndOwnRowsWithTheBubbleAndFrame() {
        otherListens(10006)
        // 600 coins for three gifts at grid index 1. Each states +200, so the counter shows 200,
        // 400 and 600.
        Server.state.table("balances").add(JSONObject().put("uid", 10005).put("coins", 600))
        val gifts = chatWith(10006, "13800000005", "5151")
        val intimacy = gifts.findViewById<TextView>(R.id.tv_intimacy_value)
        for (value in listOf(200, 400, 600)) {
            assertEquals("亲密度 +200", sendGift(gifts, 1))
            waitUntil { intimacy.text == "亲密度 $value" }
        }
        // The server puts 600 intimacy at level 2.
        assertEquals(2, Server.state.table("intimacies").single { it.optLong("uid") == 10005L }.optInt("level"))
        // His own text, which both logins must show styled.
        ChatTest.send(gifts, "我的跑车", 10006)
        // Her reply, sent to him as 10006.
        otherAsks("hummer", "sendP2P", P2PText().apply { receiver = 10005; uuid = "cp-2"; text = JSONObject().put("text", "她的回信").put("uuid", "cp-2").toString() })
        // The activity to log out from at each round: first the gift chat, then the chat the round
        // opened.
        var home: Activity = gifts
        // His new login, then hers on the same phone: each reopened chat shows both users' rows with the couples bubble and avatar frame.
        val couples = listOf(gifts.getColor(R.color.im_bubble_couples), gifts.getColor(R.color.im_avatar_frame_couples))
        // He logs in again and opens the chat with 10006, then she logs in on the same phone and
        // opens the chat with 10005.
        for ((target, phone, code) in listOf(Triple(10006L, "13800000005", "5151"), Triple(10005L, "13800000006", "6161"))) {
            // After logout, StartTest.started() is the screen the next login runs on.
            ServiceLocator.find(ILoginService::class.java)!!.logout(home)
            val chat = chatWith(target, phone, code, StartTest.started()!!)
            // Gives the content and avatar background colors of the newest row with this text. It
            // gives null while the row is missing or not yet a ColorDrawable, so waitUntil keeps
            // polling.
            fun look(text: String) = runCatching {
                val row = row(chat, IMDataRepository.getMsgsByUid(target).last { it.textInfo?.text == text })
                listOf(R.id.tv_msg_content, R.id.portraitImageView).map { (row.findViewById<View>(it).background as ColorDrawable).color }
            }.getOrNull()
            // Both users' rows must show the couples bubble and frame in each login.
            waitUntil { look("我的跑车") == couples && look("她的回信") == couples }
            home = chat
        }
    }

    @Test
    fun qingshansOwnRowsTakeTheLookOfEachChatsPairAsSoonAsItIsOpened() {
        // Couples level 2 between the pair is seeded directly on the server, with no gifts sent.
        Server.state.table("intimacies").add(JSONObject().put("uid", 10005).put("targetUid", 10006).put("intimacy", 600).put("level", 2))
        val main = StartTest.logIn("13800000005", "5151")
        val couples = listOf(main.getColor(R.color.im_bubble_couples), main.getColor(R.color.im_avatar_frame_couples))
        val plain = listOf(main.getColor(R.color.im_bubble_own), main.getColor(R.color.im_avatar_none))
        // He writes to 晚风 (couples Lv.2) and to 小雨 (none); each chat opened again shows his row with its pair's look.
        for ((uid, text, look) in listOf(Triple(10006L, "晚风你好", couples), Triple(10001L, "小雨你好", plain), Triple(10006L, "晚风你好", couples), Triple(10001L, "小雨你好", plain))) {
            ServiceLocator.get(IIMChatService::class.java)!!.toChat(main, uid, ChatFrom.PROFILE)
            val chat = (StartTest.started() as FragmentActivity).also { ShadowLooper.idleMainLooper() }
            // Reuses the message from the earlier visit when there is one, so the second visit
            // tests the reopened chat.
            val sent = IMDataRepository.getMsgsByUid(uid).lastOrNull { it.textInfo?.text == text } ?: ChatTest.send(chat, text, uid)
            // Polls until the row's two colors match the pair's look, with failures treated as not
            // yet.
            waitUntil { runCatching { row(chat, sent).let { row -> listOf(R.id.tv_msg_content, R.id.portraitImageView).map { (row.findViewById<View>(it).background as ColorDrawable).color } } }.getOrNull() == look }
            // Each chat is destroyed before the next one opens, rather than being left for end().
            StartTest.controller(chat).pause().stop().destroy()
        }
    }

    @Test
    fun anUnverifiedMansHelloOnTheOldFriendCardOpensTheFaceCheckAndIsSentOncePassed() {
        // Counts 10002's messages to 10001 on the server.
        fun sent() = Server.state.table("messages").count { it.optLong("fromUid") == 10002L && it.optLong("toUid") == 10001L }
        Server.state.user(10002)!!.remove("identificationStatus")
        // An old-friend login row, so the card shows at this login.
        Server.state.table("oldFriendLogins").add(JSONObject().put("uid", 10002).put("friendUid", 10001))
        val main = StartTest.logIn("13800000002", "1357") as FragmentActivity
        val before = sent()
        StartTest.dialogView(main, OldFriendFloatDialog.TAG)!!.findViewById<View>(R.id.old_friend_float_dialog_hello_btn).performClick()
        ShadowLooper.idleMainLooper()
        val face = StartTest.started() as FaceIdentifyActivity
        // Nothing is sent while the face check is pending.
        assertEquals(before, sent())

        fun tap() = face.requireViewById<View>(R.id.tv_face_action).performClick().also { ShadowLooper.idleMainLooper() }
        tap()
        Server.state.table("faceIdentify").single { it.optLong("uid") == 10002L }.put("state", 3)
        tap()
        tap()
        // Exactly one hello goes out once the check passes.
        assertEquals(before + 1, sent())
    }
}
