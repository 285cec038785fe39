/*
 * Robolectric tests that log in as uid 10001, walk from the mine tab to the common settings
 * activity, and check both its RecyclerView rows and the switch values kept in the server's user
 * row. open() drives the UI and returns the started activity. rows() and titles() read the list's
 * current children, so each assertion reads them again after a click instead of keeping old views.
 * stored() reads the server side of a switch. The switch test removes the user's switches object
 * in finally, so later tests start from the default.
 */
package com.dorvarex.girgir.personal

import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.personal.activity.PersonalCommonSettingActivity
import com.dorvarex.girgir.personal.viewmodel.PersonalCommonSettingViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import server.Server

/** The common settings page of uid 10001: its rows, and switches stored on the server. */
@RunWith(RobolectricTestRunner::class)
class PersonalCommonSettingTest {

    /**
     * Closes the connection that StartTest.logIn opened, after every test, passing or not.
     */
    @After
    fun end() = StartTest.endConnection()

    /** 我的 → 设置. */
    private fun open(): FragmentActivity {
        val main = StartTest.logIn()
        main.requireViewById<View>(R.id.main_tab_mine).performClick()
        // Drains the work posted by the tab click before the settings entry is looked up;
        // requireViewById throws if that view is not there yet.
        ShadowLooper.idleMainLooper()
        main.requireViewById<View>(R.id.mine_setting).performClick()
        return StartTest.started() as PersonalCommonSettingActivity
    }

    /**
     * Reads the attached child views, not the adapter, so the result is what the list has laid out
     * at the moment of the call.
     */
    private fun rows(page: FragmentActivity) = page.requireViewById<RecyclerView>(R.id.rv_common_setting).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun titles(page: FragmentActivity) = rows(page).map { it.requireViewById<TextView>(R.id.setting_title).text.toString() }

    /**
     * A missing switches object or a missing bizType key both count as on: optBoolean falls back
     * to true and the elvis covers the null object. For example, stored(2) stays true until a
     * confirmed switch-off writes false under the key "2".
     */
    private fun stored(bizType: Int) = Server.state.user(10001)!!.optJSONObject("switches")?.optBoolean("$bizType", true) ?: true

    @Test
    fun thePageListsItsSwitchesOncePerRefresh() {
        val page = open()
        // The fourth row has an empty title; its content text is checked on the next assertion.
        val expected = listOf("个性化推荐", "红娘牵线（发出）", "红娘牵线（接收）", "")
        assertEquals(expected, titles(page))
        // The config's matchmaker note for women closes the list.
        assertEquals("开启后，红娘会为你牵线合适的男生", rows(page).last().requireViewById<TextView>(R.id.setting_content).text.toString())
        // A second load through the ViewModel must replace the rows rather than append to them, so
        // the titles are still the same four afterwards.
        ViewModelProvider(page).get(PersonalCommonSettingViewModel::class.java).loadSettings()
        ShadowLooper.idleMainLooper()
        assertEquals(expected, titles(page))
    }

    @Test
    fun turningASwitchOffAsksFirstAndTheConfirmedStateIsStored() {
        val page = open()
        try {
            val row = rows(page)[1]
            row.performClick()
            // Cancelling the confirmation must leave both the on-screen switch and the stored
            // value on; the pair checks the two together.
            StartTest.dialogView(page, "CommonDoubleRoundDialog")!!.requireViewById<View>(R.id.tv_cancel).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(true to true, rows(page)[1].requireViewById<Switch>(R.id.setting_switch).isChecked to stored(2))

            // Rows are read again after the looper ran, because the list may have rebound its
            // children.
            rows(page)[1].performClick()
            StartTest.dialogView(page, "CommonDoubleRoundDialog")!!.requireViewById<View>(R.id.tv_confirm).performClick()
            ShadowLooper.idleMainLooper()
            // Only the confirm button changes anything: both the switch and the server value turn
            // false.
            assertEquals(false to false, rows(page)[1].requireViewById<Switch>(R.id.setting_switch).isChecked to stored(2))

            // Turning it back on needs no confirmation.
            rows(page)[1].performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(true, stored(2))
        } finally {
            // Removing the whole switches object sends every bizType back to the default true that
            // stored() reads.
            Server.state.user(10001)!!.remove("switches")
        }
    }
}
