/*
 * Tests the voice group screens reached through IGroupNavigationService: the group square's
 * banners, the group detail page, its settings, the edit page and the join-condition dialog. Each
 * test logs in via StartTest, navigates, drives views with clicks and the shadow main looper, and
 * checks both the visible texts and the Server.state rows the server writes. Several tests change
 * shared server rows (groups 5001 and 5002, squareBanners, postFiles) and restore them in finally
 * blocks or at the end, so later tests see the starting data.
 */
package com.dorvarex.girgir.voicegroup

import android.app.Activity
import android.graphics.Bitmap
import android.os.Environment
import android.webkit.WebView
import android.widget.ImageView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.webview.WebViewActivity
import com.norvino.voicegroup.R
import com.norvino.voicegroup.api.IGroupNavigationService
import com.norvino.voicegroup.detail.GroupDetailActivity
import com.norvino.voicegroup.role.RoleManager
import com.norvino.voicegroup.setting.GroupSettingActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import entity.FamilyTitleChangedEvent
import event.MemberRemoveEvent
import event.RoleUpdateEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import server.Server
import service.ServiceLocator
import tv.athena.core.sly.Sly
import java.io.File
import java.util.concurrent.TimeUnit

/** The voice group pages: the group's detail (from an invite or the group chat), its edit page and its join conditions. */
@RunWith(RobolectricTestRunner::class)
class GroupPagesTest {
    @After
    fun end() = StartTest.endConnection()

    /**
     * Looked up on each use; the !! fails the test if no navigation service is registered.
     */
    private val nav get() = ServiceLocator.getService(IGroupNavigationService::class.java)!!

    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    private fun texts(activity: Activity) = StartTest.visibleTexts(activity.window.decorView)

    /** The user's own group 5001 (the user owns it), opened from its group chat. */
    private fun ownGroup(): GroupDetailActivity {
        // Logs in, opens group 5001's chat, then opens its detail from the chat activity with -1
        // as the last argument.
        nav.openGroupChat(StartTest.logIn(), 5001)
        nav.toGroupDetailActivity(StartTest.started()!!, 5001, -1)
        return StartTest.started() as GroupDetailActivity
    }

    private fun ownSettings(): GroupSettingActivity {
        ownGroup().findViewById<View>(R.id.ivSetting).performClick()
        return StartTest.started() as GroupSettingActivity
    }

    private fun group(id: String) = Server.state.table("groups").first { it.getString("groupId") == id }

    /**
     * Flattens the view tree in pre-order: the view, then each child's subtree in turn.
     */
    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun aBannerTapOnTheGroupSquareOpensItsPage() {
        // A banner added for this test only; the finally block removes it again.
        val banner = JSONObject().put("id", 16).put("imageUrl", "https://img.example/g16.png").put("jumpUrl", "https://act.example/g16")
        Server.state.table("squareBanners").add(banner)
        try {
            nav.toSquareActivity(StartTest.logIn())
            val square = StartTest.started()!!
            ShadowLooper.idleMainLooper()
            // The banner's ImageView is found by a tag equal to its image URL.
            views(square.window.decorView).first { it is ImageView && it.tag == "https://img.example/g16.png" }.performClick()
            val page = StartTest.started() as WebViewActivity
            // The WebView must have loaded the banner's jump URL.
            assertEquals("https://act.example/g16", shadowOf(views(page.window.decorView).first { it is WebView } as WebView).lastLoadedUrl)
        } finally {
            Server.state.table("squareBanners").remove(banner)
        }
    }

    /** The own group's edit page, opened from its settings, with a new photo [name] for the picker to find. */
    private fun editPageWithNewPhoto(name: String): Pair<Activity, File> {
        val settings = ownSettings()
        // Writes a 40x20 PNG into the app's external pictures directory and dates it 60 s ahead,
        // newer than files written before it.
        val photo = File(settings.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name)
        photo.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        photo.setLastModified(System.currentTimeMillis() + 60_000)
        settings.window.decorView.withText("编辑群资料")!!.performClick()
        return StartTest.started()!! to photo
    }

