/*
 * Builds the main tab screen. If the user is logged out, onCreate hands off to login and finishes.
 * Otherwise it puts a TabPageAdapter over HomeTabHolder.tabs, binds each FragmentTab to its text
 * view and selects the tab named by the intent's EXTRA_TAB. selectTab keeps currentTab, the pager
 * position and the tab views' selected look in step, and onNewIntent runs it again so a repeat
 * launch only switches tabs. A page is found through the tag that FragmentPagerAdapter gives it.
 */
package com.dorvarex.girgir.home

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.dorvarex.girgir.framework.platform.BaseActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.dorvarex.girgir.framework.platform.AbsBaseFragment
import com.dorvarex.girgir.framework.widget.viewpager.TabPageAdapter
import com.dorvarex.girgir.home.utils.HomeTabHolder
import com.dorvarex.girgir.home.oldfriend.OldFriendFloatDialog
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.repository.UserRepository
import com.girgir.proto.nano.GirgirUser
import com.dorvarex.girgir.framework.dataconfig.data.FragmentTab
import com.dorvarex.girgir.login.ILoginService
import account.AccountManager
import service.ServiceLocator

/**
 * The main screen, the app's launcher: the tab bar that FragmentTab names, over the selected
 * tab's page. A user who is not logged in is sent to the login page.
 */
class MainActivity : BaseActivity() {

    private lateinit var tabViews: Map<FragmentTab, TextView>
    private lateinit var pager: ViewPager

    var currentTab = FragmentTab.HOME
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish returns before setContentView, so pager and tabViews stay unset; nothing after
        // this may run for a logged-out user.
        if (!AccountManager.isLogin()) {
            ServiceLocator.getService(ILoginService::class.java)?.login(this)
            return finish()
        }
        setContentView(R.layout.home_activity_main)
        ViewModelProvider(this)[MainViewModel::class.java].apply {
            // Only the first old friend in the response gets a card. A null response or an empty
            // list shows nothing.
            observeOldFriendLogin(this@MainActivity) { resp -> resp?.oldFriendList?.firstOrNull()?.let(::showOldFriend) }
            fetchOldFriendLoginNotice()
        }
        pager = ActivityCompat.requireViewById(this, R.id.main_container)
        pager.adapter = TabPageAdapter(supportFragmentManager, HomeTabHolder.tabs)
        tabViews = mapOf(
            FragmentTab.HOME to ActivityCompat.requireViewById<TextView>(this, R.id.main_tab_home),
            FragmentTab.ROOM to ActivityCompat.requireViewById<TextView>(this, R.id.main_tab_room),
            FragmentTab.MESSAGE to ActivityCompat.requireViewById<TextView>(this, R.id.main_tab_message),
            FragmentTab.MINE to ActivityCompat.requireViewById<TextView>(this, R.id.main_tab_mine),
        )
        // Tapping the tab already shown sends a double tap to its page instead of selecting it
        // again.
        tabViews.forEach { (tab, view) ->
            view.setOnClickListener { if (tab == currentTab) page(tab)?.onTabDoubleClick() else selectTab(tab) }
        }
        selectTab(tabOf(intent))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of intent see the newly asked-for tab.
        setIntent(intent)
        selectTab(tabOf(intent))
    }

    /** The old-friend-online card for [uid], with their name and avatar. */
    private fun showOldFriend(uid: Long) = UserRepository.getUserInfos(longArrayOf(uid), object : IDataCallback<List<GirgirUser.UserInfo>?> {
        override fun onDataLoaded(data: List<GirgirUser.UserInfo>?) {
            val user = data?.firstOrNull() ?: return
            // The user lookup may answer off the main thread, so the dialog is shown through
            // runOnUiThread. With no user returned, no card appears.
            runOnUiThread { OldFriendFloatDialog().apply { setUserInfo(uid, user.nickName, user.avatarUrl, 0) }.show(this@MainActivity) }
        }

        override fun onDataNotAvailable(error: Int, msg: String?) {}
    })

    /** The page of [tab], once the pager has made it. */
    fun page(tab: FragmentTab): AbsBaseFragment? = HomeTabHolder.tabs.indexOfFirst { it.tab == tab }
        .let { supportFragmentManager.findFragmentByTag("android:switcher:${pager.id}:$it") as? AbsBaseFragment }

    fun selectTab(tab: FragmentTab) {
        currentTab = tab
        // A tab missing from HomeTabHolder.tabs gives index -1. The pager then stays where it is,
        // but currentTab and the tab look still change.
        HomeTabHolder.tabs.indexOfFirst { it.tab == tab }.takeIf { it >= 0 }?.let { pager.currentItem = it }
        // Posting waits until the pager has handled the new currentItem, because the page fragment
        // may not be in the FragmentManager right after the switch.
        pager.post { page(tab)?.onTabSelect() }
        tabViews.forEach { (each, view) ->
            view.isSelected = each == tab
            view.setTextColor(
                ContextCompat.getColor(
                    this,
                    if (each == tab) R.color.main_tab_text_selected else R.color.main_tab_text
                )
            )
        }
    }

    companion object {
        const val EXTRA_TAB = "tab"

        /**
         * A null intent or a missing extra falls back to HOME's value.
         */
        private fun tabOf(intent: Intent?): FragmentTab =
            FragmentTab.of(intent?.getIntExtra(EXTRA_TAB, FragmentTab.HOME.value) ?: FragmentTab.HOME.value)
    }
}
