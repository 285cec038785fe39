package com.dorvarex.girgir.home.page.home

import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.platform.AbsBaseFragment

abstract class HomeBaseSubFragment : AbsBaseFragment() {
    /**
     * Zero means no pause has been recorded yet, so the first resume never triggers a refresh.
     */
    var lastPauseTime: Long = 0

    /**
     * Subclasses reload their content here; it is called after a long enough pause and on a tab
     * double-click.
     */
    abstract fun refresh()

    override fun onPause() {
        super.onPause()
        lastPauseTime = System.currentTimeMillis()
    }

    override fun onResume() {
        super.onResume()
        // Refresh when the page has been paused for at least the configured number of seconds
        val autoRefreshSecond = AppConfigV2.settings.getInt(AppConfigKey.HOME_RECOMMEND_AUTO_REFRESH)
        val now = System.currentTimeMillis()
        // For example, with a setting of 60, a pause 61000 ms earlier refreshes. A setting of 0
        // refreshes on every resume after a pause.
        if (lastPauseTime != 0L && now - lastPauseTime >= autoRefreshSecond * 1000) {
            refresh()
        }
    }

    override fun onTabDoubleClick() {
        super.onTabDoubleClick()
        // This refresh ignores the pause-time check.
        refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