    @Test
    fun aPickedLogoIsCroppedUploadedAndGoesToReview() {
        // Clears any earlier pending logo so the value read after the save comes from this run.
        group("5001").remove("pendingLogoUrl")
        val (edit, photo) = editPageWithNewPhoto("logo16.png")
        edit.findViewById<View>(R.id.ivLogo).performClick()
        ShadowLooper.idleMainLooper()
        edit.findViewById<View>(R.id.tvConfirm).performClick()
        // Lets 200 ms of posted work run so the crop, the upload and the save can complete.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        photo.delete()
        val logo = group("5001").getString("pendingLogoUrl")
        val file = Server.state.table("postFiles").last()
        // The pending logo must equal the URL of the last uploaded file, and the page must show
        // the mask and the review label over the logo.
        assertEquals(logo, file.getString("url"))
        assertTrue(edit.findViewById<View>(R.id.ivMask).isShown && edit.findViewById<View>(R.id.tvLogoReview).isShown)
    }

    @Test
    fun aLogoUploadThatEndsAfterTheEditPageIsLeftDoesNotCrash() {
        val (edit, photo) = editPageWithNewPhoto("logo17.png")
        // Counts the uploads before the tap, so the one started here can be found by index and
        // removed.
        val files = Server.state.table("postFiles").size
        edit.findViewById<View>(R.id.ivLogo).performClick()
        // Destroys the edit page before the looper runs, so the upload ends with no live page;
        // nothing may throw, and the file must still be recorded.
        StartTest.controller(edit).pause().stop().destroy()
        ShadowLooper.idleMainLooper()
        photo.delete()
        assertEquals(files + 1, Server.state.table("postFiles").size)
        Server.state.table("postFiles").removeAt(files)
    }

    @Test
    fun anInviteOpensTheGroupFromTheServerAndAJoinRequestWaitsForReview() {
        // Opens group 5002 from an invite by 10002; with the server's starting settings for 5002,
        // the join tap only files a request.
        nav.toGroupDetailActivity(StartTest.logIn(), 5002, 10002)
        val detail = StartTest.started() as GroupDetailActivity
        assertTrue(texts(detail).containsAll(listOf("夜猫子", "晚上聊天", "家族排名第8 · 热度1200", "成员(2)", "阿杰 群主", "加入")))

        detail.findViewById<View>(R.id.tvInvite).performClick()
        val result = StartTest.dialogView(detail, "JoinResultDialog")!!
        assertEquals("申请已提交，等待管理员审核", result.findViewById<TextView>(R.id.tvJoinResult).text.toString())
        assertEquals("已申请", detail.findViewById<TextView>(R.id.tvInvite).text.toString())
    }

    @Test
    fun aJoinedGroupReopensAsJoinedWithTheUserListedOnce() {
        // With applySetting 0 the tap joins at once; finally restores 1 and removes the last
        // member, the one this test added.
        val group = group("5002").put("applySetting", 0)
        try {
            val main = StartTest.logIn()
            nav.toGroupDetailActivity(main, 5002, 10002)
            (StartTest.started() as GroupDetailActivity).apply { findViewById<View>(R.id.tvInvite).performClick() }.finish()
            ShadowLooper.idleMainLooper()
            nav.toGroupDetailActivity(main, 5002, 10002)
            val detail = StartTest.started() as GroupDetailActivity
            assertTrue(texts(detail).containsAll(listOf("邀请", "成员(3)")))
            // The reopened page must show the joined state with three members, and the server must
            // list 10001 exactly once.
            assertEquals(1, (0 until group.getJSONArray("members").length()).count { group.getJSONArray("members").getJSONObject(it).optLong("uid") == 10001L })
        } finally {
            group.put("applySetting", 1).getJSONArray("members").apply { remove(length() - 1) }
        }
    }

    @Test
    fun theOwnerConvenesWithACountdownAPullEndsAndGroupEventsUpdateThePage() {
        val detail = ownGroup()
        val convene = detail.findViewById<View>(R.id.rLayoutConvene)
        assertTrue(convene.isShown)
        val refresh = detail.findViewById<SmartRefreshLayout>(R.id.smartFresh)
        // Starts a pull-to-refresh before convening, so the test can see it keep running through
        // the countdown and end with it.
        refresh.autoRefresh()
        convene.performClick()
        ShadowLooper.idleMainLooper()
        // One second after the tap the countdown reads 59s and the button is disabled; after 59
        // more seconds it is enabled again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("59s", detail.findViewById<TextView>(R.id.tvConveneTime).text.toString())
        assertFalse(convene.isEnabled)
        assertTrue(refresh.isRefreshing)
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS)
        assertTrue(convene.isEnabled)
        assertFalse(refresh.isRefreshing)

