package com.dorvarex.girgir.framework.platform

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import tv.athena.core.sly.Sly

/**
 * A page's base: inflates getLayoutId (ﴯ), then runs initViews (ﺻ) and initObservers (ﴦ); a tab
 * page is told when its tab is selected or tapped twice.
 */
abstract class AbsBaseFragment : Fragment() {
    open fun getTags(): String = javaClass.simpleName

    open fun getLayoutId(): Int = ﴯ()
    open fun ﴯ(): Int = getLayoutRes()
    open fun getLayoutRes(): Int = 0

    /** Set once the page has asked for its data (setLoading(true)); a lazy page loads only once. */
    var isDataLoaded = false

    open fun setLoading(loading: Boolean) {
        if (loading) isDataLoaded = true
    }

    /** A tag page is told its tag changed. */
    open fun onTagChanged(tag: String) {}

    /** A tab page is told it is shown or hidden; [tag] names who tells it. */
    open fun setUserVisibleHint(isVisibleToUser: Boolean, tag: String) {}

    open fun initViews(savedInstanceState: Bundle?) = ﺻ(savedInstanceState)
    open fun ﺻ(savedInstanceState: Bundle?) {}

    open fun initObservers() = ﴦ()
    open fun ﴦ() {}

    open fun onTabSelect() {}
    open fun onTabDoubleClick() {}

    /** A page gets the bus's events through its @MessageBinding methods while it lives. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Sly.subscribe(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        Sly.unsubscribe(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(savedInstanceState)
        initObservers()
    }
}
