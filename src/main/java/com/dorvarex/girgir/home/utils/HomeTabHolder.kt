/*
 * Keeps one process-wide, mutable list of tab info that any caller can read or replace.
 */
package com.dorvarex.girgir.home.utils

import com.dorvarex.girgir.framework.widget.viewpager.TabPageAdapter

object HomeTabHolder {
    var tabs = ArrayList<TabPageAdapter.TabInfo>()
}
