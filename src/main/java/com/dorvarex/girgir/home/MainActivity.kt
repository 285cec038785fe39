package com.dorvarex.girgir.home

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dorvarex.girgir.framework.dataconfig.data.FragmentTab
import com.dorvarex.girgir.login.ILoginService
import account.AccountManager
import service.ServiceLocator

/**
 * The main screen, the app's launcher: the tab bar that FragmentTab names, over the selected
 * tab's page. A user who is not logged in is sent to the login page.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var tabViews: Map<FragmentTab, TextView>

    var currentTab = FragmentTab.HOME
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!AccountManager.isLogin()) {
            ServiceLocator.getService(ILoginService::class.java)?.login(this)
            return finish()
        }
        setContentView(R.layout.home_activity_main)
        tabViews = mapOf(
            FragmentTab.HOME to ActivityCompat.requireViewById<TextView>(this, R.id.main_tab_home),
            FragmentTab.ROOM to ActivityCompat.requireViewById<TextView>(this, R.id.main_tab_room),
            FragmentTab.MESSAGE to ActivityCompat.requireViewById<TextView>(this, R.id.main_tab_message),
            FragmentTab.MINE to ActivityCompat.requireViewById<TextView>(this, R.id.main_tab_mine),
        )
        tabViews.forEach { (tab, view) -> view.setOnClickListener { selectTab(tab) } }
        selectTab(tabOf(intent))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        selectTab(tabOf(intent))
    }

    fun selectTab(tab: FragmentTab) {
        currentTab = tab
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

        private fun tabOf(intent: Intent?): FragmentTab =
            FragmentTab.of(intent?.getIntExtra(EXTRA_TAB, FragmentTab.HOME.value) ?: FragmentTab.HOME.value)
    }
}
