package com.dorvarex.girgir.framework.widget.viewpager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.dorvarex.girgir.framework.dataconfig.data.FragmentTab

/** The pages of a tab bar, one fragment per TabInfo; only the shown page is resumed. */
class TabPageAdapter(fm: FragmentManager, private val tabs: List<TabInfo>) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    class TabInfo(val tab: FragmentTab, val fragment: Class<out Fragment>)

    override fun getItem(position: Int): Fragment = tabs[position].fragment.newInstance()

    override fun getCount() = tabs.size
}
