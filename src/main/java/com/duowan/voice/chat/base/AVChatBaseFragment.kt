package com.duowan.voice.chat.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

/**
 * A part of the call screen: its view is an empty frame it fills in [initViews]; the view model binds
 * the call's data sources first. [onComponentRelease] runs when the screen closes.
 */
abstract class AVChatBaseFragment<VM : AVChatBaseViewModel> : Fragment() {
    abstract val viewModel: VM

    val logTag: String get() = javaClass.simpleName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.initDataSource()
        initViews()
        initData()
    }

    open fun initViews() {}

    open fun initData() {}

    open fun onComponentRelease() {}

    override fun onDestroy() {
        if (activity?.isFinishing == true) onComponentRelease()
        super.onDestroy()
    }
}
