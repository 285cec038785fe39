/*
 * Serves a pager fragments and optional tab titles that are assigned after construction.
 */
package com.dorvarex.girgir.framework.widget.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

open class CustomFragmentPagerAdapter protected constructor(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    var fragments: List<Fragment>? = null
    var titles: Array<String?>? = null

    /**
     * Needs fragments set before the pager first asks, else the !! throws.
     */
    override fun getCount(): Int {
        return fragments!!.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments!![position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // No titles gives an empty title.
        return titles?.get(position) ?: ""
    }

}
