package com.dorvarex.girgir

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.commonresource.mediapreview.PreviewActivity
import com.dorvarex.girgir.im.ChatTest
import com.dorvarex.girgir.profile.ProfileTest
import com.dorvarex.girgir.videobeauty.beauty.BeautyPanelFragment
import com.dorvarex.girgir.videobeauty.repository.ArStickerDataManager
import com.dorvarex.girgir.videobeauty.sticker.StickerPanelFragment
import com.duowan.voice.videochat.VideoChatActivity
import com.duowan.voice.videochat.VideoChatService
import com.duowan.voice.videochat.api.IVideoChatService
import com.girgir.proto.nano.VideoChat
import com.google.protobuf.nano.MessageNano
import com.irpcservice.LocalRPCService
import com.irpcservice.RPCParam
import com.syroren.im._internals.bridge.helper.P2PText
import com.zalsaza.gpuimagefilter.filter.FilterCenter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import server.Server
import service.ServiceLocator
import java.io.File
import java.util.concurrent.TimeUnit

/** A call's beauty menu and small window, and a chat's gift panel, dynamic picture and video preview, from the start at 720x1280. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScreensCallChatTest {
    private val other = LocalRPCService()

    private fun chat(): FragmentActivity {
        other.connect(); other.login(10002)
        return ChatTest.openChat(10002)
    }

    @After
    fun end() {
        (ServiceLocator.find(IVideoChatService::class.java) as? VideoChatService)?.link?.stopChat(true)
        ShadowLooper.idleMainLooper()
        other.logout()
        Server.state.table("links").clear()
        StartTest.endConnection()
    }

    /** A finger taps the middle of [view], shown on the screen. */
    private fun tap(view: View) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val at = IntArray(2).also(view::getLocationInWindow)
        assertTrue(view.isShown && at[0] + view.width <= 720 && at[1] + view.height <= 1280)
        for (action in 0..1) // down, up
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        ShadowLooper.idleMainLooper()
    }

    /** 10001 video-calls the first home user, 10002, who accepts: gives the profile and the call. */
    private fun liveCall(): Pair<Activity, FragmentActivity> {
        other.connect(); other.login(10002)
        ShadowSettings.setCanDrawOverlays(true)
        val profile = ProfileTest.firstHomeUser(StartTest.logIn())
        profile.findViewById<View>(R.id.tv_call).performClick()
        item(1)
        val call = StartTest.started() as FragmentActivity
        Server.call(other, RPCParam.Builder("videoChat").setFuncName("accept")
            .setProtoData(MessageNano.toByteArray(VideoChat.LinkReq().apply { sid = Server.state.table("links").last().optLong("sid") })).build())
        ShadowLooper.idleMainLooper()
        return profile to call
    }

    /** Taps the bottom menu's [index]th item. */
    private fun item(index: Int) {
        (ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(index).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** 10002 sends [content] (as the app writes it) to 10001; gives the chat's rows, laid out. */
    private fun otherSends(chat: FragmentActivity, content: JSONObject): List<View> {
        val p2p = P2PText().apply { receiver = 10001; uuid = "u-${System.nanoTime()}"; text = content.put("uuid", uuid).toString() }
        other.rpc(RPCParam.Builder("hummer").setFuncName("sendP2P").setProtoData(MessageNano.toByteArray(p2p)).build(), { _, _, _ -> }, { _, _, _, _ -> })
        ShadowLooper.idleMainLooper()
        val list = chat.findViewById<RecyclerView>(R.id.rv_chat)
        list.measure(View.MeasureSpec.EXACTLY or 720, View.MeasureSpec.EXACTLY or 6000)
        list.layout(0, 0, 720, 6000)
        return (0 until list.childCount).map(list::getChildAt)
    }

    @Test
    fun inALiveCallTheBeautyLevelReachesTheRendererAndTheFilterAndStickersStillOpen() {
        val call = liveCall().second
        call.findViewById<View>(R.id.btn_chat_beauty).performClick()
        item(0) // 美颜设置
        val rows = call.supportFragmentManager.findFragmentByTag(BeautyPanelFragment.TAG)!!.requireView() as ViewGroup
        tap(rows.getChildAt(4))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        StartTest.save(rows.rootView, File("target/screens-beauty-panel.png"))
        assertTrue((0 until rows.childCount).all { rows.getChildAt(it).let { row -> row.width >= 96 && row.height >= 96 } })
        val filter = FilterCenter.getInstance().getFilterList(BeautyPanelFragment.FILTER_KEY).single { it.type == BeautyPanelFragment.BEAUTY_TYPE }
        assertEquals("{\"level\":4}", filter.params.values.single().config)
        assertEquals(4, ArStickerDataManager.getInstance().effectRender!!.beautyLevel)
        call.findViewById<View>(R.id.btn_chat_beauty).performClick()
        item(1) // 贴纸设置
        assertTrue(call.supportFragmentManager.findFragmentByTag(StickerPanelFragment.TAG)!!.isAdded)
    }

    @Test
    fun aMinimizedCallLeavesTheChatsBackFreeAndItsWindowStillBringsTheCallBack() {
        val (profile, call) = liveCall()
        call.findViewById<View>(R.id.btn_chat_minimize).performClick()
        ShadowLooper.idleMainLooper()
        StartTest.controller(call).pause().stop().destroy()
        profile.findViewById<View>(R.id.tv_chat).performClick()
        val chat = StartTest.started()!!
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        StartTest.save(chat.window.decorView, File("target/screens-chat-minimized.png"))
        val (bar, shown) = listOf(R.id.rl_tool, R.id.cv_minimize).map { Rect().also(chat.findViewById<View>(it)::getGlobalVisibleRect) }
        assertTrue("$shown", shown.top >= bar.bottom && shown.right == 720)
        tap(chat.findViewById(R.id.iv_back))
        assertTrue(chat.isFinishing)
        StartTest.controller(chat).pause().stop().destroy()
        StartTest.controller(profile).pause().resume()
        StartTest.save(profile.window.decorView, File("target/screens-profile-minimized.png"))
        tap(profile.findViewById(R.id.tv_follow))
        assertTrue(Server.state.table("relations").removeIf { it.optLong("uid") == 10001L && it.optLong("targetUid") == 10002L && it.optString("type") == "follow" })
        tap(profile.findViewById(R.id.tv_card))
        assertTrue(StartTest.dialogView(profile as FragmentActivity, "CommonDialog")!!.isShown)
        ShadowDialog.getLatestDialog().dismiss()
        tap(profile.findViewById(R.id.cv_minimize))
        assertTrue(StartTest.started() is VideoChatActivity)
    }

    @Test
    fun aMinimizedCallLeavesTheChatsBannerAndItsCloseFreeAndItsWindowStillBringsTheCallBack() {
        val (profile, call) = liveCall()
        call.findViewById<View>(R.id.btn_chat_minimize).performClick()
        StartTest.controller(call).pause().stop().destroy()
        profile.findViewById<View>(R.id.tv_chat).performClick()
        val chat = StartTest.started()!!
        val banner = chat.findViewById<View>(R.id.im_activities_banner_container)
        ChatTest.waitUntil { banner.isShown }
        StartTest.save(chat.window.decorView, File("target/screens-chat-banner-minimized.png"))
        tap(chat.findViewById(R.id.im_activities_banner))
        assertEquals("https://page.example/im/31", shadowOf(chat.application).nextStartedActivity.dataString)
        tap(chat.findViewById(R.id.im_activities_banner_close))
        assertFalse(banner.isShown)
        tap(chat.findViewById(R.id.cv_minimize))
        assertTrue(StartTest.started() is VideoChatActivity)
    }

    @Test
    fun theGiftPanelFromAChatShowsTheProfileCardAndTheReceiverApart() {
        val chat = chat()
        chat.findViewById<View>(R.id.iv_gift).performClick()
        val panel = StartTest.dialogView(chat, "GiftBarDialog")!!
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        StartTest.save(panel.rootView, File("target/screens-gift-panel-top.png"))
        val words = listOf(R.id.tv_profile_card, R.id.tv_receiver_name).map { panel.findViewById<TextView>(it) }
        assertEquals(listOf("资料卡", "阿杰"), words.map { it.text.toString() })
        assertEquals(1, StartTest.visibleTexts(panel).count { it == "阿杰" })
        val (a, b, c) = (words + panel.findViewById<View>(R.id.rv_mic_users)).map { Rect().also(it::getGlobalVisibleRect) }
        assertTrue("$a $b $c", a.right <= 720 && !Rect.intersects(a, b) && !Rect.intersects(a, c) && !Rect.intersects(b, c))
    }

    @Test
    fun aDynamicPictureShowsItsPictureAndNoRowReadsAKindsCode() {
        val chat = chat()
        val icon = File(chat.cacheDir, "dynamic.png").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }.toURI().toString()
        val rows = otherSends(chat, JSONObject().put("text", "").put("dynamicImg", JSONObject().put("icon", icon).put("svga", "")))
        val picture = rows.mapNotNull { it.findViewById<ImageView>(R.id.iv_image) }.single { it.tag == icon }
        ChatTest.waitUntil { picture.drawable != null }
        assertFalse(rows.any { it.findViewById<TextView>(R.id.tv_msg_content)?.text?.matches(Regex("\\[.*]")) == true })
    }

    @Test
    fun theVideoPreviewsPlayPlaysAndItsBackClosesIt() {
        val chat = chat()
        val video = JSONObject().put("url", "https://cdn.example/im/10002/v1.mp4").put("cover", "")
        otherSends(chat, JSONObject().put("text", "").put("video", video)).mapNotNull { it.findViewById<View>(R.id.iv_thumbnail) }.last().performClick()
        val preview = StartTest.started() as PreviewActivity
        val page = preview.viewsByPosition.get(0)
        val (player, play, back) = listOf(R.id.videoView, R.id.btnVideo, R.id.iv_back).map { page.findViewById<View>(it) }
        shadowOf(player as VideoView).onCompletionListener.onCompletion(null) // the single video played at once, to its end
        assertEquals(3, listOf(play, back, page.findViewById(R.id.imageView)).map { ((it as ImageView).drawable as BitmapDrawable).bitmap }.distinct().size)
        tap(play)
        assertTrue(player.isPlaying)
        tap(back)
        assertTrue(preview.isFinishing)
    }
}
