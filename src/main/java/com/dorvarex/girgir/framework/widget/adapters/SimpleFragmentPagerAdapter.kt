/*
 * Feeds a pager a fixed fragment list; by default only the current fragment is resumed, and the
 * others are capped at started.
 */
package com.dorvarex.girgir.framework.widget.adapters

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class SimpleFragmentPagerAdapter(
    val mFragments: List<Fragment>,
    fm: FragmentManager,
    behavior: Int = FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) : FragmentPagerAdapter(fm, behavior) {

    companion object {}

    override fun getItem(i: Int): Fragment {
        // The index comes from the pager and stays below getCount, so it is in range.
        return mFragments[i]
    }

    override fun getCount(): Int {
        return mFragments?.size ?: 0
    }

    override fun destroyItem(container: ViewGroup, i: Int, obj: Any) {
        super.destroyItem(container, i, obj)
    }
}
