/*
 * Robolectric tests of the post detail screen, driven through login, a profile's post list and the
 * detail activity, checked both on screen and in the Server tables the tests read and write
 * directly. seed resets post 50 by user 10001 with a single comment 500 by 10002 before each test.
 * collector records each DynamicDeleteEvent posted on Sly while it is subscribed. The helpers
 * open, tap, row and comment act on the UI and idle the main looper after each step, so server
 * replies are applied before any assertion runs. end unsubscribes the collector and closes the
 * connection, so the next test starts without a session.
 */
package com.dorvarex.girgir.dynamic

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.R
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.profile.ProfileTest
import com.dorvarex.girgir.dynamic.detail.DynamicDetailActivity
import com.dorvarex.girgir.login.ILoginService
import dynamicevent.DynamicDeleteEvent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import server.Server
import service.ServiceLocator
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly

@RunWith(RobolectricTestRunner::class)
class DynamicDetailTest {
    /**
     * JUnit makes a new instance of the class for each test, so this list starts empty in every
     * test and holds only that test's events.
     */
    private val deleted = mutableListOf<DynamicDeleteEvent>()
    private val collector = object {
        @MessageBinding fun on(e: DynamicDeleteEvent) = deleted.add(e)
    }

    @Before
    fun seed() {
        Sly.subscribe(collector)
        // Any earlier post 50 is removed before it is added again, so an edit or deletion by a
        // previous test leaves neither a duplicate nor a gap; the new row carries one picture URL.
        val posts = Server.state.table("posts")
        posts.removeAll { it.optLong("id") == 50L }
        posts.add(JSONObject().put("id", 50).put("uid", 10001).put("text", "海边的风").put("time", 1L).put("pics", JSONArray().put("https://img.example/p/50.jpg")))
        // Comments on post 50 are reset the same way, which leaves exactly one, id 500 by 10002,
        // so the detail screen starts with a comment count of 1.
        Server.state.table("postComments").apply {
            removeAll { it.optLong("postId") == 50L }
            add(JSONObject().put("id", 500).put("postId", 50).put("uid", 10002).put("text", "真好看").put("time", 2L))
        }
    }

    @After
    fun end() {
        Sly.unsubscribe(collector)
        StartTest.endConnection()
    }

    /** Logs in and taps post 50's photo on its poster 10001's profile: one's own from 我的, else the home feed's first user. */
    private fun open(phone: String = "13800000001", code: String = "2468", screen: Activity = StartTest.launch()): Activity {
        // The same phone check chooses the route: the 13800000001 login reaches the poster's own
        // profile, and any other login goes through the home feed.
        val main = StartTest.logIn(phone, code, screen)
        val profile = if (phone == "13800000001") ProfileTest.ownProfile(main) else ProfileTest.firstHomeUser(main)
        // Taps the first entry of the profile's post list, which these tests rely on being post
        // 50.
        profile.requireViewById<ViewGroup>(R.id.profile_dynamic).getChildAt(0).performClick()
        // The cast fails the test if anything other than DynamicDetailActivity was started; idling
        // afterwards lets the detail screen finish loading before the caller reads its views.
        return (StartTest.started() as DynamicDetailActivity).also { ShadowLooper.idleMainLooper() }
    }

