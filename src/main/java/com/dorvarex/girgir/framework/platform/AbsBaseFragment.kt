package com.dorvarex.girgir.framework.platform

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A page's base: inflates getLayoutId (ﴯ), then runs initViews (ﺻ) and initObservers (ﴦ); a tab
 * page is told when its tab is selected or tapped twice.
 */
abstract class AbsBaseFragment : Fragment() {
    open fun getTags(): String = javaClass.simpleName

    open fun getLayoutId(): Int = ﴯ()
    open fun ﴯ(): Int = 0

    open fun initViews(savedInstanceState: Bundle?) = ﺻ(savedInstanceState)
    open fun ﺻ(savedInstanceState: Bundle?) {}

    open fun initObservers() = ﴦ()
    open fun ﴦ() {}

    open fun onTabSelect() {}
    open fun onTabDoubleClick() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(savedInstanceState)
        initObservers()
    }
}
