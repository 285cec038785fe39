/*
 * Pages a list of prebuilt views, adding each to the container when instantiated and removing it
 * when destroyed; the view itself is the page key.
 */
package com.dorvarex.girgir.framework.widget.adapters

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

class ViewPagerRecyclerViewAdapter(var viewList: List<View>) : PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        container.addView(viewList?.get(position))
        return viewList?.get(position) as View
    }

    override fun destroyItem(container: ViewGroup, i: Int, obj: Any) {
        container.removeView(viewList?.get(i))
    }

    override fun getCount(): Int {
        return viewList?.size ?: 0
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Matches because instantiateItem returns the view itself as the key.
        return view == obj
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Titles, when set, need an entry for every page index.
        return titles?.get(position)
    }

    private var titles: List<String>? = null

    fun setTitles(titles: List<String>?) {
        this.titles = titles
    }

}