    /**
     * Every UI action is followed by an idle of the main looper, so posted callbacks and server
     * replies run before the next assertion.
     */
    private fun tap(view: View) {
        view.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Measures and lays out the list at a fixed 720x2000 px so that its rows are bound before a
     * holder is requested. A position that is not bound returns null, and the !! then fails the
     * test.
     */
    private fun row(activity: Activity, position: Int): View {
        val list = activity.requireViewById<RecyclerView>(R.id.dynamic_detail_comment_list)
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The same send button posts a top-level comment or a reply; the owner test taps a comment row
     * first to make the next send a reply.
     */
    private fun comment(activity: Activity, text: String) {
        activity.requireViewById<EditText>(R.id.et_comment).setText(text)
        tap(activity.requireViewById(R.id.tv_send))
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly; it
     * returns null when nothing matches, so the callers' !! fails the test if a menu entry is
     * missing.
     */
    private fun find(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun text(activity: Activity, id: Int) = activity.requireViewById<TextView>(id).text.toString()

    @Test
    fun theOwnerSeesThePostLikesCommentsRepliesAndDeletesIt() {
        val activity = open()
        assertEquals("海边的风", text(activity, R.id.dynamic_content))
        assertEquals("1", text(activity, R.id.dynamic_comment_num))
        assertEquals("真好看", row(activity, 0).requireViewById<TextView>(R.id.comment_content).text.toString())

        // One tap moves the like count to 1 and adds a postLikes row for uid 10001 on post 50.
        tap(activity.requireViewById(R.id.ll_dynamic_preview_like))
        assertEquals("1", text(activity, R.id.dynamic_like_num))
        assertTrue(Server.state.table("postLikes").any { it.optLong("postId") == 50L && it.optLong("uid") == 10001L })

        comment(activity, "谢谢")
        // Tapping a comment row's root makes the next send a reply; the stored ids asserted below
        // show that this reply went to comment 500.
        tap(row(activity, 1).requireViewById(R.id.comment_root))
        comment(activity, "下次一起")
        val rows = Server.state.table("postComments").filter { it.optLong("postId") == 50L }
        // Pairs are compared in table order. The seeded comment and the new top-level comment read
        // 0 for both ids, because optLong returns 0 for a missing key. The reply has 500 as both
        // its parent and its top.
        assertEquals(listOf(0L to 0L, 0L to 0L, 500L to 500L), rows.map { it.optLong("parentId") to it.optLong("topId") })
        // The count of 3 includes the reply, not just the top-level comments.
        assertEquals("3", text(activity, R.id.dynamic_comment_num))
        assertEquals("下次一起", row(activity, 2).requireViewById<TextView>(R.id.comment_content).text.toString())

        // The options icon opens a dialog menu. find locates its 删除动态 entry by text, and the
        // confirm button of the CommonDialog fragment carries out the delete.
        tap(activity.requireViewById(R.id.iv_options))
        val menu = ShadowDialog.getLatestDialog()
        tap(find(menu.window!!.decorView, "删除动态")!!)
        tap(StartTest.dialogView(activity as FragmentActivity, "CommonDialog")!!.requireViewById(R.id.tv_confirm))
        // A confirmed delete removes post 50 on the server, posts exactly one DynamicDeleteEvent
        // with id 50, and finishes the detail screen.
        assertTrue(Server.state.table("posts").none { it.optLong("id") == 50L })
        assertEquals(listOf(DynamicDeleteEvent(50)), deleted)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aViewersLikeAndCommentShowOnTheOwnersPost() {
        // The viewer logs in with the second account, likes and comments, then logs out so the
        // owner can check the results on the same post.
        val viewer = open("13800000002", "1357")
        tap(viewer.requireViewById(R.id.ll_dynamic_preview_like))
        comment(viewer, "在哪拍的")
        ServiceLocator.find(ILoginService::class.java)!!.logout(viewer)
        // The screen that logout left started is used as the launch point for the owner's login.
        val owner = open(screen = StartTest.started()!!)
        assertEquals("1", text(owner, R.id.dynamic_like_num))
        // The count of 2 is the seeded comment plus the viewer's comment.
        assertEquals("2", text(owner, R.id.dynamic_comment_num))
        assertEquals("在哪拍的", row(owner, 1).requireViewById<TextView>(R.id.comment_content).text.toString())
    }

    @Test
    fun aViewerLoadsMoreCommentsOpensThePostersProfileAndReportsAComment() {
        // Adds 11 comments, ids 501 to 511 by 10003, so post 50 has 12 in all. The first page
        // shows 10 of them, and one load-more brings the list to 12.
        Server.state.table("postComments").apply {
            for (i in 1..11) add(JSONObject().put("id", 500 + i).put("postId", 50).put("uid", 10003).put("text", "第$i").put("time", 2L + i))
        }
        val activity = open("13800000002", "1357")
        val list = activity.requireViewById<RecyclerView>(R.id.dynamic_detail_comment_list)
        assertEquals(10, list.adapter!!.itemCount)
        // autoLoadMore fires the refresh layout's load-more callback as a pull-up would, and
        // idling delivers the second page.
        activity.requireViewById<SmartRefreshLayout>(R.id.dynamic_detail_refresh_layout).autoLoadMore()
        ShadowLooper.idleMainLooper()
        assertEquals(12, list.adapter!!.itemCount)

        // Tapping the avatar starts ProfileActivity for the poster 10001; the intent is read from
        // the application shadow.
        tap(activity.requireViewById(R.id.dynamic_user_avatar))
        val profile = shadowOf(activity.application).nextStartedActivity
        assertEquals("com.dorvarex.girgir.profile.ProfileActivity", profile.component!!.className)
        assertEquals(10001L, profile.getLongExtra("KEY_UID", 0))

        // The more button on row 1 opens a popup whose content is a single 举报 TextView. Tapping it
        // stores a report on comment 501 by 10003, and the list goes from 12 to 11 items.
        tap(row(activity, 1).requireViewById(R.id.comment_more))
        val popup = shadowOf(activity.application).latestPopupWindow
        assertEquals("举报", (popup.contentView as TextView).text.toString())
        tap(popup.contentView)
        assertTrue(Server.state.table("postReports").any { it.optLong("commentId") == 501L && it.optLong("commentUid") == 10003L })
        assertEquals(11, list.adapter!!.itemCount)
    }

    @Test
    fun aViewerReportsThePost() {
        // Reports the whole post: the menu's 举报 entry opens an AlertDialog of reasons, and
        // clickOnItem(1) picks the second reason.
        val activity = open("13800000002", "1357")
        tap(activity.requireViewById(R.id.iv_options))
        tap(find(ShadowDialog.getLatestDialog().window!!.decorView, "举报")!!)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(1)
        ShadowLooper.idleMainLooper()
        // The newest reports row must name the viewer 10002, type 2 and post 50 as the resourceId.
        val report = Server.state.table("reports").last()
        assertEquals(listOf(10002L, 2L, 50L), listOf("uid", "type", "resourceId").map { report.optLong(it) })
    }
}
