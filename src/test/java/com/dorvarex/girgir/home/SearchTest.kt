/*
 * These tests open the search page from the room tab, type a keyword, and check the result lists
 * against the fake server's tables. `search` sets the input and fires the keyboard's search
 * action, as a user pressing that key would. `rows` lays a list out at 720 × 4000 px so that all
 * rows are bound. `chips` reads the history chips' texts, newest first. Expected results are
 * computed from `Server.state`, so they follow whatever the test data holds.
 */
package com.dorvarex.girgir.home

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.R
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.home.page.search.SearchActivity
import com.dorvarex.girgir.home.page.search.SearchHistoryStore
import com.dorvarex.girgir.home.page.search.SearchKeyword
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import server.Server

/** The search page, opened from the room tab: users by keyword, the recommended rooms, the history chips. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SearchTest {

    @After
    fun end() = StartTest.endConnection()

    private fun openSearch(): SearchActivity {
        val main = StartTest.logIn() as MainActivity
        main.findViewById<View>(R.id.main_tab_room).performClick()
        main.findViewById<View>(R.id.match_room_search).performClick()
        return StartTest.started() as SearchActivity
    }

    private fun search(page: SearchActivity, keyword: String) {
        page.findViewById<EditText>(R.id.et_input).setText(keyword)
        // Firing `IME_ACTION_SEARCH` on the input runs the search as the keyboard's search key
        // does; `setText` alone does not.
        page.findViewById<EditText>(R.id.et_input).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        ShadowLooper.idleMainLooper()
    }

    private fun rows(page: SearchActivity, list: Int): List<View> {
        val view = page.findViewById<RecyclerView>(list)
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 720, 4000)
        return (0 until view.childCount).map { view.getChildAt(it) }
    }

    private fun chips(page: SearchActivity) = StartTest.visibleTexts(page.findViewById<ViewGroup>(R.id.layout_history))

    /**
     * This builds the expected result rows from every user whose nickname contains the keyword, in
     * table order.
     */
    private fun nicksWith(part: String) =
        Server.state.table("users").map { it.optString("nickName") }.filter { it.contains(part) }

    @Test
    fun aKeywordFindsTheUsersAndTheRecommendedRooms() {
        val page = openSearch()
        assertTrue(rows(page, R.id.rv_result).isEmpty())
        search(page, "小")
        // Each result row shows the nickname and its 关注 follow button.
        assertEquals(nicksWith("小").map { listOf(it, "关注") }, rows(page, R.id.rv_result).map(StartTest::visibleTexts))
        // The busiest rooms, each with its name and ID.
        val rooms = Server.state.table("rooms").sortedByDescending { it.optJSONArray("members")?.length() ?: 0 }.take(8)
        // Rooms are ranked by member count, taking the top 8; `sortedByDescending` is stable, so
        // tied rooms keep their table order.
        assertEquals(rooms.map { listOf(it.optString("name"), "ID:" + it.optLong("sid")) }, rows(page, R.id.recycler_view_rcmd).map(StartTest::visibleTexts))
        // The keyword just searched becomes the first history chip.
        assertEquals("小", chips(page).first())
    }

    @Test
    fun theHistoryChipsRecordEachKeywordSearchAgainOnATapAndClear() {
        val page = openSearch()
        search(page, "阿")
        search(page, "橙")
        // The newest keyword leads. The history layout's first child holds the chips in this
        // order, so its child at index 1 is the 阿 chip tapped next.
        assertEquals(listOf("橙", "阿"), chips(page).take(2))

        (page.findViewById<ViewGroup>(R.id.layout_history).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("阿", page.findViewById<EditText>(R.id.et_input).text.toString())
        assertEquals(nicksWith("阿").map { listOf(it, "关注") }, rows(page, R.id.rv_result).map(StartTest::visibleTexts))
        // Searching 阿 again moves it back to the front.
        assertEquals(listOf("阿", "橙"), chips(page).take(2))

        // Read again, as after a restart, a history keeps its order.
        val saved = page.getSharedPreferences("search_history_order", 0)
        // A fresh store over the same preferences stands in for a restart. It adds 阿 and then 橙,
        // and a second fresh store reads them back newest first.
        SearchHistoryStore(saved).apply { addHistory(SearchKeyword("阿")); addHistory(SearchKeyword("橙")) }
        assertEquals(listOf("橙", "阿"), SearchHistoryStore(saved).getRecentItems().map { it.content })

        page.findViewById<View>(R.id.search_activity_clear_history).performClick()
        // Clearing asks first; the history empties only after the `CommonDialog`'s confirm.
        StartTest.dialogView(page, "CommonDialog")!!.findViewById<View>(R.id.tv_confirm).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<String>(), chips(page))
    }

    @Test
    fun followingAFoundUserFollowsThemOnTheServer() {
        // This is a lambda, so the relations table is read when it is called, after the tap.
        val follows = { Server.state.table("relations").any { it.optLong("uid") == 10001L && it.optLong("targetUid") == 10002L && it.optString("type") == "follow" } }
        // Any relation from 10001 to 10002 is removed first, so a follow can only come from this
        // tap.
        Server.state.table("relations").removeIf { it.optLong("uid") == 10001L && it.optLong("targetUid") == 10002L }
        val page = openSearch()
        search(page, "阿杰")
        // `single` requires the keyword 阿杰 to match exactly one user.
        rows(page, R.id.rv_result).single().findViewById<View>(R.id.fl_follow).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(follows())
    }

    @Test
    fun anEmptyKeywordDoesNotSearchAndEmptyingTheInputClearsTheResults() {
        val page = openSearch()
        val before = chips(page)
        // A keyword of spaces runs no search and adds no chip.
        search(page, "  ")
        assertTrue(rows(page, R.id.rv_result).isEmpty())
        assertEquals(before, chips(page))

        search(page, "小")
        assertTrue(rows(page, R.id.rv_result).isNotEmpty())
        // Emptying the input, with no search action, is enough to clear the results.
        page.findViewById<EditText>(R.id.et_input).setText("")
        ShadowLooper.idleMainLooper()
        assertTrue(rows(page, R.id.rv_result).isEmpty())
    }
}
