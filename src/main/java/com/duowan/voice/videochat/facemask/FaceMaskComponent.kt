/*
 * Runs the face-mask feature of a video chat as a fragment: it attaches a FaceMaskView to its root
 * and drives it from the view model's data source. All wiring happens in initData, which observes
 * link status, tips, pre-start tips and the revenue cost type, then calls prepareFaceMask last,
 * after every observer is registered. A cost type of 2 starts the mask and a one-second delayed
 * sticker check; any other type disables the mask, and one observer also removes this fragment.
 * When the link ends, the sticker job is cancelled and all child views are cleared.
 */
package com.duowan.voice.videochat.facemask

import android.text.TextUtils
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.duowan.voice.chat.base.AVChatBaseFragment
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.revenue.IRevenueDS
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.isTrue
import com.dorvarex.girgir.framework.util.isTrueOrNull
import com.dorvarex.girgir.framework.util.orDefault
import com.dorvarex.girgir.profile.api.IUserService
import log.Logger
import service.ServiceLocator
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FaceMaskComponent : AVChatBaseFragment<FaceMaskViewModel>() {

    override val viewModel: FaceMaskViewModel by viewModels()

    /**
     * Read only on the main thread, so no locking is used; it stays null when the user service or
     * the current user info is missing.
     */
    private val myGender by lazy(LazyThreadSafetyMode.NONE) {
        ServiceLocator.getService(IUserService::class.java)?.getCurrentUserInfo()?.gender
    }

    /**
     * Set once by disposeFaceMaskSticker and never reset to null, so at most one delayed sticker
     * check is launched per instance, even after cancellation.
     */
    private var stickerJob: Job? = null

    private var faceMaskView: FaceMaskView? = null

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.also { act ->
            Logger.info(
                logTag,
                "destroyView $act"
            )
            // Tips are observed with the activity as owner, which outlives this view, so those
            // observers must be removed by hand here.
            viewModel.getDataSource()?.tipsLiveData?.removeObservers(act)
            viewModel.getDataSource()?.countdownLiveData?.removeObservers(act)

        }
        faceMaskView = null
    }

    override fun initViews() {
        activity?.also {
            // The view is only attached when the fragment root is a ViewGroup; otherwise it is
            // kept but never shown.
            faceMaskView = FaceMaskView(it).apply {
                view?.let { atv ->
                    if (atv is ViewGroup) {
                        atv.addView(this)
                    }
                }
            }
        }
        Logger.info(logTag, "initViews")
    }


    private fun disposeFaceMaskSticker() {
        if (stickerJob == null) {
            activity?.also {
                // Runs in the activity's scope, so the delay survives this view's lifecycle until
                // the activity ends or the job is cancelled on END.
                stickerJob = it.lifecycleScope.launch(Dispatchers.Main) {
                    delay(1.seconds)
                    Logger.info(logTag, "intervalRange complete")
                    // The sticker check and start run off the main thread after the one-second
                    // wait.
                    withContext(Dispatchers.IO) {
                        if (viewModel.getDataSource()?.shouldShowFaceMaskSticker().isTrue) {
                            viewModel.getDataSource()?.startFaceMask()
                        }
                    }
                }
            }
        }
    }

    override fun initData() {
        val isInMaskTime = viewModel.getDataSource()?.isInMaskTime().isTrue
        Logger.info(logTag, "initData isInMaskTime $isInMaskTime")

        activity?.also { activity ->
            if (myGender == 1 && isInMaskTime) {
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    val response = viewModel.getDataSource()?.getMaskedGiftInfo()
                    viewModel.getDataSource(IRevenueDS::class.java)?.faceMaskGiftData?.postValue(
                        response?.unlockGift
                    )
                }
            }

            // The pre-start tip observer is registered only if the link is already PRE when
            // initData runs; a later PRE is not picked up.
            if (viewModel.getDataSource()?.linkDS?.linkStatusLiveData?.value == LinkStatus.PRE) {
                viewModel.getDataSource()?.linkDS?.faceMaskPreStartTips?.observe(viewLifecycleOwner) {
                    // An empty or null tip falls back to the ready-go string resource.
                    val tip = if (TextUtils.isEmpty(it)) {
                        DrawableUtil.getString(R.string.face_mask_ready_go)
                    } else {
                        it
                    }
                    faceMaskView?.showFaceMaskGuideAnimation(
                        tip,
                        viewModel.getDataSource()?.isCall().isTrue,
                        viewModel.getDataSource()?.getCountdownSeconds().orDefault()
                    )
                }
            }

            viewModel.getDataSource()?.linkDS?.linkStatusLiveData?.observe(viewLifecycleOwner) {
                when (it) {
                    LinkStatus.LIVING -> {
                        // Calls set the visibility LiveData directly, while other links go through
                        // setMaskVisible.
                        if (viewModel.getDataSource()?.isCall().isTrue) {
                            viewModel.getDataSource()?.maskVisibleData?.value = true
                        } else {
                            viewModel.getDataSource()?.let { ds ->
                                ds.setMaskVisible(true)
                            }
                        }
                        viewModel.getDataSource()?.tipsLiveData?.value = false
                        Logger.info(logTag, "shouldShowFaceMaskSticker ${viewModel.getDataSource()?.shouldShowFaceMaskSticker()}")
                        if (viewModel.getDataSource()?.shouldShowFaceMaskSticker().isTrueOrNull) {
                            viewModel.getDataSource()?.startFaceMask()
                        } else {
                            viewModel.getDataSource()?.stopFaceMask()
                        }
                    }

                    LinkStatus.END -> {
                        Logger.info(logTag, "LinkStatus END")
                        // Cancelling stops a pending one-second sticker check from starting the
                        // mask after the link has ended.
                        stickerJob?.cancel()
                        this@FaceMaskComponent.activity?.also {
                            (view as? ViewGroup)?.removeAllViews()
                        }
                    }

                    else -> {}
                }
            }


            viewModel.getDataSource()?.tipsLiveData?.observe(activity) {
                faceMaskView?.showFaceMaskTipsTv(it)
            }

            // cost type 2 is the face-mask mode; any other type ends it
            viewModel.getDataSource(IRevenueDS::class.java)?.costType?.observe(viewLifecycleOwner) {
                Logger.info(logTag, "getCostType $it")
                if (it.type != 2) {
                    Logger.info(logTag, "结束蒙面状态 ${it.type}")
                    // Teardown order: disable the mask, hide the sticker, detach the data source
                    // from the view model, clear it, then remove this fragment.
                    viewModel.getDataSource()?.setFaceMaskEnabled(false)
                    viewModel.getDataSource()?.stickerLiveData?.value = false
                    viewModel.getDataSource()?.also { ds->
                        this@FaceMaskComponent.viewModel.removeDataSource(ds)
                    }
                    viewModel.getDataSource()?.clearData()
                    // Both costType observers fire for each emission in registration order, so
                    // this removal happens before the second observer runs.
                    removeFragment()
                }
            }

            viewModel.getDataSource(IRevenueDS::class.java)?.costType?.observe(viewLifecycleOwner) {
                Logger.info(logTag, "initFaceMask curCostType$it isCall${viewModel.getDataSource()?.isCall()}")
                // For calls, a non-2 type only hides the mask; for other links, type 2 starts the
                // mask and schedules the delayed sticker check.
                if (viewModel.getDataSource()?.isCall().isTrue) {
                    if (it.type != 2) {
                        viewModel.getDataSource()?.setFaceMaskEnabled(false)
                        viewModel.getDataSource()?.maskVisibleData?.value = false
                    }
                } else {
                    if (it.type == 2) {
                        viewModel.getDataSource()?.startFaceMask()
                        disposeFaceMaskSticker()
                    } else {
                        viewModel.getDataSource()?.stopFaceMask()
                    }
                }
            }

            viewModel.getDataSource()?.prepareFaceMask()
        }

    }


    private fun removeFragment() {
        // Removal runs synchronously and still proceeds after the state has been saved, so a late
        // cost-type change cannot throw here.
        parentFragmentManager.beginTransaction().remove(this).commitNowAllowingStateLoss()
    }

    companion object
}
