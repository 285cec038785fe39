/*
 * Tests the voice room's header and the anchor's prepare page under Robolectric, logging in
 * through StartTest and reading both the room's views and the server's Lpfm2 rooms and
 * Server.state tables. enter is the shared path: it logs in and resets ZeusRoom. It then either
 * opens a room by sid through IMediaCenter or, for sid 0, opens the prepare page from the room
 * tab. start and agree then pick a type, accept the permission dialogs and start the live. end
 * removes room 50002's live entry before closing the connection.
 */
package com.duowan.voice.room

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.videobeauty.beauty.BeautyPanelFragment
import com.dorvarex.girgir.faceidentify.FaceIdentifyActivity
import com.dorvarex.girgir.framework.widget.tab.TabContainer
import com.dorvarex.girgir.profile.ProfileActivity
import com.dorvarex.girgir.webview.WebViewActivity
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.IMediaCenter
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.zeus.ZeusRoom
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import server.Lpfm2
import server.Server
import service.ServiceLocator
import java.util.concurrent.TimeUnit

/** The room's header (its info, owner and follow state) and the anchor's prepare page, as user 10001 (a woman who owns 50001) or 10002 (a man who owns 50002). */
@RunWith(RobolectricTestRunner::class)
class RoomInfoTest {

    @After
    fun end() {
        Lpfm2.room(50002).remove("live")
        StartTest.endConnection()
    }

