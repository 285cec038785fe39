/*
 * Robolectric tests of the main screen's home tab, pinned to a 360x640 dp xhdpi configuration.
 * rows lays out the recommendation list at a fixed size and reads each row's visible texts.
 * fragment finds the single HomeRecommendFragment, so a test can move its pause clock. The tests
 * cover row fields and badges, reloads by pull and by resuming after the interval, the empty state
 * under a filter, and placeholder art on several screens that must be bitmaps, with paired states
 * in differing colours. end resets the filter type to 0 so a filter set by a test does not carry
 * over.
 */
package com.dorvarex.girgir.home

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.R
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.framework.dataconfig.data.FragmentTab
import com.dorvarex.girgir.home.page.home.HomeRecommendFragment
import com.dorvarex.girgir.home.page.home.RecommendFilterManage
import com.dorvarex.girgir.home.videomatch.VideoMatchActivity
import com.dorvarex.girgir.profile.api.IUserService
import com.duowan.voice.videochat.api.IMediaCenter
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf
import com.dorvarex.girgir.im.ui.chat.ChatActivity
import server.Server
import service.ServiceLocator
import java.util.concurrent.TimeUnit
import java.time.Year
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2

/** The home tab of the main screen: the recommended users from the server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeFeedTest {

    @After
    fun end() {
        RecommendFilterManage.setFilterType(0)
        StartTest.endConnection()
    }

    /**
     * Idles first so that pending list updates land. It then lays the list out at 720x4000 px,
     * where 720 px is the 360 dp width at xhdpi (2 px per dp). Only attached children are read.
     */
    private fun rows(main: MainActivity): List<List<String>> {
        ShadowLooper.idleMainLooper()
        val list = main.findViewById<RecyclerView>(R.id.home_recommend_list)
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 4000)
        return (0 until list.childCount).map { StartTest.visibleTexts(list.getChildAt(it)) }
    }

    /**
     * single() fails if there is no HomeRecommendFragment or more than one.
     */
    private fun fragment(main: MainActivity) = main.supportFragmentManager.fragments.filterIsInstance<HomeRecommendFragment>().single()

    @Test
    fun theHomeTabListsTheOtherUsersWithTheirFields() {
        val main = StartTest.logIn() as MainActivity
        assertEquals(FragmentTab.HOME, main.currentTab)
        val rows = rows(main)
        // The first row joins age, height and occupation with " | ". The expected age comes from
        // the current year, so the assertion stays right whenever the test runs.
        assertEquals(listOf("阿杰", "${Year.now().value - 1996}岁 | 180cm | 设计师", "周末爱打球"), rows[0])
        assertEquals("Hi,很高兴认识你~", rows[1].last())
        assertTrue(rows[1][1].endsWith("岁")) // no height, no occupation
        val first = main.findViewById<RecyclerView>(R.id.home_recommend_list).getChildAt(0)
        // The first row shows the real-face, online and tag badges, while the second row hides the
        // tag.
        assertTrue(first.findViewById<View>(R.id.iv_real_face).isShown)
        assertTrue(first.findViewById<View>(R.id.iv_online_status).isShown)
        assertTrue(first.findViewById<View>(R.id.iv_user_tag).isShown)
        assertFalse(main.findViewById<RecyclerView>(R.id.home_recommend_list).getChildAt(1).findViewById<View>(R.id.iv_user_tag).isShown)
        // The strike-up icon opens a chat with that user.
        first.findViewById<View>(R.id.tv_chat).performClick()
        // The chat intent's uid extra is the first row's user, 10002.
        val chat = shadowOf(main).nextStartedActivity
        assertEquals(ChatActivity::class.java.name to 10002L, chat.component!!.className to chat.getLongExtra(ChatActivity.UID_KEY, 0))
    }

    @Test
    fun aPullAndADoubleTapReloadAndAnEmptyFilterOffersTheFilter() {
        val main = StartTest.logIn() as MainActivity
        // The row count on first load, checked to be 5 at the end of the test.
        val before = rows(main).size
        Server.state.user(10004)!!.put("nickName", "小北北")
        // autoRefresh runs the pull refresh, and rows idles, so the renamed user 10004 appears as
        // 小北北.
        main.findViewById<SmartRefreshLayout>(R.id.home_recommend_refresh).autoRefresh()
        assertTrue(rows(main).any { it.first() == "小北北" })
        // The name is changed back so that only the resume reload can show 小北 again.
        Server.state.user(10004)!!.put("nickName", "小北")
        val controller = StartTest.controller(main).pause()
        // Paused for the configured interval (the fragment's clock is the wall clock).
        fragment(main).lastPauseTime -= AppConfigV2.settings.getInt(AppConfigKey.HOME_RECOMMEND_AUTO_REFRESH) * 1000L
        // Resuming after the pause time was moved back by the whole interval (the setting in
        // seconds times 1000, so 60 would give 60000 ms) triggers the reload.
        controller.resume()
        assertTrue(rows(main).any { it.first() == "小北" })

        // With filter type 1, clicking the home tab reloads the list into an empty state: one row
        // holding 同城暂时没有推荐的人 and 筛选.
        RecommendFilterManage.setFilterType(1)
        main.findViewById<View>(R.id.main_tab_home).performClick()
        val empty = rows(main)
        assertEquals(listOf(listOf("同城暂时没有推荐的人", "筛选")), empty)
        // Tapping 筛选 adds RecommendFilterDialog as a child fragment of the recommend fragment.
        main.findViewById<TextView>(R.id.tv_filter).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(fragment(main).childFragmentManager.findFragmentByTag("RecommendFilterDialog") != null)
        assertEquals(5, before)
    }

    /** The colour above a placeholder's word. */
    private fun colour(drawable: Drawable?) = (drawable as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 6) }

    @Test
    fun theScreensShowTheirPlaceholderArtAsImagesAndStatePairsInColoursThatDiffer() {
        val main = StartTest.logIn() as MainActivity
        rows(main)
        // Collects drawables from the feed's chat icon, the profile's back and option icons, the
        // video match BGM icon, and the voice room's mic states and more button.
        val shown = mutableListOf(main.findViewById<RecyclerView>(R.id.home_recommend_list).getChildAt(0).findViewById<ImageView>(R.id.tv_chat).drawable)
        ServiceLocator.find(IUserService::class.java)!!.openProfileActivity(10002, "home")
        val profile = StartTest.started()!!
        shown += listOf(R.id.iv_back, R.id.profile_option).map { profile.findViewById<ImageView>(it).drawable }
        // The match screen is paused, stopped and destroyed before the room is entered.
        val match = StartTest.open(Intent(main, VideoMatchActivity::class.java))
        shown += match.findViewById<TextView>(R.id.video_match_bgm_opr).compoundDrawables[1]
        StartTest.controller(match).pause().stop().destroy()
        // enterRoom opens the room screen for room 50005, and started() returns it.
        ServiceLocator.get(IMediaCenter::class.java)!!.enterRoom(main, "1", 50005)
        val room = StartTest.started()!!
        // The mic button off and on again (it takes one tap in 500 ms).
        val mic = room.findViewById<View>(R.id.tv_operate_mic)
        // Sleeping 600 ms clears the tap guard before each click, and three 100 ms idles let the
        // change settle. Each pass then keeps the background that results.
        val states = List(2) { Thread.sleep(600); mic.performClick(); repeat(3) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }; mic.background }
        shown += states + room.findViewById<View>(R.id.tv_more_option).background
        // All of them must be bitmaps, because colour casts its argument to BitmapDrawable.
        assertTrue(shown.all { it is BitmapDrawable })
        // colour samples the pixel at the horizontal middle, one sixth of the way down, so a 60x60
        // bitmap is read at (30, 10).
        assertNotEquals(colour(states[0]), colour(states[1]))
        // Two pairs of state icons in the resources must also differ in that sampled pixel.
        listOf(R.drawable.icon_bgm_open to R.drawable.icon_bgm_close, R.drawable.ico_male to R.drawable.ico_female)
            .forEach { (a, b) -> assertNotEquals(colour(main.getDrawable(a)), colour(main.getDrawable(b))) }
    }
}
