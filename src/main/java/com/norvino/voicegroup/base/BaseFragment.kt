package com.norvino.voicegroup.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/** A voice-group page: its view is the layout [getLayoutId] names; [getTitleView] is its title bar, if any. */
abstract class BaseFragment : Fragment() {
    abstract fun getLayoutId(): Int

    open fun getTitleView(): View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)
}
