package com.norvino.voicegroup.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.norvino.voicegroup.util.ScreenUtils

/** A voice-group page: its view is the layout [getLayoutId] names; [getTitleView] is its title bar, if any. */
abstract class BaseFragment : Fragment() {
    abstract fun getLayoutId(): Int

    open fun getTitleView(): View? = null

    /** Sets the page up once its views are found: the title bar goes below the status bar. */
    open fun initView() {
        getTitleView()?.let { it.setPadding(it.paddingLeft, ScreenUtils.statusBarHeight(it.context), it.paddingRight, it.paddingBottom) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)
}