        // Events posted through Sly update the page in place: 10002 becomes an admin, the family
        // title changes, and removing 10002 drops that row.
        Sly.滑(RoleUpdateEvent(10002, RoleManager.ADMIN))
        Sly.滑(FamilyTitleChangedEvent("5001", "十强家族"))
        assertTrue(texts(detail).containsAll(listOf("阿杰 管理员", "十强家族")))
        val count = texts(detail).first { it.startsWith("成员(") }
        Sly.滑(MemberRemoveEvent(10002))
        assertFalse(texts(detail).contains("阿杰 管理员"))
        // Parses the count from the member label, so 成员(2) gives 2, and expects one less after the
        // removal.
        assertEquals("成员(${count.removePrefix("成员(").removeSuffix(")").toInt() - 1})", texts(detail).first { it.startsWith("成员(") })
    }

    @Test
    fun theEditKeepsEightAndSixtyCharactersAndGoesToReview() {
        val settings = ownSettings()
        settings.window.decorView.withText("编辑群资料")!!.performClick()
        val edit = StartTest.started()!!
        val name = edit.findViewById<EditText>(R.id.etName)
        // Puts ten characters into the name and 70 into the description; the fields keep 8 and 60,
        // and the counter reads (8/8).
        name.setText("一二三四五六七八九十")
        edit.findViewById<EditText>(R.id.etContent).setText("好".repeat(70))
        assertEquals("一二三四五六七八", name.text.toString())
        assertEquals(60, edit.findViewById<EditText>(R.id.etContent).text.length)
        assertEquals("(8/8)", edit.findViewById<TextView>(R.id.tvNameCount).text.toString())

        edit.findViewById<View>(R.id.tvConfirm).performClick()
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        // The saved name goes to pendingName, and the page shows the review label and the mask
        // over the name.
        assertEquals("一二三四五六七八", group("5001").getString("pendingName"))
        assertTrue(edit.findViewById<View>(R.id.tvNameReview).isShown && edit.findViewById<View>(R.id.nameMask).isShown)
    }

    @Test
    fun theJoinConditionsNeedEveryValueAndARefusedSaveShowsAsFailed() {
        val settings = ownSettings()
        settings.window.decorView.withText("加群方式")!!.performClick()
        var dialog = StartTest.dialogView(settings, "GroupRequestDialog")!!
        dialog.findViewById<View>(R.id.rbCondition).performClick()
        val confirm = dialog.findViewById<View>(R.id.tvConfirm)
        // Picks 5 in the first condition row; while the second row has no value, confirm stays not
        // clickable.
        dialog.findViewById<ViewGroup>(R.id.container).getChildAt(0).withText("5")!!.performClick()
        assertFalse(confirm.isClickable)
        dialog.findViewById<ViewGroup>(R.id.container).getChildAt(1).withText("1")!!.performClick()
        assertTrue(confirm.isClickable)
        confirm.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast())
        // Saving sets applySetting to 2 and stores 5 as the first threshold's value.
        assertEquals(2, group("5001").getInt("applySetting"))
        assertEquals(5L, group("5001").getJSONArray("thresholds").getJSONObject(0).getLong("value"))

        // Demotes the first member, the owner, to MEMBER on the server so the next save is
        // refused; the role is restored right after.
        val owner = group("5001").getJSONArray("members").getJSONObject(0).put("role", RoleManager.MEMBER)
        settings.window.decorView.withText("加群方式")!!.performClick()
        dialog = StartTest.dialogView(settings, "GroupRequestDialog")!!
        dialog.findViewById<View>(R.id.rbReview).performClick()
        dialog.findViewById<View>(R.id.tvConfirm).performClick()
        ShadowLooper.idleMainLooper()
        owner.put("role", RoleManager.OWNER)
        assertEquals("操作失败", ShadowToast.getTextOfLatestToast())
        // The refused save shows the failure toast and leaves applySetting at 2.
        assertEquals(2, group("5001").getInt("applySetting"))
    }
}
