/*
 * Binds a vertically paged list of user videos to recycled item views and drives playback for the
 * item currently being played. The adapter fills each row with cover, avatar, texts and price, and
 * wires child click ids; a partial refresh only toggles the free-experience badge. VideoItemHolder
 * owns playback: a caller passes a shared ShortVideoPlayer into attachPlayerAndPlay, which
 * attaches it to the row, registers the holder's listener and starts it. Player callbacks, which
 * may arrive off the main thread, are marshalled onto it before they change views, start the
 * end-of-video countdown or ask the callback for the next item. Detaching a row resets its cover
 * and countdown so the view can be reused cleanly.
 */
package com.duowan.voice.shortvideo.play.adapter

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.duowan.voice.shortvideo.IVideoPlayer
import com.duowan.voice.shortvideo.R
import com.duowan.voice.shortvideo.ShortVideoType
import com.duowan.voice.shortvideo.play.ShortVideoPlayer
import com.duowan.voice.shortvideo.play.entity.ShortVideoPlayConfig
import com.duowan.voice.shortvideo.play.widget.CountDownView
import com.duowan.voice.shortvideo.play.widget.LoadMoreView
import com.duowan.voice.shortvideo.preload.PreloadManager
import com.girgir.proto.svc.liveplay.nano.VideoUserInfo
import com.dorvarex.girgir.commonresource.util.FreeSpaceMonitor
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.util.ViewMarginUtil
import com.dorvarex.girgir.framework.util.dp2px
import com.dorvarex.girgir.framework.util.gone
import com.dorvarex.girgir.framework.util.orFalse
import com.dorvarex.girgir.framework.util.show
import com.dorvarex.girgir.framework.widget.guideview.GuideViewUtil
import com.dorvarex.girgir.framework.widget.image.CircleImageView
import com.lorranex.meta.privacy.fix.CurrencyOrPropsUpdateMessage
import com.opensource.svgaplayer.SVGAImageView
import log.Logger
import tv.athena.util.AppContext
import tv.athena.util.NetworkUtils

/**
 * The constructor argument replaces the field default, and a null argument falls back to
 * TYPE_HOME_LIST, so shortVideoType starts non-null even though it is declared nullable.
 */
