package com.duowan.voice.room

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/**
 * A part of the room page: its view is [layoutId] inflated (an empty frame without one) as [containerView]; once created it sets up
 * its views, loads its data and starts observing the room.
 */
abstract class LiveBaseFragment : Fragment() {
    open val layoutId: Int? = null

    private var shown = false

    @get:JvmName("containerViewValue")
    var containerView: View? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        (layoutId?.let { inflater.inflate(it, container, false) } ?: FrameLayout(inflater.context)).also { containerView = it }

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

    fun getContentView(): View? = containerView

    fun getContainerView(): View? = containerView

    /** The room page's shared room view. */
    fun getZeusViewModel(): ZeusViewModel = ViewModelProvider(requireActivity())[ZeusViewModel::class.java]

    fun getRoomViewModel() = getZeusViewModel()

    @get:JvmName("zeusViewModelValue")
    val zeusViewModel: ZeusViewModel
        get() = getZeusViewModel()

    val rootView: View?
        get() = containerView

    /** The part shows for the first time. */
    open fun onFirstVisible() {}

    /** The part shows (again). */
    open fun onFragmentVisible() {}

    override fun onResume() {
        super.onResume()
        if (!shown) onFirstVisible()
        shown = true
        onFragmentVisible()
    }

    open fun initViews() {}

    open fun initData() {}

    open fun initObserver() {}

    open fun observeLinkStatus() {}
}