    /**
     * Three 100 ms steps of the main looper, 300 ms in all, so delayed posts can run.
     */
    private fun settle() = repeat(3) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }

    /** Logs in (as 10001 unless told) and enters [sid]; 0: the anchor's prepare page, by the room tab's 开播. */
    private fun enter(sid: Long, phone: String = "13800000001", code: String = "2468"): VoiceRoomActivity {
        val main = StartTest.logIn(phone, code)
        ZeusRoom.resetRoom() // no room left from earlier tests, as after leaving one
        if (sid == 0L) {
            main.findViewById<View>(R.id.main_tab_room).performClick()
            ShadowLooper.idleMainLooper()
            main.findViewById<View>(R.id.match_room_live).performClick()
        } else ServiceLocator.get(IMediaCenter::class.java)!!.enterRoom(main, "1", sid)
        // Fails with a cast error if the started activity is not the room.
        return (StartTest.started() as VoiceRoomActivity).also { settle() }
    }

    private fun text(room: VoiceRoomActivity, id: Int) = room.findViewById<TextView>(id).text.toString()

    private fun follows(uid: Long, target: Long) = Server.state.table("relations")
        .any { it.optLong("uid") == uid && it.optLong("targetUid") == target && it.optString("type") == "follow" }

    @Test
    fun theRoomShowsItsInfoItsOwnerAndTheFollowStateAndTheOwnersCardOpens() {
        val room = enter(50003)
        // Expected title: the live's title when it is set and non-empty, otherwise the room's
        // name.
        val title = Lpfm2.room(50003).let { it.optJSONObject("live")?.optString("title")?.takeIf(String::isNotEmpty) ?: it.optString("name") }
        // The header must show, in this order, the title, the ID line, the owner's nickname and a
        // follow label that matches the relations table.
        assertEquals(listOf(title, "ID:50003", Server.state.user(10003)!!.optString("nickName"), if (follows(10001, 10003)) "已关注" else "关注"),
            StartTest.visibleTexts(room.findViewById(R.id.room_info_living)))
        room.findViewById<View>(R.id.room_info_owner).performClick()
        // Tapping the owner opens a profile for uid 10003.
        assertEquals(10003L, (StartTest.started() as ProfileActivity).intent.getLongExtra("KEY_UID", 0L))
    }

    @Test
    fun theOwnersOwnRoomShowsAsFollowed() {
        val room = enter(50001)
        // User 10001 owns 50001, and the header shows her own room as followed.
        assertEquals("已关注", text(room, R.id.room_info_follow))
    }

    /** Agrees to the permission tips, if they show (before the camera preview, or the start). */
    private fun agree(room: VoiceRoomActivity) {
        // Both calls are null-safe, so when no dialog shows, nothing is clicked.
        StartTest.dialogView(room, "CommonDialog")?.findViewById<View>(com.dorvarex.girgir.commonresource.R.id.tv_confirm)?.performClick()
        settle()
    }

    /** On the prepare page: picks the third type, types [title] and starts. */
    private fun start(room: VoiceRoomActivity, title: String) {
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.room_info_prepare).visibility)
        // Picks the tab at index 2, the third; a permission tip may follow, which agree confirms.
        room.findViewById<TabContainer>(R.id.tabContainer).getChildAt(2).performClick()
        settle()
        agree(room)
        room.findViewById<EditText>(R.id.room_prepare_title).setText(title)
        room.findViewById<View>(R.id.room_prepare_start).performClick()
        settle()
    }

    @Test
    fun aManGoesLiveFromTheRoomTabWithoutTheFaceCheckAndAnEmptyTitleIsRefused() {
        // Grants audio and camera up front, so no system permission request blocks the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val room = enter(0, "13800000002", "1357")
        // An empty title is refused: the field's hint changes to the refusal text and room 50002
        // gets no live entry.
        start(room, "")
        assertEquals("标题不可用，请换一个", room.findViewById<EditText>(R.id.room_prepare_title).hint)
        assertTrue(!Lpfm2.room(50002).has("live"))
        start(room, "今晚聊聊")
        agree(room)
        val live = Lpfm2.room(50002).getJSONObject("live")
        // The second start creates the live with the typed title and business type 13, sets the
        // link to LIVING and shows the title and ID in the header.
        assertEquals("今晚聊聊 13", "${live.optString("title")} ${live.optInt("liveBzType")}")
        assertEquals(LinkStatus.LIVING, ZeusRoom.linkStatus.value)
        assertEquals(listOf("今晚聊聊", "ID:50002"), StartTest.visibleTexts(room.findViewById(R.id.room_info_living)).take(2))
    }

    @Test
    fun theTermsLinkOpensTheUserTermsPage() {
        enter(0).findViewById<View>(R.id.room_prepare_protocol).performClick()
        val page = StartTest.started() as WebViewActivity
        val web = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://m.sampleapps.example/voiceweb-app-pages/userAgreement", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun withoutTheFaceCheckAWomansRefusalRoutesToVerification() {
        Server.state.table("faceIdentify").removeAll { it.optLong("uid") == 10001L } // as no earlier test left it
        val room = enter(0)
        start(room, "今晚聊聊")
        // Without a check, 10001 gets the no-permission dialog; confirming it opens face
        // identification, and no live starts on 50001.
        val dialog = StartTest.dialogView(room, "NoLivePermissionDialog")!!
        assertTrue("女生开播前请先完成真人认证" in StartTest.visibleTexts(dialog))
        dialog.findViewById<View>(com.dorvarex.girgir.commonresource.R.id.tv_confirm).performClick()
        assertTrue(StartTest.started() is FaceIdentifyActivity)
        assertTrue(!Lpfm2.room(50001).has("live"))
    }

    @Test
    fun theAnchorsLeaveEndsTheLiveOfTheirChannel() {
        // Adds a face check row for 10001 with state 3, which the test expects to let her go live.
        Server.state.table("faceIdentify").add(JSONObject().put("uid", 10001).put("state", 3))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val room = enter(0)
        start(room, "今晚聊聊")
        agree(room)
        assertTrue(Lpfm2.room(50001).has("live"))
        // Finishing and destroying the room, then settling, must remove the live entry from 50001.
        room.finish()
        StartTest.controller(room).pause().stop().destroy()
        settle()
        assertTrue(!Lpfm2.room(50001).has("live"))
    }

    @Test
    fun thePreparePagesBeautySettingOpensTheBeautyPanel() {
        val room = enter(0)
        room.findViewById<View>(R.id.room_prepare_beauty).performClick()
        (ShadowDialog.getLatestDialog().findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup).getChildAt(0).performClick() // 美颜设置
        settle()
        // The beauty panel fragment, found by its tag, must be visible.
        assertTrue(room.supportFragmentManager.findFragmentByTag(BeautyPanelFragment.TAG)!!.isVisible)
    }
}
