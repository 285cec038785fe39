/*
 * Robolectric tests of the real-person verification screen, opened through IFaceIdentifyService.
 * The texts in fl_container follow the faceIdentify row that the server keeps for 10001. One
 * action button submits, refreshes, finishes or retries, and review edits that row between taps.
 * Finishing after success and skipping both post FaceCartifySuccessEvent(true), while back posts
 * false, and collector gathers these events. subscribe clears faceIdentify, so each test starts
 * with no row.
 */
package com.dorvarex.girgir.faceidentify

import android.app.Activity
import android.view.View
import com.dorvarex.girgir.R
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.faceidentify.api.FaceCartifySuccessEvent
import com.dorvarex.girgir.faceidentify.api.IFaceIdentifyService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import server.Server
import service.ServiceLocator
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly

@RunWith(RobolectricTestRunner::class)
class FaceIdentifyTest {

    /**
     * Every FaceCartifySuccessEvent posted while the collector is subscribed, in the order they
     * arrive.
     */
    private val events = mutableListOf<FaceCartifySuccessEvent>()
    private val collector = object {
        @MessageBinding fun on(e: FaceCartifySuccessEvent) = events.add(e)
    }

    @Before
    fun subscribe() {
        Sly.subscribe(collector)
        Server.state.table("faceIdentify").clear()
    }

    @After
    fun end() {
        Sly.unsubscribe(collector)
        StartTest.endConnection()
    }

    /** Logs in as 10001 and opens the verification the way a screen asks for it. */
    private fun open(canSkip: Boolean, main: Activity = StartTest.logIn()): Activity {
        // The !! fails the test if no service is registered. The call starts the activity, which
        // started() returns after idling.
        ServiceLocator.getService(IFaceIdentifyService::class.java)!!
            .startFaceIdentify(main, IFaceIdentifyService.From.ME, canSkip)
        return StartTest.started()!!.also { ShadowLooper.idleMainLooper() }
    }

    /**
     * Visible texts inside fl_container only, so the outer screen chrome is left out of the
     * comparisons.
     */
    private fun texts(activity: Activity) = StartTest.visibleTexts(activity.requireViewById(R.id.fl_container))

    /**
     * Edits 10001's row in place; first throws if no row exists, so the first action tap must come
     * before this call.
     */
    private fun review(state: Int, reason: String = "") =
        Server.state.table("faceIdentify").first { it.optLong("uid") == 10001L }.put("state", state).put("reason", reason)

    /**
     * All steps use the same button, tv_face_action; what it does depends on the screen's current
     * state.
     */
    private fun tap(activity: Activity) {
        activity.requireViewById<View>(R.id.tv_face_action).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun theVerificationFollowsTheServersReviewAndSuccessPostsItsEvent() {
        val activity = open(canSkip = false)
        assertEquals(listOf("真人认证", "开始认证"), texts(activity))
        assertFalse(activity.requireViewById<View>(R.id.faceidentify_jump).isShown)

        // The first tap submits: one row appears with state 1, and the screen shows 认证审核中 with a
        // refresh button.
        tap(activity)
        assertEquals(listOf("认证审核中", "刷新"), texts(activity))
        assertEquals(1, Server.state.table("faceIdentify").single().optInt("state"))

        // The screen shows the new state 3 as 认证成功 only after the next tap refreshes it.
        review(3)
        tap(activity)
        assertEquals(listOf("认证成功", "完成"), texts(activity))
        tap(activity)
        assertEquals(listOf(FaceCartifySuccessEvent(true)), events)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFailedReviewShowsItsReasonAndRetryStartsAgain() {
        val activity = open(canSkip = false)
        tap(activity)
        // State 2 with a reason shows that reason between the title and the retry button, and
        // retrying returns to the start texts.
        review(2, "照片不清晰")
        tap(activity)
        assertEquals(listOf("认证未通过", "照片不清晰", "重新认证"), texts(activity))
        tap(activity)
        assertEquals(listOf("真人认证", "开始认证"), texts(activity))
    }

    @Test
    fun skipIsOfferedOnlyWhenTheCallerAllowsItAndBackIsNoSuccess() {
        // With canSkip true the skip view, faceidentify_jump, is shown; tapping it counts as
        // success and finishes the screen.
        val skippable = open(canSkip = true)
        skippable.requireViewById<View>(R.id.faceidentify_jump).performClick()
        assertEquals(listOf(FaceCartifySuccessEvent(true)), events)
        assertTrue(skippable.isFinishing)

        // The second open starts from the screen StartTest.follow gives for the finished one, and
        // then checks that back posts false.
        val other = open(canSkip = false, main = StartTest.follow(skippable))
        other.requireViewById<View>(R.id.ll_back).performClick()
        assertEquals(FaceCartifySuccessEvent(false), events.last())
        assertTrue(other.isFinishing)
    }
}
