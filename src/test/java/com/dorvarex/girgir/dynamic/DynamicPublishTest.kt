/*
 * Robolectric tests of publishing a post from the logged-in main screen. Each test writes a small
 * PNG into the app's external pictures directory before tapping add-photo. Publishing creates a
 * posts row and a postFiles row, and the detail screen then shows the new post. The second test
 * covers the 140-character cut and a user flagged banned on the server, whose publish is refused
 * with a toast and leaves no new row. end removes the flag from user 10001, so a failing test
 * cannot leave later tests banned.
 */
package com.dorvarex.girgir.dynamic

import android.app.Activity
import android.graphics.Bitmap
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dorvarex.girgir.R
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.dynamic.bean.DynamicDetailSource
import com.dorvarex.girgir.dynamic.detail.DynamicDetailActivity
import com.dorvarex.girgir.dynamic.publish.DynamicPublishActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import server.Server

@RunWith(RobolectricTestRunner::class)
class DynamicPublishTest {

    @After
    fun end() {
        Server.state.user(10001)!!.remove("banned")
        StartTest.endConnection()
    }

    /**
     * launch only starts the activity; started() returns it, and no looper idling happens here.
     */
    private fun open(main: Activity): Activity {
        DynamicPublishActivity.launch(main)
        return StartTest.started()!!
    }

    private fun tap(view: View) {
        view.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Writes a 30x20 ARGB_8888 bitmap as sea.png, replacing any earlier file, and returns the
     * File.
     */
    private fun photo(activity: Activity) = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "sea.png").apply {
        outputStream().use { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun aPostWithTextAndAPhotoIsStoredAndShowsInItsDetail() {
        val main = StartTest.logIn()
        val publish = open(main)
        photo(publish)
        // Publish starts disabled and becomes enabled once both the text and the photo are in
        // place.
        assertFalse(publish.requireViewById<View>(R.id.iv_publish).isEnabled)
        publish.requireViewById<EditText>(R.id.et_content).setText("周末去海边")
        tap(publish.requireViewById(R.id.iv_add_photo))
        assertTrue(publish.requireViewById<View>(R.id.iv_publish).isEnabled)
        tap(publish.requireViewById(R.id.iv_publish))
        // On success the screen toasts 发布成功已提交审核 and finishes itself.
        assertEquals("发布成功已提交审核", ShadowToast.getTextOfLatestToast())
        assertTrue(publish.isFinishing)

        val post = Server.state.table("posts").last()
        assertEquals(listOf(10001L, "周末去海边"), listOf(post.optLong("uid"), post.optString("text")))
        // The post's first picture equals the URL of the last uploaded file, which ties the upload
        // to the post.
        assertEquals(Server.state.table("postFiles").last().optString("url"), post.getJSONArray("pics").getString(0))
        // Opens the new post directly by its id instead of through a profile, then idles so the
        // detail loads.
        DynamicDetailActivity.start(main, post.optLong("id"), false, DynamicDetailSource.DYNAMIC_LIST)
        val detail = StartTest.started()!!.also { ShadowLooper.idleMainLooper() }
        assertEquals("周末去海边", detail.requireViewById<TextView>(R.id.dynamic_content).text.toString())
        assertEquals("1张图片", detail.requireViewById<TextView>(R.id.dynamic_pic_count).text.toString())
    }

    @Test
    fun overLongTextIsCutAtTheLimitAndARefusedUserGetsItsToast() {
        val main = StartTest.logIn()
        val publish = open(main)
        val content = publish.requireViewById<EditText>(R.id.et_content)
        // Setting 150 characters leaves 140, because the field cuts input at its limit, and the
        // counter then reads 140/140.
        content.setText("海".repeat(150))
        assertEquals(140, content.text.length)
        assertEquals("140/140", publish.requireViewById<TextView>(R.id.tv_length).text.toString())

        photo(publish)
        tap(publish.requireViewById(R.id.iv_add_photo))
        // The row count is taken before publishing. banned is set only after the photo is added,
        // so only the publish call runs into it.
        val posts = Server.state.table("posts").size
        Server.state.user(10001)!!.put("banned", true)
        tap(publish.requireViewById(R.id.iv_publish))
        assertEquals("你已被限制发布动态和评论", ShadowToast.getTextOfLatestToast())
        // A refused publish keeps the screen open and adds no posts row.
        assertFalse(publish.isFinishing)
        assertEquals(posts, Server.state.table("posts").size)
    }
}
