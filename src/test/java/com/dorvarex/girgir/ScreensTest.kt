/*
 * Robolectric tests that reach each screen by simulated finger taps, check that its controls show
 * their own words or pictures, and check that each tap does its job. Every tap goes through the
 * tap helper. The helper first lets a second pass and draws a frame so scrolling settles, then
 * asserts the view lies wholly inside the 720x1280 screen, which is 360x640 dp at xhdpi's scale of
 * 2. Only then does it send a down and an up event at the view's centre. Tests that add rows to
 * Server.state tables restore them in finally blocks. @After stops any video chat, logs out the
 * optional second client, empties the links table and ends the main login, in that order.
 */
package com.dorvarex.girgir

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.dynamic.publish.DynamicPublishActivity
import com.dorvarex.girgir.edit.ProfileEditActivity
import com.dorvarex.girgir.framework.dataconfig.data.FragmentTab
import com.dorvarex.girgir.framework.widget.tab.TabContainer
import com.dorvarex.girgir.home.MainActivity
import com.dorvarex.girgir.im.ChatTest
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.task.TaskType
import com.dorvarex.girgir.im.ui.chat.ChatActivity
import com.dorvarex.girgir.profile.ProfileTest
import com.dorvarex.girgir.voicegroup.GroupInviteTest
import com.duowan.voice.room.VoiceRoomActivity
import com.duowan.voice.shortvideo.play.ShortVideoActivity
import com.duowan.voice.shortvideo.play.adapter.ShortVideoAdapter.VideoItemHolder
import com.duowan.voice.videochat.VideoChatService
import com.duowan.voice.videochat.api.IVideoChatService
import com.duowan.voice.zeus.ZeusRoom
import com.girgir.proto.nano.VideoChat
import com.google.protobuf.nano.MessageNano
import com.irpcservice.LocalRPCService
import com.irpcservice.RPCParam
import com.norvino.voicegroup.setting.GroupSettingActivity
import com.syroren.im._internals.bridge.helper.P2PText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import server.HttpStub
import server.Server
import service.ServiceLocator
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Each screen's controls, reached by taps from the start at 720x1280: each lies on the screen with
 * a size, shows its word (text or picture) and takes a tap at its middle, which does its job.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScreensTest {
    /**
     * This is a second client logged in as another uid, so that calls can be accepted and messages
     * sent from the other side. It stays null in tests that do not set it, and JUnit makes a new
     * instance for each test.
     */
    private var other: LocalRPCService? = null

    /**
     * The chat is stopped and its posted work idled before the logouts, so the hang-up can still
     * reach the server while both clients are logged in.
     */
    @After
    fun end() {
        (ServiceLocator.find(IVideoChatService::class.java) as? VideoChatService)?.link?.stopChat(true)
        ShadowLooper.idleMainLooper()
        other?.logout()
        Server.state.table("links").clear()
        StartTest.endConnection()
    }

    /** The picture [view] shows (for a view that holds it, its child's), a bitmap. */
    private fun image(view: View): Bitmap {
        // current resolves a state or level drawable to the one shown now. A ViewGroup must hold
        // the ImageView as child 0. Both casts make a call to this helper an assertion that a
        // bitmap picture is shown.
        val shown = (view as? ImageView ?: (view as ViewGroup).getChildAt(0) as ImageView).drawable!!.current
        return (shown as BitmapDrawable).bitmap
    }

    /** A second passes and a frame is drawn: a page scrolling in settles. */
    private fun frame(root: View) {
        // Advancing the clock by a second lets timed animations and pager scrolls reach their end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Drawing the tree onto a 1x1 bitmap makes each ViewGroup call its children's
        // computeScroll, which moves scrollers to the advanced time.
        root.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        ShadowLooper.idleMainLooper()
    }

    /** Asserts [view] lies whole on the 720x1280 screen with a size; then a finger taps its middle. */
    private fun tap(view: View) {
        frame(view.rootView)
        // Screen coordinates are used for the bounds check, and window coordinates for the touch,
        // because the root view receives events in window coordinates.
        val at = IntArray(2).also(view::getLocationOnScreen)
        assertTrue("$view at ${at.toList()} ${view.width}x${view.height}", view.isShown && view.width > 0 && view.height > 0 &&
            at[0] >= 0 && at[1] >= 0 && at[0] + view.width <= 720 && at[1] + view.height <= 1280)
        val inWindow = IntArray(2).also(view::getLocationInWindow)
        // Example: a 100x60 view whose window position is (40, 200) is touched at (90.0, 230.0).
        val x = inWindow[0] + view.width / 2f
        val y = inWindow[1] + view.height / 2f
        // The down is at 0 ms and the up at 50 ms, well under the long-press timeout, so the pair
        // reads as a click.
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
        // View posts its click on ACTION_UP instead of running it, so the looper must idle before
        // the click's effects can be seen.
        ShadowLooper.idleMainLooper()
    }

    private fun text(view: View) = (view as TextView).text.toString()

    /**
     * The loop polls every 20 ms for at most 10 wall-clock seconds, idling the main looper each
     * time, so results posted from background threads reach the views. When the time runs out it
     * fails with "timed out".
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    private fun shot(activity: Activity, name: String) {
        frame(activity.window.decorView)
        StartTest.save(activity.window.decorView, File("target/screens-$name.png"))
    }

    @Test
    fun inAChatEachToolbarButtonShowsItsWordAndDoesItsJob() {
        val calls = ChatTest.recordCalls()
        val profile = ProfileTest.firstHomeUser(StartTest.logIn())
        tap(profile.findViewById(R.id.tv_chat))
        val chat = StartTest.started() as ChatActivity
        ShadowLooper.idleMainLooper()
        shot(chat, "chat")
        // The order of this list matters: the taps below refer to buttons by index, for example 2
        // for video and 8 for the menu.
        val buttons = listOf(R.id.iv_photo, R.id.iv_record, R.id.iv_video, R.id.iv_gift, R.id.iv_video_chat, R.id.iv_audio_chat,
            R.id.iv_game_dice, R.id.iv_game_bag_shear, R.id.iv_chat_menu, R.id.iv_back).map { chat.findViewById<View>(it) }
        assertEquals(buttons.size, buttons.map { image(it) }.distinct().size)

        // This reads from the repository on each call, so every check sees the messages added
        // since the last one.
        fun messages() = IMDataRepository.getMsgsByUid(10002)
        // These files are written for the photo and video buttons to send; the wait below passes
        // only once both an image message and a video message exist.
        File(chat.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "p.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(400)) }
        File(chat.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "m.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(500)) }
        tap(buttons[0])
        tap(buttons[2])
        waitUntil { messages().any { it.imageInfo != null } && messages().any { it.videoInfo != null } }
        // Recording asks for the microphone first.
        tap(buttons[1])
        // Cancelling the microphone request leaves the chat open for the next button.
        StartTest.dialogView(chat, "CommonDialog")!!.findViewById<View>(R.id.tv_cancel).performClick()
        tap(buttons[3])
        val panel = StartTest.dialogView(chat, "GiftBarDialog")!!
        StartTest.save(panel.rootView, File("target/screens-gift-panel.png"))
        val coins = panel.findViewById<View>(R.id.tv_diamond_count)
        val recharge = panel.findViewById<View>(R.id.tv_recharge)
        // The recharge label must start at least 10 px to the right of the coin count, so the two
        // do not overlap.
        assertTrue(recharge.left >= coins.right + 10 && text(recharge) == "充值")
        (chat.supportFragmentManager.findFragmentByTag("GiftBarDialog") as DialogFragment).dismiss()
        tap(buttons[4])
        tap(buttons[5])
        // The video and audio buttons each make exactly one call request to 10002, recorded as
        // "<uid> <type>".
        assertEquals(listOf("10002 VIDEO_1V1", "10002 AUDIO_1V1"), calls)
        // The two game buttons each send a game message, with gameType 1 and 2 in that order.
        for ((button, type) in listOf(buttons[6] to 1, buttons[7] to 2)) {
            tap(button)
            assertEquals(type, messages().last().imGameData?.gameType)
        }
        tap(buttons[8])
        // The menu button's confirmation is cancelled, so 10002 is not blocked for later tests.
        assertEquals("拉黑后将不再收到对方的消息，确定拉黑吗？", text(StartTest.dialogView(chat, "CommonDialog")!!.findViewById(R.id.tv_content)))
        StartTest.dialogView(chat, "CommonDialog")!!.findViewById<View>(R.id.tv_cancel).performClick()
        tap(buttons[9])
        assertTrue(chat.isFinishing)
    }

    @Test
    fun inALiveCallAllControlsFitHangUpEndsItAndMinimizeMinimizesIt() {
        // The table is emptied first, so links.last() is the link this call creates.
        val links = Server.state.table("links").apply { clear() }
        other = LocalRPCService().apply { connect(); login(10002) }
        // This lets the minimized call show its floating view, which is tapped later on the
        // profile screen.
        ShadowSettings.setCanDrawOverlays(true)
        val profile = ProfileTest.firstHomeUser(StartTest.logIn())
        tap(profile.findViewById(R.id.tv_call))
        val menu = ShadowDialog.getLatestDialog().window!!.decorView
        ((menu.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()
        val call = StartTest.started()!!
        // The second client, logged in as 10002, accepts the call by its sid, which puts the call
        // screen into its live state.
        Server.call(other!!, RPCParam.Builder("videoChat").setFuncName("accept")
            .setProtoData(MessageNano.toByteArray(VideoChat.LinkReq().apply { sid = links.last().optLong("sid") })).build())
        ShadowLooper.idleMainLooper()
        shot(call, "call")
        val controls = listOf(R.id.btn_chat_mute, R.id.btn_chat_speaker, R.id.btn_chat_camera, R.id.btn_chat_switch_camera,
            R.id.btn_chat_beauty, R.id.btn_chat_minimize, R.id.btn_chat_hangup).map { call.findViewById<TextView>(it) }
        assertEquals(listOf("静音", "免提", "摄像头", "翻转", "美颜", "最小化", "挂断"), controls.map { text(it) })
        // Each label's measured width must fit inside the button's width minus its horizontal
        // padding, so no word is clipped.
        controls.forEach { assertTrue(it.paint.measureText(text(it)) <= it.width - it.totalPaddingLeft - it.totalPaddingRight) }
        // controls[5] is minimize, which finishes the call screen.
        tap(controls[5])
        assertTrue(call.isFinishing)
        // The finished activity was not opened through StartTest.open, so it is driven to
        // destroyed here by hand.
        StartTest.controller(call).pause().stop().destroy()
        // Tapping the floating view reopens the call. Hanging up there asks for confirmation, and
        // confirming sets the link's state to ended on the server.
        profile.findViewById<View>(R.id.cv_minimize).performClick()
        val back = StartTest.started() as FragmentActivity
        tap(back.findViewById(R.id.btn_chat_hangup))
        StartTest.dialogView(back, "CommonDialog")!!.findViewById<View>(R.id.tv_confirm).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("ended", links.last().optString("state"))
    }

    @Test
    fun theShortVideoFeedShowsTheOwnerAndItsChatButtonOpensTheChat() {
        // This points the video feed's requests at the local HTTP stub.
        System.setProperty("girgir.video.server", HttpStub.url)
        val main = StartTest.logIn()
        tap(main.findViewById(R.id.home_entry_short_video))
        val feed = StartTest.started() as ShortVideoActivity
        val list = feed.findViewById<RecyclerView>(R.id.rv_short_video)
        // The test waits until the first item's holder is ready to play, because its texts and
        // buttons are checked only after that.
        waitUntil { (list.findViewHolderForAdapterPosition(0) as? VideoItemHolder)?.playReady == true }
        shot(feed, "short-video")
        val item = list.findViewHolderForAdapterPosition(0)!!.itemView
        val owner = Server.state.user(10003)!!.optString("nickName")
        assertEquals(listOf(owner, "周末一起去看海吧"), listOf(R.id.tv_name, R.id.tv_introduction).map { text(item.findViewById(it)) })
        // These taps only have to land: tap itself asserts that each view is on screen with a
        // size.
        listOf(R.id.tv_name, R.id.tv_age, R.id.tv_introduction).forEach { tap(item.findViewById(it)) }
        val chatButton = item.findViewById<View>(R.id.ll_chat)
        assertTrue(chatButton.background is BitmapDrawable)
        tap(chatButton)
        val chat = StartTest.started()!!
        // The chat opens for the video's owner. getLongExtra gives 0 when uid is missing, which
        // fails the comparison.
        assertEquals(ChatActivity::class.java to 10003L, chat.javaClass to chat.intent.getLongExtra("uid", 0))
    }

    @Test
    fun thePublishPageShowsItsWordsAndThePostDetailItsPhotosAndControls() {
        val posts = Server.state.table("posts")
        // The snapshot lets retainAll in finally drop every post this test adds.
        val kept = posts.toList()
        try {
            val main = StartTest.logIn()
            DynamicPublishActivity.launch(main)
            val publish = StartTest.started()!!
            shot(publish, "publish")
            val send = publish.findViewById<View>(R.id.iv_publish)
            // greyed is the send button's picture before anything has been added to the post.
            val greyed = image(send)
            val words = listOf(R.id.dynamic_notify_top_back, R.id.iv_add_photo, R.id.iv_add_video).map { image(publish.findViewById(it)) } + greyed
            // The three icons and the greyed send icon must all differ.
            assertEquals(4, words.distinct().size)
            // A 300x200 PNG is written into the pictures directory for the add-photo button to
            // pick.
            File(publish.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "sea.png").outputStream().use {
                Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2E86C1.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            tap(publish.findViewById(R.id.iv_add_photo))
            // The send icon changes once the post has content.
            assertNotEquals(greyed, image(send))
            tap(send)
            assertEquals("发布成功已提交审核", ShadowToast.getTextOfLatestToast())

            // 阿杰's post with that photo, opened from his profile's moments.
            val photo = Server.state.table("postFiles").last().optString("url")
            posts.add(JSONObject().put("id", 60).put("uid", 10002).put("text", "山顶").put("time", 9_000_000_000_000L).put("pics", JSONArray().put(photo)))
            // The first child of that user's moments opens the new post's detail.
            tap(ProfileTest.firstHomeUser(main).findViewById<ViewGroup>(R.id.profile_dynamic).getChildAt(0))
            val detail = StartTest.started()!!
            val shown = detail.findViewById<ViewGroup>(R.id.dynamic_pics).getChildAt(0) as ImageView
            waitUntil { shown.drawable != null }
            // The photo view's tag holds the URL it loaded, which ties the shown picture to the
            // uploaded file.
            assertEquals(photo, shown.tag)
            shot(detail, "post-detail")
            tap(shown)
            val like = detail.findViewById<TextView>(R.id.dynamic_like_num)
            // current reads whichever state of the like icon is drawn now, so the icon before and
            // after the tap can be compared.
            fun likeIcon() = (like.compoundDrawablesRelative[0].current as BitmapDrawable).bitmap
            val unliked = likeIcon()
            assertTrue(detail.findViewById<TextView>(R.id.dynamic_comment_num).compoundDrawablesRelative[0] is BitmapDrawable)
            tap(detail.findViewById(R.id.ll_dynamic_preview_like))
            assertEquals("1", text(like))
            assertNotEquals(unliked, likeIcon())
            tap(detail.findViewById(R.id.ll_dynamic_preview_comment))
            val controls = listOf(R.id.iv_options, R.id.dynamic_preview_strike_up, R.id.dynamic_notify_top_back).map { detail.findViewById<View>(it) }
            // The options, strike-up and back buttons must show three different pictures. The taps
            // that follow open a dialog, start a chat and finish the page, in that order.
            assertEquals(3, controls.map { image(it) }.distinct().size)
            tap(controls[0])
            ShadowDialog.getLatestDialog().dismiss()
            tap(controls[1])
            assertEquals(ChatActivity::class.java.name, shadowOf(detail.application).nextStartedActivity.component!!.className)
            tap(controls[2])
            assertTrue(detail.isFinishing)
        } finally {
            posts.retainAll(kept)
        }
    }

    @Test
    fun theRoomTabsSearchAndTheSearchPageShowTheirWordsReadably() {
        val main = StartTest.logIn() as MainActivity
        tap(main.findViewById(R.id.main_tab_room))
        shot(main, "room-tab")
        val search = main.findViewById<View>(R.id.match_room_search)
        // The call's value is unused; the cast inside image is the check that a bitmap is shown.
        image(search)
        tap(search)
        val page = StartTest.started()!!
        // A 200 ms idle lets the search page finish entering before it is shot.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        shot(page, "search")
        // The input's icons are tinted; their words are cut out of them, so the tint leaves them readable.
        val icons = page.findViewById<EditText>(R.id.et_input).compoundDrawables
        for (icon in listOf(icons[0], icons[2])) {
            val drawn = Bitmap.createBitmap(icon.intrinsicWidth, icon.intrinsicHeight, Bitmap.Config.ARGB_8888)
            icon.setBounds(0, 0, drawn.width, drawn.height)
            icon.draw(Canvas(drawn))
            // The alpha byte is read as pixel ushr 24 along the middle row, across the middle half
            // of the width. For a 40 px icon that is x = 10 to 29. The row must contain fully
            // transparent pixels (the cut-out word) and pixels with alpha above 100.
            val middle = (drawn.width / 4 until drawn.width * 3 / 4).map { drawn.getPixel(it, drawn.height / 2) ushr 24 }
            assertTrue(middle.any { it == 0 } && middle.any { it > 100 })
        }
        listOf(R.id.iv_back, R.id.search_activity_clear_history).forEach { image(page.findViewById(it)) }
        // Running a search adds a history entry, so clearing the history then asks for
        // confirmation.
        page.findViewById<EditText>(R.id.et_input).apply { setText("阿杰"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        ShadowLooper.idleMainLooper()
        tap(page.findViewById(R.id.search_activity_clear_history))
        assertEquals("确定清空搜索历史吗？", text(StartTest.dialogView(page as FragmentActivity, "CommonDialog")!!.findViewById(R.id.tv_content)))
        StartTest.dialogView(page, "CommonDialog")!!.findViewById<View>(R.id.tv_cancel).performClick()
        // The follow relation from 10001 to 10002 is removed, so the result row offers to follow
        // and the tap must add the relation again.
        Server.state.table("relations").removeIf { it.optLong("uid") == 10001L && it.optLong("targetUid") == 10002L }
        val follow = page.findViewById<RecyclerView>(R.id.rv_result).getChildAt(0).findViewById<ViewGroup>(R.id.fl_follow)
        assertEquals("关注", text(follow.getChildAt(0)))
        tap(follow)
        assertTrue(Server.state.table("relations").any { it.optLong("uid") == 10001L && it.optLong("targetUid") == 10002L })
        tap(page.findViewById(R.id.iv_back))
        assertTrue(page.isFinishing)
    }

    @Test
    fun groupDetailAndOwnProfileShowTheirEditControlsWithTheirOwnWords() {
        val main = StartTest.logIn()
        val group = GroupInviteTest.ownGroupDetail(main, "周末乐队")
        shot(group, "group-detail")
        val edit = group.findViewById<View>(R.id.ivEdit)
        assertNotEquals(image(edit), image(group.findViewById(R.id.ivSetting)))
        tap(edit)
        assertEquals(GroupSettingActivity::class.java.name, shadowOf(group.application).nextStartedActivity.component!!.className)
        image(group.findViewById(R.id.ivBack))
        tap(group.findViewById(R.id.ivBack))
        assertTrue(group.isFinishing)

        val profile = ProfileTest.ownProfile(main)
        shot(profile, "own-profile")
        val avatar = profile.findViewById<View>(R.id.img_edit_avatar)
        val album = profile.findViewById<View>(R.id.img_edit_album)
        assertEquals(3, listOf(image(avatar), image(album), image(profile.findViewById(R.id.profile_option))).distinct().size)
        tap(avatar)
        tap(album)
        assertEquals(ProfileEditActivity::class.java.name, shadowOf(profile.application).nextStartedActivity.component!!.className)
    }

    @Test
    fun thePreparePagesModeTabsAndTitleHintAreReadableAndThePickedTabShows() {
        val main = StartTest.logIn()
        // The room state is reset, so the live button opens the prepare page.
        ZeusRoom.resetRoom()
        tap(main.findViewById(R.id.main_tab_room))
        tap(main.findViewById(R.id.match_room_live))
        val room = StartTest.started() as VoiceRoomActivity
        // Three 100 ms idles let the prepare page's tabs be laid out.
        repeat(3) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
        val tabs = room.findViewById<TabContainer>(R.id.tabContainer)
        val tab = tabs.getChildAt(2) as TextView
        val before = tab.currentTextColor
        tap(tab)
        shot(room, "prepare")
        assertTrue(tab.isSelected)
        // Picking the third tab changes its text colour, while the first tab keeps the unpicked
        // colour.
        assertNotEquals(before, tab.currentTextColor)
        assertEquals(before, (tabs.getChildAt(0) as TextView).currentTextColor)
        assertEquals(0x99FFFFFF.toInt(), room.findViewById<EditText>(R.id.room_prepare_title).currentHintTextColor)
    }

    @Test
    fun goingFromTheMineTabBackHomeAndToTheRoomsShowsEachTabsPage() {
        val main = StartTest.logIn() as MainActivity
        // The tabs go mine, home, room, then home again, so each tab is both left and reached
        // while another page is showing.
        for ((tab, id) in listOf(FragmentTab.MINE to R.id.main_tab_mine, FragmentTab.HOME to R.id.main_tab_home,
                FragmentTab.ROOM to R.id.main_tab_room, FragmentTab.HOME to R.id.main_tab_home)) {
            tap(main.findViewById(id))
            frame(main.window.decorView) // the pager's scroll settles
            assertTrue("$tab", main.page(tab)!!.requireView().isShown)
        }
    }

    @Test
    fun theMessageTabOffersNoPartnerDialogWithNothingToShow() {
        val main = StartTest.logIn() as MainActivity
        tap(main.findViewById(R.id.main_tab_message))
        assertNull(StartTest.dialogView(main, "PartnerApplyDialog"))
        // optBoolean gives false when the flag is missing, so this passes unless the server marked
        // the dialog as shown.
        assertTrue(!Server.state.user(10001)!!.optBoolean("partnerApplyShown"))
    }

    @Test
    fun withNoConversationTheMessageTabsGoLookTakesAFingerToHomeAndARowStillOpensItsChat() {
        // 晚风 has no conversation: 消息 shows the empty words, whose 去看看 lies above the list.
        val main = StartTest.logIn("13800000006", "6161") as MainActivity
        tap(main.findViewById(R.id.main_tab_message))
        // Child 1 of the empty view is the go-look button.
        val look = main.findViewById<ViewGroup>(com.dorvarex.girgir.im.R.id.empty_list_retry).getChildAt(1)
        waitUntil { look.isShown }
        assertEquals("去看看", text(look))
        shot(main, "message-empty")
        tap(look)
        // The system hands the single-top main screen the intent it started.
        val home = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        StartTest.controller(main).newIntent(home)
        frame(main.window.decorView) // the pager's scroll settles
        assertTrue(main.page(FragmentTab.HOME)!!.requireView().isShown)

        // 青山 writes to her; back on 消息 a finger on his row opens the chat.
        other = LocalRPCService().apply { connect(); login(10005) }
        val text = P2PText().apply { receiver = 10006; this.text = JSONObject().put("text", "在吗").toString() }
        other!!.rpc(RPCParam.Builder("hummer").setFuncName("sendP2P").setProtoData(MessageNano.toByteArray(text)).build(), { _, _, _ -> }, { _, _, _, _ -> })
        try {
            tap(main.findViewById(R.id.main_tab_message))
            val list = main.findViewById<RecyclerView>(com.dorvarex.girgir.im.R.id.rv_all_session)
            // The session row appears only after the message arrives, so the test polls the list
            // until a row shows the sender's name.
            waitUntil { (0 until list.childCount).any { "青山" in StartTest.visibleTexts(list.getChildAt(it)) } }
            tap((0 until list.childCount).map(list::getChildAt).first { "青山" in StartTest.visibleTexts(it) })
            assertTrue(StartTest.started() is ChatActivity)
        } finally {
            // The messages sent to 10006 and the local session with 10005 are removed, so later
            // tests for this user again start with no conversation.
            Server.state.table("messages").removeAll { it.optLong("toUid") == 10006L }
            IMDataRepository.getSessionByUid(10005)?.let { IMDataRepository.deleteSession(it, TaskType.DELETEALL) }
        }
    }
}
