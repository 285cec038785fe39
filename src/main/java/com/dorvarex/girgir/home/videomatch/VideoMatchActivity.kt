/*
 * Shows a matching screen that cycles recommended avatars and tips while VideoMatchViewModel looks
 * for a partner. A matched uid is handed to IVideoChatService to start a 1v1 video call. onCreate
 * binds the observers, sets up the list, loads the avatars and tips, starts matching and schedules
 * a waiting dialog for 30 s later. Two seconds later the view model is reset, matching restarts
 * and isInitializing is cleared. Two runnables run on the main-looper handler: showDialogRunnable
 * asks whether to keep waiting, and retryRunnable, posted 11 s after each later resume, starts a
 * rematch.
 */
package com.dorvarex.girgir.home.videomatch

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.IVideoChatService
import com.duowan.voice.videochat.api.VideoChatFrom
import com.girgir.proto.nano.GirgirUser
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.framework.platform.BaseActivity
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.widget.AvatarView
import com.dorvarex.girgir.framework.widget.onClick
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.home.R
import log.Logger
import service.ServiceLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VideoMatchActivity : BaseActivity() {

    companion object {
        const val TAG = "VideoMatchActivity"

        fun start(context: Context) {
            val intent = Intent(context, VideoMatchActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Set in onCreate before anything reads it; every use goes through a safe call.
     */
    private var viewModel : VideoMatchViewModel?= null

    /**
     * Runnables posted here run on the UI thread, where they touch views and the dialog.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Whether we are initializing.
     */
    private var isInitializing = true
    /**
     * The dialog to ask for rematch.
     */
    private var waitingDialog: CommonDialog? = null

    /**
     * Order matters: the view model must exist before its observers bind, and the layout must be
     * set before initView and any observer call findViewById. startMatching is called twice here
     * and once more by fetchInitializeData after 2 s.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider returns the same model instance across configuration changes of this
        // activity.
        viewModel = ViewModelProvider(this).get(VideoMatchViewModel::class.java)
        setContentView(R.layout.home_layout_video_match)
        bindViewModelObservers()
        initView()
        fetchInitializeData()
        viewModel?.startMatching(this)
        // The waiting dialog appears after rematchTimeoutMs (30,000 ms) unless a match or a
        // rematch cancels or reschedules it.
        scheduleShowDialog()

        // Reports event 30601, sub-id 0008, when the screen opens.
        ServiceLocator.finder.get(IHiido::class.java)
            ?.sendEvent("30601", "0008")

        //开始匹配
        viewModel?.startMatching(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        pauseLoopingAnimation()
        // Stops matching so the view model no longer searches for this closed screen.
        viewModel?.stopMatching(this)
        rollingTips?.release()
        mainHandler.removeCallbacks(retryRunnable)
    }

    /**
     * Does nothing until the 2 s initialization finishes, so the first resume after onCreate does
     * not post a retry or restart matching.
     */
    override fun onResume() {
        super.onResume()
        if (!isInitializing) {
            val liveCallFunction = ServiceLocator.finder.get(IVideoChatService::class.java)?.isIn1v1Function()
            //判断是否当前正在1v1视频
            if(BooleanUtil.isTrue(liveCallFunction)){
                finish()
                return
            }
            // Removing before posting leaves at most one retry pending; after 11,000 ms it calls
            // rematch.
            mainHandler.removeCallbacks(retryRunnable)
            mainHandler.postDelayed(retryRunnable, 11 * 1000) //添加自动重试的方法
            resumeLoopingAnimation()
            //如果从别的页面回来该页面需要继续匹配
            viewModel?.startMatching(this)
        }
    }

    /**
     * Resume background animation
     */
    private fun resumeLoopingAnimation() {
        Logger.d(TAG, "resumeLoopingAnimation")
        // loopAnimator stays null until the first non-empty avatar list arrives, so this can be a
        // no-op.
        loopAnimator?.resume()
    }

    /**
     * Pause background animation
     */
    private fun pauseLoopingAnimation() {
        Logger.d(TAG, "pauseLoopingAnimation")
        loopAnimator?.pause()
    }

    private fun fetchInitializeData() {
        viewModel?.loadAvatars()
        viewModel?.loadTips()
        // lifecycleScope cancels this coroutine if the activity is destroyed within the 2 s delay,
        // so the reset never runs then.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(2000)
            viewModel?.reset()
            viewModel?.startMatching(this@VideoMatchActivity)
            // From here on, onResume posts retries and restarts matching.
            isInitializing = false
        }
    }

    private fun scheduleShowDialog() {
        // Each call moves the pending dialog back to a full 30 s from now; for example, a rematch
        // at 25 s pushes it to 55 s.
        mainHandler.removeCallbacks(showDialogRunnable)
        mainHandler.postDelayed(showDialogRunnable, rematchTimeoutMs)
    }

    /**
     * Adapter of the avatar list for the looping animation.
     */
    private val mLoopingAvatarAdapter = object :
        BaseQuickAdapter<GirgirUser.RecommendUserInfo, BaseViewHolder>(R.layout.home_layout_video_match_loop_avatar) {
        // The item layout's root view is cast to AvatarView, so that layout must have an
        // AvatarView at its root.
        override fun convert(helper: BaseViewHolder, item: GirgirUser.RecommendUserInfo) {
            val av = helper.itemView as AvatarView
            av.updateAvatarUrl(item.userInfo.avatarUrl)
        }
    }

    private val showDialogRunnable = Runnable {
        showWaitingDialog()
    }

    private val retryRunnable = Runnable {
        // A posted callback can still run after finish(), so a rematch only starts while the
        // activity is still live.
        if (!isDestroyed && !isFinishing) {
            rematch()
        } else {
            Logger.d(TAG, "try rematch but host is invalid.")
        }
    }

    private val rematchTimeoutMs = 30 * 1000L

    private var rollingTips: RollingTipsController? = null

    /**
     * The controller is built once from the first tip list; later lists only call start() again
     * and do not replace its tips.
     */
    private fun startRollMatchTips(list: List<String>) {
        Logger.d(TAG, "startRollMatchTips with ${list.size} tips.")
        if (rollingTips == null) {
            rollingTips = RollingTipsController(list, findViewById(R.id.video_matching_tips), 3000)
        }
        rollingTips?.start()
    }

    /**
     * Last position moved to, used to skip the many animation frames that share the same integer
     * value.
     */
    private var animPosition = 0
    /**
     * Runs only from the avatar observer, after a non-empty list has been set and while no
     * animator exists.
     */
    private fun startLoopAnimation() {
        // Animates positions 0..itemCount at 1500 ms per avatar. For example, 8 avatars give
        // 12,000 ms. It repeats until paused.
        loopAnimator = ValueAnimator.ofInt(0, mLoopingAvatarAdapter.itemCount)
        loopAnimator?.repeatCount = ValueAnimator.INFINITE
        loopAnimator?.interpolator = LinearInterpolator()
        val animationTime = mLoopingAvatarAdapter.itemCount * 1500
        loopAnimator?.duration = animationTime.toLong()
        // Fires every frame; moveTo runs only when the animated integer changes, so 8 avatars give
        // about 9 moves per cycle (positions 0 through 8).
        loopAnimator?.addUpdateListener { valueAnimator ->
            val pos = valueAnimator.animatedValue as Int
            if (animPosition != pos) {
                Logger.d(TAG, "animation position = $pos")
                animPosition = pos
                // The cast relies on initView having installed a MatchingAvatarLayoutManager on
                // this RecyclerView.
                val layoutManager = findViewById<RecyclerView>(R.id.animation_holder)
                    .layoutManager as MatchingAvatarLayoutManager
                layoutManager.moveTo(pos, null)
            }
        }
        loopAnimator?.start()
    }

    private var loopAnimator: ValueAnimator? = null

    /**
     * Resets the view model and restarts the dialog timeout; it does not call startMatching
     * itself.
     */
    private fun rematch() {
        Logger.d(TAG, "rematch game...")
        viewModel?.reset()
        ToastUtil.showToast(R.string.start_rematching)
        scheduleShowDialog()
    }

    /**
     * The dialog is built once and reused, so its texts and listeners are fixed from the first
     * call.
     */
    private fun showWaitingDialog() {
        if (waitingDialog == null) {
            val content = getString(R.string.video_match_waiting_tips)
            val yes = getString(R.string.hold_on)
            val no = getString(R.string.later)
            waitingDialog = CommonDialog.Builder()
                .content(content)
                .confirmText(yes)
                .cancelOnTouchOutside(false)
                .confirmListener(object : CommonDialog.Builder.OnConfirmListener {
                    override fun onConfirm() {
                        // "Hold on" rematches and reports event 30601/0009 with value "2"; "later"
                        // closes the screen and reports value "1".
                        rematch()
                        ServiceLocator.finder.get(IHiido::class.java)
                            ?.sendEvent("30601", "0009", "2")
                    }
                })
                .cancelText(no)
                .cancelListener(object : CommonDialog.Builder.OnCancelListener {
                    override fun onCancel() {
                        finish()
                        ServiceLocator.finder.get(IHiido::class.java)
                            ?.sendEvent("30601", "0009", "1")
                    }
                })
                .build()
        }
        // Pauses the avatar animation only when the dialog is actually shown on a live activity.
        if (!isDestroyed && !isFinishing) {
            pauseLoopingAnimation()
            waitingDialog?.show(this)
        }
    }

    private fun showBgmOpenIcon() {
        val drawable = DrawableUtil.getDrawable(R.drawable.icon_bgm_open)
        findViewById<TextView>(R.id.video_match_bgm_opr)
            .setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
    }

    private fun showBgmCloseIcon() {
        val drawable = DrawableUtil.getDrawable(R.drawable.icon_bgm_close)
        findViewById<TextView>(R.id.video_match_bgm_opr)
            .setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
    }

    private fun bindViewModelObservers() {

        viewModel?.apply {
            // Only the first non-empty list starts the animator; later lists replace the adapter
            // data, but the running animator keeps its original range and duration.
            observeAvatars(this@VideoMatchActivity) { list ->
                if (list.isNotEmpty()) {
                    mLoopingAvatarAdapter.setNewData(list)
                    if (loopAnimator == null) {
                        startLoopAnimation()
                    }
                }
            }

            observeMatchedUid(this@VideoMatchActivity) { matchedUid ->
                Logger.d(TAG, "matched user id = $matchedUid")
                // Zero means no match yet, so the screen keeps waiting.
                if (matchedUid == 0L) {
                    return@observeMatchedUid
                }

                Logger.d(TAG, "start1v1WithUid")
                pauseLoopingAnimation()
                mainHandler.removeCallbacks(retryRunnable)
                mainHandler.removeCallbacks(showDialogRunnable)
                // Matching stops and both pending runnables are removed before the call starts, so
                // no retry or dialog follows a match.
                stopMatching(this@VideoMatchActivity)
                ServiceLocator.finder.get(IVideoChatService::class.java)
                    ?.startVideoChat(
                        this@VideoMatchActivity,
                        matchedUid,
                        VideoChatFrom.INVITE_FROM_MASK,
                        BusinessType.VIDEO_1V1
                    )
            }

            observeTips(this@VideoMatchActivity) { list ->
                if (list.isNotEmpty()) {
                    startRollMatchTips(list)
                }
            }

            // The icon is the opposite of the state: open BGM shows the close icon, and closed BGM
            // shows the open icon.
            observeBgmState(this@VideoMatchActivity) { isOpen ->
                if (isOpen) {
                    showBgmCloseIcon()
                } else {
                    showBgmOpenIcon()
                }
            }
        }
    }

    /**
     * Installs the adapter and the MatchingAvatarLayoutManager that startLoopAnimation later
     * casts; the exit button finishes the screen and the BGM button asks the view model to toggle.
     */
    fun initView() {
        findViewById<RecyclerView>(R.id.animation_holder).apply {
            adapter = mLoopingAvatarAdapter
            layoutManager = MatchingAvatarLayoutManager(this@VideoMatchActivity)
        }

        findViewById<TextView>(R.id.video_match_exit).onClick {
            finish()
        }

        findViewById<TextView>(R.id.video_match_bgm_opr).onClick {
            viewModel?.toggleBgm(this@VideoMatchActivity)
        }
    }

    /**
     * Nothing is cancelled on pause, so pending retry and dialog runnables stay posted while the
     * screen is in the background.
     */
    override fun onPause() {
        super.onPause()
    }
}
