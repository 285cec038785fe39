/*
 * Adds a BannerView to the container while the room link status is LIVING and removes it
 * otherwise, wiring its activity banner to a BannerDataSource view model. Each time a banner is
 * created, initBannerView attaches a JS bridge adapter whose calls close the banner, open a detail
 * dialog, or read and subscribe to activity data. observersOwner records the view lifecycle owner
 * that observers were registered on. Repeated LIVING emissions within one view lifecycle therefore
 * replay the current banner value instead of adding duplicate observers.
 */
package com.duowan.voice.room.banner

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.LifecycleOwner
import com.duowan.voice.room.LiveBaseFragment
import com.duowan.voice.room.banner.view.ActivityBannerDialog
import com.duowan.voice.room.banner.view.BannerView
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.zeus.ZeusRoom
import com.dorvarex.girgir.framework.util.JsonUtil
import com.dorvarex.girgir.webview.api.IJsApiModule
import com.dorvarex.girgir.webview.api.JsSupportWebApiAdapter
import com.yy.certify.js.ResultData
import log.Logger
import org.json.JSONObject
import task.TaskExecutor

class BannerComponent : LiveBaseFragment() {
    private val logTag = "BannerComponent"
    private var bannerView: BannerView? = null
    /**
     * Scoped to the activity's ViewModelStore, so the data source is shared with anything else
     * using that store and outlives this fragment's view.
     */
    private val viewModel by createViewModelLazy(
        BannerDataSource::class,
        { requireActivity().viewModelStore },
        factoryProducer = { requireActivity().defaultViewModelProviderFactory }
    )
    private var jsCallback: IJsApiModule.IJSCallback? = null
    private var observersOwner: LifecycleOwner? = null

    override fun getLogTag(): String = logTag

    override fun onFirstVisible() {
    }

    fun getBannerView(): BannerView? = bannerView

    private fun getDataSource(): BannerDataSource = viewModel

    private fun setJsCallback(callback: IJsApiModule.IJSCallback?) {
        jsCallback = callback
    }

    override fun observeLinkStatus() {
        ZeusRoom.getLinkStatusLive().observe(viewLifecycleOwner) { linkStatus ->
            Logger.info(logTag, "linkStatus: $linkStatus")
            // Each LIVING emission builds a new BannerView, and bannerView must be assigned before
            // initBannerView because the adapter and banner display are attached through it.
            if (linkStatus == LinkStatus.LIVING) {
                bannerView = BannerView(requireContext())
                (getContainerView() as? ViewGroup)?.addView(bannerView)
                initBannerView()
            } else {
                bannerView?.let { bv ->
                    (getContainerView() as? ViewGroup)?.removeView(bv)
                }
                bannerView = null
            }
        }
    }

    private fun initBannerView() {
        activity?.let { act ->
            initActivityBanner(act)
        }
        // initActivityBanner runs first and tests the same condition before this assignment, so
        // its observers register on the same first pass; assigning earlier would skip them.
        if (observersOwner !== viewLifecycleOwner) {
            observersOwner = viewLifecycleOwner
            getRoomViewModel().getOwUserInfo().observe(viewLifecycleOwner) { user ->
                Logger.info(logTag, "onOwUserInfoChange , user = ${user?.user}")
                getDataSource().refresh()
            }
        }
    }

    private fun initActivityBanner(activity: FragmentActivity) {
        Logger.info(getLogTag(), "initActivityBanner")

        if (observersOwner !== viewLifecycleOwner) {
            getDataSource().getActivityWindowNotice().observe(viewLifecycleOwner) {
                // The value is wrapped with code 0 and its JSON is passed single-quoted as a JS
                // string argument to whichever callback subscribeActEntryData stored last.
                val data = ResultData<Any>(0)
                data.data = it
                jsCallback?.invokeCallback("'${JsonUtil.toJson(data)}'")
            }
        }

        bannerView?.ABBannerView?.setJsSupportWebApiAdapter(object : JsSupportWebApiAdapter() {
            override fun closeActWebView(param: String?): String {
                // Hides the banner and marks it as closed and never-show, posting both view
                // changes to the UI thread.
                activity.runOnUiThread {
                    getBannerView()?.ABBannerView?.visibility = View.GONE
                    getBannerView()?.ABBannerView?.setHasCloseAndNeverShow(true)
                }
                return ""
            }

            override fun getActivity(): Activity = activity

            override fun getUrl(): String {
                return getBannerView()?.ABBannerView?.getActivityBannerUrl() ?: ""
            }

            override fun openActDetail(param: String?): String {
                // Parsing happens inside the task, so a null param or a missing activityId throws
                // there, not in the bridge call.
                TaskExecutor.execute({
                    val act = JSONObject(param).getInt("activityId")
                    ActivityBannerDialog.newInstance(act).show(activity)
                })
                return ""
            }

            override fun fetchActEntryData(
                param: String?,
                jsCallback: IJsApiModule.IJSCallback?
            ): String {
                val data = ResultData<Any>(0)
                // Falls back to an empty string when no activity infos have been loaded yet.
                data.data = getDataSource().getActivityInfos().value ?: ""
                Logger.info(getLogTag(), "getActivityInfos ${getDataSource().getActivityInfos().value}")
                jsCallback?.invokeCallback("'${JsonUtil.toJson(data)}'")
                return ""
            }

            override fun subscribeActEntryData(
                param: String?,
                jsCallback: IJsApiModule.IJSCallback?
            ): String {
                // Only stores the callback, replacing any earlier one; later window-notice
                // emissions are pushed to it.
                setJsCallback(jsCallback)
                return ""
            }
        })

        if (observersOwner !== viewLifecycleOwner) {
            getDataSource().getActivityBanner().observe(viewLifecycleOwner) {
                getBannerView()?.ABBannerView?.showActivityBanner(it)
            }
        } else {
            getDataSource().getActivityBanner().value?.let {
                getBannerView()?.ABBannerView?.showActivityBanner(it)
            }
        }
    }
}