class ShortVideoAdapter(shortVideoType: ShortVideoType?) :
    BaseQuickAdapter<VideoUserInfo, BaseViewHolder>(R.layout.item_short_video) {

    companion object {
        private const val TAG = "ShortVideoAdapter"
    }

    var shortVideoType: ShortVideoType? = ShortVideoType.TYPE_HOME_LIST

    /**
     * Resolved on first bind and then cached for the adapter's lifetime; it stays null when no
     * config is stored, and every use below supplies its own fallback text or value.
     */
    private val playConfig: ShortVideoPlayConfig? by lazy {
        AppConfigV2.getConfig(
            AppConfigKey.SHORT_VIDEO_PLAY_CONFIG,
            ShortVideoPlayConfig::class.java
        )
    }

    init {
        this.shortVideoType = shortVideoType ?: ShortVideoType.TYPE_HOME_LIST
    }

    /**
     * Ends a load-more attempt with a failure status. The base adapter keeps the loading flag and
     * the footer view in private fields, so they are reached through the superclass's declared
     * fields instead of the base implementation.
     */
    override fun loadMoreFail() {
        var mLoadMoreView: LoadMoreView? = null
        // No footer row exists, so there is no loading state to reset and no position to refresh.
        if (loadMoreViewCount == 0) {
            return
        }
        // Reset the base adapter's private load-more state through reflection
        try {
            // Clearing mLoading lets the base adapter trigger another load-more request when the
            // footer is reached again.
            var field = ShortVideoAdapter::class.java.superclass!!.getDeclaredField("mLoading")
            field.isAccessible = true
            field.set(this, false)
            field = ShortVideoAdapter::class.java.superclass!!.getDeclaredField("mLoadMoreView")
            field.isAccessible = true
            val view =
                CurrencyOrPropsUpdateMessage.getFieldValue(field, this) as? LoadMoreView
            mLoadMoreView = view
            if (mLoadMoreView != null) {
                mLoadMoreView.setLoadMoreStatus(1)
            }
        } catch (e: Exception) {
            // Any reflection failure is only printed; the network check and refresh below still
            // run.
            e.printStackTrace()
        }
        // The footer row is redrawn only while a network is available; offline, the row keeps what
        // it last drew.
        if (NetworkUtils.isNetworkAvailable(AppContext.getContext())) {
            notifyItemChanged(loadMoreViewPosition)
        }
    }

    override fun onCreateDefViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder {
        Logger.debug(TAG, "onCreateDefViewHolder viewType:$viewType")
        // Only view type 0 gets a VideoItemHolder; every other type, such as the load-more footer,
        // is left to the base adapter, which is why convert checks the holder type.
        return if (viewType != 0) {
            super.onCreateDefViewHolder(parent, viewType)
        } else {
            val view = getItemView(R.layout.item_short_video, parent)
            VideoItemHolder(view)
        }
    }

    override fun convert(holder: BaseViewHolder, bean: VideoUserInfo) {
        Logger.info(TAG, "convert ${bean.videoId}")
        if (holder is VideoItemHolder) {
            convertVideoItem(holder, bean)
        }
    }

    /**
     * Runs on every bind, including rebinding a recycled holder, so each view is written
     * unconditionally to clear what the previous item left behind.
     */
    private fun convertVideoItem(holder: VideoItemHolder?, bean: VideoUserInfo) {
        val sb = StringBuilder()
        sb.append("convertVideoItem position:${holder?.layoutPosition} bean:")
        sb.append(bean)
        Logger.info(TAG, sb.toString())
        // The cover is shown again because playback of an earlier item hides it on its first
        // frame.
        holder?.itemView?.findViewById<ImageView>(R.id.img_cover)?.show()
        if (holder != null) {
            val imgCover = holder.itemView.findViewById<ImageView>(R.id.img_cover)
            imgCover?.let {
                if (!bean.coverUrl.isNullOrEmpty()) {
                    // Wide or square videos are fitted whole and tall ones are cropped to fill: a
                    // 1280 by 720 cover uses FIT_CENTER, a 720 by 1280 cover uses CENTER_CROP, the
                    // same split attachPlayerAndPlay uses for the display mode.
                    if (bean.width >= bean.height) {
                        it.scaleType = ImageView.ScaleType.FIT_CENTER
                    } else {
                        it.scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                    GlideUtilsKt.loadImage(
                        it,
                        bean.coverUrl,
                        DimensionUtil.getScreenWidth(),
                        DimensionUtil.getScreenHeight(),
                        R.color.black
                    )
                }
            }
        }

        // The baseline sits 58dp above the bottom for TYPE_HOME and 10dp for every other type,
        // including the default TYPE_HOME_LIST.
        holder?.itemView?.findViewById<View>(R.id.bottom_base_line)?.let {
            ViewMarginUtil.setBottomMargin(
                it,
                GuideViewUtil.dip2px(
                    ActivityTracker.getAppContext(),
                    if (shortVideoType == ShortVideoType.TYPE_HOME) 58F else 10F
                )
            )
        }

        holder?.itemView?.findViewById<CircleImageView>(R.id.iv_item_avatar)?.let {
            GlideUtilsKt.loadAvatar(it, bean.avatarUrl, dp2px(40))
        }

        holder?.itemView?.findViewById<TextView>(R.id.tv_name)?.let {
            it.text = bean.nickname ?: ""
        }

        holder?.itemView?.findViewById<TextView>(R.id.tv_introduction)?.let {
            // A null, empty or whitespace-only introduction falls back to the fixed greeting text.
            it.text = if ((bean.introduction?.isBlank()?.not()).orFalse())
                bean.introduction
            else
                "Hi,很高兴认识你~"
        }

        holder?.itemView?.findViewById<TextView>(R.id.tv_date_tips)?.let {
            it.text = playConfig?.dateTipsText
                ?: "马上视频约会"
        }

        holder?.itemView?.findViewById<TextView>(R.id.tv_date_price_tips)?.let {
            // Only a positive price is formatted into the priced string; zero or a negative price
            // shows the free text.
            it.text = if (bean.videoPrice > 0) {
                String.format(DrawableUtil.getString(R.string.video_price_text), bean.videoPrice)
            } else {
                DrawableUtil.getString(R.string.video_price_free_text)
            }
        }

        holder?.itemView?.findViewById<TextView>(R.id.tv_age)?.let {
            it.text = String.format(ActivityTracker.getAppContext()!!.getString(R.string.sv_age), bean.age)
        }

        updateFreeExperience(holder)

        // Countdown and loading views are hidden because a recycled holder may still show them
        // from the video it played before.
        holder?.itemView?.findViewById<CountDownView>(R.id.countdown_progress)?.gone()

        holder?.itemView?.findViewById<SVGAImageView>(R.id.bg_countdown)?.gone()

        holder?.itemView?.findViewById<SVGAImageView>(R.id.loading_svga)?.gone()

        // These ids are registered as child clicks, so taps on them reach the adapter's
        // child-click listener rather than the item-click listener.
        holder?.addOnClickListener(R.id.iv_item_avatar)

        holder?.addOnClickListener(R.id.ll_chat)

        holder?.addOnClickListener(R.id.ll_info)

        holder?.addOnClickListener(R.id.layout_date)

        holder?.addOnClickListener(R.id.icon_play)
    }

    /**
     * A payload refresh leaves cover, texts and click wiring as they are and only re-evaluates the
     * free-experience badge, so it does not disturb a video that is playing.
     */
    override fun convertPayloads(
        helper: BaseViewHolder,
        item: VideoUserInfo?,
        payloads: MutableList<Any>
    ) {
        super.convertPayloads(helper, item, payloads)
        Logger.info(TAG, "convertPayloads")
        (helper as? VideoItemHolder)?.let {
            updateFreeExperience(it)
        }
    }

    /**
     * Detach stops the row's countdown and animations and shows the cover, so a row scrolled away
     * does not keep running UI work.
     */
    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is VideoItemHolder) {
            holder.onDetach()
        }
    }

    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is VideoItemHolder) {
            holder.onAttach()
        }
    }

    /**
     * Visibility follows FreeSpaceMonitor at the moment of binding; it changes on screen only when
     * the row is rebound or refreshed with a payload.
     */
    private fun updateFreeExperience(holder: VideoItemHolder?) {
        if (FreeSpaceMonitor.isFreeExperienceAvailable()) {
            holder?.itemView?.findViewById<ImageView>(R.id.iv_free_experience)?.show()
        } else {
            holder?.itemView?.findViewById<ImageView>(R.id.iv_free_experience)?.gone()
        }
    }

    fun release() {}

    /**
     * Holds one row's views and the playback state of the video attached to it. The fields player,
     * callback, playReady, countdownStarted and videoType are reset by attachPlayerAndPlay and
     * read by the listeners.
     */
    class VideoItemHolder(view: View) : BaseViewHolder(view) {

        var player: ShortVideoPlayer? = null
        var callback: VideoHolderCallback? = null

        /**
         * Set just before start so the first-frame and ready logs can report elapsed milliseconds.
         */
        var playStartTime = 0L

        /**
         * Makes sure the countdown starts once per loop; cleared when a loop completes and when a
         * new video is attached.
         */
        var countdownStarted = false

        /**
         * Stays false until the player reports state 4; it both enables the stale-cover check and
         * suppresses the delayed loading animation.
         */
        var playReady = false

        var videoType: ShortVideoType? = ShortVideoType.TYPE_HOME

        private val playConfig: ShortVideoPlayConfig? by lazy {
            AppConfigV2.getConfig(
                AppConfigKey.SHORT_VIDEO_PLAY_CONFIG,
                ShortVideoPlayConfig::class.java
            )
        }

        /**
         * Only these two list types show the end-of-video countdown; other values of videoType
         * never start it.
         */
        private val supportedTypes = arrayOf(
            ShortVideoType.TYPE_HOME,
            ShortVideoType.TYPE_HOME_LIST
        )

        /**
         * Integer division drops milliseconds: 5000 gives 5. Without a config, the 5000 default
         * gives 5, matching the countdown length. Reading this forces the lazy
         * playConfig during construction.
         */
        private val countDownSeconds = (playConfig?.countDownTime ?: 5 * 1000) / 1000

        var uiLayout = view.findViewById<ConstraintLayout?>(R.id.fl_item_ui)
        var playIcon = view.findViewById<ImageView?>(R.id.icon_play)
        var videoContainer = view.findViewById<ViewGroup?>(R.id.fl_video)
        var coverImage = view.findViewById<ImageView?>(R.id.img_cover)
        var countDownView = view.findViewById<CountDownView?>(R.id.countdown_progress)
        var dateLayout: ViewGroup? = view.findViewById(R.id.layout_date)

        var bgCountdown = view.findViewById<SVGAImageView?>(R.id.bg_countdown)

        var loadingSvga = view.findViewById<SVGAImageView?>(R.id.loading_svga)

        /**
         * Every callback body is wrapped in runOnMainThread because the views and flags it touches
         * must only change on the main thread.
         */
        private val playerListener =
            object : IVideoPlayer.ShortVideoPlayerListener {
                override fun onPlayerFirstVideoFrameShow(
                    sessionId: Int?,
                    duration: Long?,
                    width: Int,
                    height: Int,
                    time: Int
                ) {
                    runOnMainThread {
                        Logger.info(
                            TAG,
                            "onPlayerFirstVideoFrameShow $sessionId width:$width height:$height time:$time duration:$duration cover:$coverImage"
                        )
                        Logger.info(
                            TAG,
                            "first frame cost time: ${System.currentTimeMillis() - playStartTime}"
                        )
                        // Hiding the cover at the first frame reveals the video surface underneath
                        // it.
                        coverImage?.gone()
                        callback?.onFirstFrame()
                    }
                }

                override fun onPlayerPlayPositionUpdate(
                    sessionId: Int?,
                    duration: Long?,
                    position: Long
                ) {
                    runOnMainThread {
                        if (playReady) {
                            // Fallback for when no first-frame callback arrives: once ready and
                            // past 500ms of playback, the cover is hidden anyway.
                            if (coverImage?.visibility == View.VISIBLE && position > 500) {
                                Logger.warn(
                                    TAG,
                                    "play more than one second, but no first frame callback $position"
                                )
                                coverImage?.gone()
                            }
                        }

                        // 视频播放进度回调
                        if (supportedTypes.contains(videoType)
                            && ((duration ?: 0L) / 1000).toInt() - (position / 1000).toInt() == countDownSeconds
                            && !countdownStarted
                        ) {
                            Logger.warn(
                                TAG,
                                "onPlayerPlayPositionUpdate startCountdown $countdownStarted"
                            )
                            countdownStarted = true

                            bgCountdown?.show()
                            bgCountdown?.startAnimation()
                            countDownView?.setCountdownListener(countdownListener)
                            // The view counts down from the full configured milliseconds, while
                            // the trigger above compares against the same value in whole seconds.
                            countDownView?.setCountdownFrom(playConfig?.countDownTime ?: 5 * 1000)
                            countDownView?.show()
                            countDownView?.startCountDown()
                        }
                    }
                }

                override fun onPlayerPlayCompletionOneLoop(sessionId: Int?) {
                    runOnMainThread {
                        Logger.info(TAG, "onPlayerPlayCompletionOneLoop $sessionId")
                        // Cleared here so that when the video loops, the countdown can start again
                        // near the end of the next pass.
                        countdownStarted = false
                        if (playConfig?.playNextAfterComplete == true) {
                            Logger.info(TAG, "auto play next")
                            callback?.playNext()
                        }
                    }
                }

                override fun onPlayerError(
                    sessionId: Int?,
                    url: String?,
                    errorCode: Int,
                    extra: Int
                ) {
                    // An error shows the play icon and pauses, so the user can retry by tapping
                    // the icon registered in convertVideoItem.
                    runOnMainThread {
                        Logger.info(
                            TAG,
                            "onPlayerError $sessionId url:$url errorCode:$errorCode extra:$extra"
                        )
                        playIcon?.show()
                        player?.pause()
                        ToastUtil.showToast("视频播放出错: $errorCode $extra")
                    }
                }

                override fun onPlayerStateUpdate(
                    sessionId: Int?,
                    state: Int,
                    desc: Int
                ) {
                    runOnMainThread {
                        Logger.info(
                            TAG,
                            "onPlayerStateUpdate $sessionId state:$state desc:$desc"
                        )
                        // The play icon is hidden on every state change, including the states
                        // listed here.
                        playIcon?.gone()
                        when (state) {
                            1, 2, 3 -> {
                                PreloadManager.instance.isPlaying = false
                            }
                            // State 4 is the only state that sets playReady and marks the shared
                            // PreloadManager as playing; every other state clears that flag.
                            4 -> {
                                Logger.info(
                                    TAG,
                                    "play cost time: ${System.currentTimeMillis() - playStartTime}"
                                )
                                playReady = true
                                loadingSvga?.gone()
                                PreloadManager.instance.isPlaying = true
                            }
                            else -> {
                                loadingSvga?.gone()
                                PreloadManager.instance.isPlaying = false
                            }
                        }
                    }
                }

                override fun onLoadingUpdate(sessionId: Int?, progress: Int) {
                }
            }

        /**
         * Ends the background animation when the countdown completes; nothing else happens at the
         * end of the countdown here.
         */
        private val countdownListener: CountDownView.CountdownListener =
            object : CountDownView.CountdownListener {
                override fun onCountdownFinish() {
                    Logger.info(TAG, "onCountdownFinish")
                    bgCountdown?.stopAnimation(true)
                    bgCountdown?.gone()
                }
            }

        /**
         * On the main thread the block runs immediately; otherwise it is posted to uiLayout's
         * queue. When uiLayout is null nothing is posted and the block is not run.
         */
        private fun runOnMainThread(function: (() -> Unit)?) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                invokeFunction(function)
            } else {
                Logger.info(TAG, "notMainThread ${uiLayout != null}")
                uiLayout?.post {
                    invokeFunction(function)
                }
            }
        }

        private fun invokeFunction(function: (() -> Unit)?) {
            if (function != null) {
                function()
            }
        }

        /**
         * Runs one second after start; if state 4 has arrived by then, the loading animation stays
         * hidden.
         */
        private fun delayedLoadingShow(holder: VideoItemHolder) {
            if (!holder.playReady) {
                holder.loadingSvga?.show()
            }
        }

        /**
         * Call this on the holder that is to play. Flags are reset before the URL check, so even
         * an empty URL leaves the holder marked as not ready with no countdown. A null URL does
         * not count as empty and proceeds to the player.
         */
        fun attachPlayerAndPlay(
            player: ShortVideoPlayer?,
            bean: VideoUserInfo,
            type: ShortVideoType?,
            callback: VideoHolderCallback?
        ) {
            Logger.info(TAG, "attachPlayerAndPlay id:${bean.videoId} url:${bean.videoUrl}")
            playReady = false
            countdownStarted = false
            this.player = player
            this.callback = callback
            videoType = type
            if (bean.videoUrl?.isEmpty() == true) {
                Logger.warn(TAG, "videoUrl is empty")
                ToastUtil.showToastRes(R.string.sv_video_url_empty_tips)
                return
            }
            coverImage?.show()

            // The loading animation starts hidden and is only revealed by the delayed check below,
            // so fast starts never flash it.
            loadingSvga?.gone()
            playIcon?.gone()
            if (loadingSvga?.isAnimating == false) {
                loadingSvga?.startAnimation()
            }
            // The source is set only when the video container exists, while the display mode,
            // listener and start below run in either case.
            videoContainer?.let {
                player?.attachView(it)
                player?.setVideoSource(bean.videoUrl, bean.videoId)
            }
            // Same width-versus-height split as the cover scale type, so the cover and the video
            // frame are laid out alike.
            if (bean.width >= bean.height) {
                player?.setDisplayMode(1)
            } else {
                player?.setDisplayMode(2)
            }
            Logger.info(TAG, "setListener")
            player?.setPlayerListener(playerListener)
            Logger.info(TAG, "start play")
            // Taken right before start so that the first-frame and ready timings exclude the setup
            // calls above.
            playStartTime = System.currentTimeMillis()
            player?.start()
            // show the loading animation if playback is still not ready after one second
            loadingSvga?.postDelayed({ delayedLoadingShow(this) }, 1000)
        }

        fun onAttach() {
            Logger.info(TAG, "onAttach $this $playReady")
        }

        /**
         * Resets this row for reuse: the cover comes back and the countdown and both animations
         * are stopped and hidden. The playback fields are left as they are until the next
         * attachPlayerAndPlay.
         */
        fun onDetach() {
            Logger.info(TAG, "onDetach $this $playReady")
            coverImage?.show()
            countDownView?.cancelCountDown()
            bgCountdown?.stopAnimation(true)
            loadingSvga?.stopAnimation(true)
            countDownView?.findViewById<CountDownView>(R.id.countdown_progress)?.gone()
            bgCountdown?.findViewById<SVGAImageView>(R.id.bg_countdown)?.gone()
        }
    }

    /**
     * Implemented by whoever passes the callback to attachPlayerAndPlay; playNext is called only
     * when the config enables playNextAfterComplete.
     */
    interface VideoHolderCallback {
        fun onFirstFrame()
        fun playNext()
    }
}
