package com.duowan.voice.room

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A part of the room page: its view is [layoutId] inflated as [containerView]; once created it sets up
 * its views, loads its data and starts observing the room.
 */
abstract class LiveBaseFragment : Fragment() {
    open val layoutId: Int? = null

    var containerView: View? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        layoutId?.let { inflater.inflate(it, container, false) }.also { containerView = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initData()
        initObserver()
        observeLinkStatus()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        containerView = null
    }

    open fun getLogTag(): String = javaClass.simpleName

    open fun initViews() {}

    open fun initData() {}

    open fun initObserver() {}

    open fun observeLinkStatus() {}
}
