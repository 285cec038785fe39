/*
 * Drives a karaoke player area that switches among three inflated sub-views: no song ordered,
 * preparing or lyrics loading, and singing. Outside callers report player state, song, lyrics
 * reader, countdown and playback progress; onKtvPlayStateChanged maps player states onto
 * PlayerViewState, and setViewState runs the matching perform* method only when the state really
 * changes. Song info, lyrics reader, total duration and the daily-free flag are stored even when
 * the current state cannot show them, so a later perform* call can apply them. User actions are
 * forwarded to the PlayerAreaViewEventListener, which may be unset, so every call to it is
 * null-safe.
 */
package com.dorvarex.girgir.ktv.components.player

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorvarex.girgir.ktv.KtvModule
import com.dorvarex.girgir.ktv.KtvPlayerState
import com.dorvarex.girgir.ktv.R
import com.dorvarex.girgir.ktv.components.player.lrc.widget.AsyncLrcView
import com.dorvarex.girgir.ktv.dialog.SoundConsolePopupWindow
import com.dorvarex.girgir.ktv.utils.DimensUtils
import com.dorvarex.girgir.ktv.utils.GlideUtils
import com.dorvarex.girgir.ktv.utils.PropUsedMultipleMessage
import com.dorvarex.girgir.ktv.utils.ResourceUtils
import com.dorvarex.girgir.ktv.utils.adjustClick
import com.dorvarex.girgir.ktv.widget.CircleImageView
import lyrics.LyricsReader
import song.SongInfo

class PlayerAreaViewController(
    val componentLayout: View
) {

    /**
     * Kept between calls so the perform* methods and syncPlayerAreaUI can fill the views when a
     * state is entered after the song arrived.
     */
    private var currentSongInfo: SongInfo? = null
    /**
     * Progress value of the last label refresh; onDurationChange compares against it to limit
     * refreshes, and onCurrentSongChange resets it to 0.
     */
    private var lastDurationUpdate: Long = 0
    /**
     * Written by loadLrc and read again by performViewStateSing, so a reader that arrives before
     * the singing state is still shown once that state is entered.
     */
    @Volatile
    private var lrcReader: LyricsReader? = null
    /**
     * Id of the sub-view that showStateView made visible last; 0 means nothing has been shown yet,
     * so there is nothing to hide.
     */
    private var currentContainerId = 0
    /**
     * Starts at NONE, so the first setViewState call from init is never skipped by the same-state
     * check.
     */
    private var viewState = PlayerViewState.NONE
    private var usedDailyFree = true
    /**
     * Preformatted total length used as the second value of the progress label in
     * onDurationChange.
     */
    private var totalDuration: String? = ""
    private var listener: PlayerAreaViewEventListener? = null

    /**
     * Each sub-view is inflated without a parent and only on first use; showStateView attaches it
     * later. The NONE mode adds no locking, so the first access must not race across threads.
     */
    private val singingViewLazy = lazy(LazyThreadSafetyMode.NONE) {
        LayoutInflater.from(componentLayout.context).inflate(
            R.layout.ktv_area_singing_view,
            null,
            false
        ) as ViewGroup
    }

    private val prepareViewLazy = lazy(LazyThreadSafetyMode.NONE) {
        LayoutInflater.from(componentLayout.context).inflate(
            R.layout.ktv_sing_prepare_view,
            null,
            false
        ) as ViewGroup
    }

    private val noOrderViewLazy = lazy(LazyThreadSafetyMode.NONE) {
        LayoutInflater.from(componentLayout.context).inflate(
            R.layout.ktv_no_song_order_view,
            null,
            false
        ) as ViewGroup
    }

    private val noOrderView by noOrderViewLazy

    private val singingView by singingViewLazy

    private val prepareView by prepareViewLazy

    /**
     * setViewState(STATE_NO_ORDER) runs here, before any listener can be set; button clicks reach
     * the listener through a null-safe call, so early taps do nothing.
     */
    init {
        onKtvPlayStateChanged(KtvPlayerState.IDLE)
    }

    fun setEventListener(listener: PlayerAreaViewEventListener) {
        this.listener = listener
    }

    /**
     * A null song hides the operation area and formats a total of 0. Resetting lastDurationUpdate
     * means the next progress of at least 900 refreshes the label right away.
     */
    fun onCurrentSongChange(songInfo: SongInfo?) {
        log.Logger.info(TAG, "handleCurrentSongChange songInfo ${songInfo?.songName}")

        currentSongInfo = songInfo
        if (songInfo == null) {
            setOperationAreaVisibility(View.GONE)
        }

        totalDuration = PropUsedMultipleMessage.formatTime(songInfo?.duration ?: 0)
        lastDurationUpdate = 0L
    }

    private fun setOperationAreaVisibility(visibility: Int) {
        componentLayout.findViewById<LinearLayout>(R.id.ktv_operation_area)?.run {
            this.visibility = visibility
        }
    }

    /**
     * A null reader clears the lyrics view in any state. A non-null reader is only stored unless
     * the state is STATE_SING; performViewStateSing later calls this method again with the stored
     * reader.
     */
    fun loadLrc(reader: LyricsReader?) {
        log.Logger.info(TAG, "thread ${Thread.currentThread().name} loadLrc lrcReader = $reader")
        lrcReader = reader

        if (reader == null) {
            componentLayout.findViewById<AsyncLrcView>(R.id.ktv_lyrics_view)?.run {
                initLrcData()
            }
            return
        }

        if (!isViewState(PlayerViewState.STATE_SING)) {
            log.Logger.info(TAG, "current state $viewState not at ${PlayerViewState.STATE_SING}, ignored.")
            return
        }

        componentLayout.findViewById<AsyncLrcView>(R.id.ktv_lyrics_view)?.run {
            initLrcData()
            setLrcStatus(1)
            setLyricsReader(reader)
        }
    }

    /**
     * Scales the 26dp base font by the view's height relative to a 195dp reference, never going
     * below the base size. For example, a view measured at 390dp gives a ratio of 2 and a 52dp
     * font, while 150dp keeps 26dp. It runs from a post so the view has been measured.
     */
    private fun updateLyricsTextSize() {
        componentLayout.findViewById<AsyncLrcView>(R.id.ktv_lyrics_view)?.run {
            val standardViewHeight = DimensUtils.dp2px(195f)

            val currentLyricsHeight = this.measuredHeight


            val standardFontSize = DimensUtils.dp2px(26f) * 1.0f
            val standardProportion = currentLyricsHeight * 1.0f / (standardViewHeight * 1.0f)
            val currentFontSize = Math.max(standardFontSize * standardProportion * 1.0f, standardFontSize)
            log.Logger.info(TAG, "text size $standardFontSize standardViewHeight $standardViewHeight lyrics height $currentLyricsHeight.")
            this.setFontSize(currentFontSize)
        }
    }

    /**
     * Once singing has started, a late countdown is dropped. Otherwise the first call switches to
     * STATE_SING_PREPARE, and later calls, where setViewState does nothing, only rewrite the tip
     * with the new second count.
     */
    fun showPreparingCountdown(second: Int) {
        if (viewState == PlayerViewState.STATE_SING) {
            log.Logger.info(
                TAG,
                "countDownForPreparing already in $viewState, ignored prepare state change."
            )
            return
        }

        setViewState(PlayerViewState.STATE_SING_PREPARE)
        log.Logger.info(TAG, "countDownForPreparing currentSongInfo ${currentSongInfo}")
        currentSongInfo?.run {
            GlideUtils.loadImage(componentLayout.findViewById(R.id.ktv_prepare_singer_avatar), singer.cdn)
            componentLayout.findViewById<TextView>(R.id.ktv_prepare_tip).text =
                buildPrepareTip(second, singer.name)
            componentLayout.findViewById<TextView>(R.id.ktv_prepare_song_name).text = String.format(
                ResourceUtils.getString(R.string.ktv_prepare_song_name_brackets),
                songName
            )
        }
    }

    fun onOriginSwitchChanged(button: CompoundButton, isOrigin: Boolean) {
        listener?.onOriginSwitch(isOrigin)
    }

    /**
     * Ignored outside STATE_SING. Lyrics advance on every call, but the label refreshes only at 0
     * or after at least 900 more. From last 950, 1500 is skipped and 1850 refreshes. After a seek
     * backwards the difference is negative, so nothing refreshes until progress passes the old
     * mark, unless it is 0.
     */
    @MainThread
    fun onDurationChange(duration: Long) {
        if (!isViewState(PlayerViewState.STATE_SING)) {
            return
        }
        playLyrics(duration)
        if (duration == 0L || duration - lastDurationUpdate >= 900) {
            // Progress is divided by 1000 before formatting, while totalDuration is formatted from
            // songInfo.duration without division.
            val currentDuration = PropUsedMultipleMessage.formatTime(duration / 1000)
            val durationText = String.format(
                ResourceUtils.getString(R.string.ktv_sing_are_process),
                currentDuration,
                totalDuration
            )
            log.Logger.info(TAG, "handleDurationChange $durationText.")
            componentLayout.findViewById<TextView>(R.id.ktv_area_song_total_duration).text =
                durationText
            lastDurationUpdate = duration
        }
    }

    private fun onDurationTipClicked(view: View) {
        listener?.onDurationTipClick()
    }

    /**
     * The lyrics view only plays once a reader has been set on it, so progress before loadLrc is
     * ignored.
     */
    private fun playLyrics(progress: Long) {
        componentLayout.findViewById<AsyncLrcView>(R.id.ktv_lyrics_view)?.run {
            if (lyricsReader != null) {
                play(progress)
            }
        }
    }

    /**
     * The parameter is shadowed by its bracketed form, so the second span's length includes the
     * brackets. The spans use ForegroundColorSpan(-0x1), the ARGB int with every bit set (opaque
     * white). The first covers the singer name, the second starts two characters after it. For
     * singer "Ann", the spans are [0,3) and [5, 5 + bracketed length).
     */
    private fun buildPrepareSongText(singerName: String, songName: String?): SpannableString {
        val songName = String.format(
            ResourceUtils.getString(R.string.ktv_prepare_song_name_brackets),
            songName
        )
        val songText = String.format(
            ResourceUtils.getString(R.string.ktv_lrc_prepare_song_text),
            singerName,
            songName
        )
        val spanText = SpannableString(songText)
        spanText.setSpan(ForegroundColorSpan(-0x1), 0, singerName.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        spanText.setSpan(ForegroundColorSpan(-0x1), singerName.length + 2, singerName.length + 2 + songName.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return spanText
    }

    /**
     * The span starts one character after the first match of the literal passed to indexOf and
     * ends userName.length + 2 later, both ends inclusive. With a match at 5 and a 3-letter name,
     * it covers 6..10. If there is no match, indexOf gives -1 and the span starts at 0.
     */
    private fun buildPrepareTip(second: Int, userName: String): SpannableString {
        val tipText =
            String.format(ResourceUtils.getString(R.string.ktv_prepare_tip_text), second, userName)
        val spanText = SpannableString(tipText)
        val firstLetterIndex = spanText.indexOf("请", 0, false)
        spanText.setSpan(
            ForegroundColorSpan(-0x1),
            firstLetterIndex + 1,
            firstLetterIndex + userName.length + 2,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )

        return spanText
    }

    /**
     * Hides the previously shown sub-view by id, then shows the requested one. A view that is
     * already attached is only made visible. Otherwise it is added to the wrapper filling it, so
     * each inflated view is added at most once as long as its id is found.
     */
    private fun showStateView(viewGroup: ViewGroup) {
        if (currentContainerId != 0) {
            componentLayout.findViewById<ConstraintLayout>(R.id.ktv_player_component_view_wrapper)
                .findViewById<View>(currentContainerId)?.visibility = View.GONE
        }

        val child = componentLayout.findViewById<ConstraintLayout>(R.id.ktv_player_component_view_wrapper)
            .findViewById<View>(viewGroup.id)
        if (child != null) {
            child.visibility = View.VISIBLE
        } else {
            componentLayout.findViewById<ConstraintLayout>(R.id.ktv_player_component_view_wrapper)
                .addView(viewGroup, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            viewGroup.visibility = View.VISIBLE
        }
        currentContainerId = viewGroup.id
    }

    /**
     * The wrapper gets a fixed fraction of the height and the order-song row gets the rest. Each
     * value is truncated on its own: a height of 1000 gives 807 and 192.
     */
    fun setSize(width: Int, height: Int) {
        val playerViewHeight = height * 0.8076923f
        log.Logger.info(TAG, "setSize playerViewHeight $playerViewHeight widgetWidth $width widgetHeight $height.")
        val playerContainerLayoutParams = componentLayout.findViewById<ConstraintLayout>(R.id.ktv_player_component_view_wrapper).layoutParams
        playerContainerLayoutParams.width = width
        playerContainerLayoutParams.height = playerViewHeight.toInt()
        componentLayout.findViewById<ConstraintLayout>(R.id.ktv_player_component_view_wrapper).layoutParams = playerContainerLayoutParams

        val noOrderLayoutParams = componentLayout.findViewById<LinearLayout>(R.id.ll_choseMusic).layoutParams
        noOrderLayoutParams.width = width
        noOrderLayoutParams.height = (height - playerViewHeight).toInt()
        componentLayout.findViewById<LinearLayout>(R.id.ll_choseMusic).layoutParams = noOrderLayoutParams
    }

    /**
     * Destroys the lyrics view; the controller's stored state is left as is.
     */
    fun release() {
        log.Logger.info(TAG, "release")

        componentLayout.findViewById<AsyncLrcView>(R.id.ktv_lyrics_view)?.run {
            destroy()
        }
    }

    /**
     * Runs on every entry into STATE_SING and on every syncPlayerAreaUI call while singing. It
     * re-registers all click and check listeners, replacing the earlier ones. onDurationChange(0L)
     * shows the zero label at once, since the 0 case bypasses the 900 throttle.
     */
    private fun performViewStateSing() {
        log.Logger.info(TAG, "performViewStateSing reader = $lrcReader.")
        showStateView(singingView)

        onDurationChange(0L)
        componentLayout.findViewById<SwitchCompat>(R.id.ktv_original_song_switcher).setOnCheckedChangeListener { button, isOrigin ->
            onOriginSwitchChanged(button, isOrigin)
        }

        componentLayout.findViewById<LinearLayout>(R.id.ktv_next_song_container).adjustClick {
            // Unchecking the switch in the completion callback fires the checked-change listener
            // above, so the listener also gets onOriginSwitch(false) if the switch was on.
            listener?.onNextSongClick {
                // 切换后默认关闭原唱开关
                componentLayout.findViewById<SwitchCompat>(R.id.ktv_original_song_switcher).isChecked = false
            }
        }

        componentLayout.findViewById<LinearLayout>(R.id.ktv_original_song_switcher_container).setOnClickListener {
            toggleOriginalSong(it)
        }
        componentLayout.findViewById<TextView>(R.id.ktv_sound_console).setOnClickListener {
            showSoundConsolePopup(it)
        }
        currentSongInfo?.run {
            // Sizes are in pixels and passed with COMPLEX_UNIT_PX. When the singer's uid equals
            // the current uid, the avatar grows to 56dp and the text to 15dp. Without a uid
            // provider the current uid counts as 0.
            var singerAvatarDimension = DimensUtils.dp2px(40f)
            var songNameTextSize = DimensUtils.dp2px(14f)
            if ((KtvModule.getUidProvider()?.getMyUid()?.invoke() ?: 0L) == singer.uid) {
                singerAvatarDimension = DimensUtils.dp2px(56f)
                songNameTextSize = DimensUtils.dp2px(15f)
            }

            log.Logger.info(TAG, "singer uid ${singer.uid} singer name ${singer.name}")

            componentLayout.findViewById<CircleImageView>(R.id.ktv_singer_avatar).layoutParams.width = singerAvatarDimension
            componentLayout.findViewById<CircleImageView>(R.id.ktv_singer_avatar).layoutParams.height = singerAvatarDimension
            componentLayout.findViewById<TextView>(R.id.ktv_singer_name).setTextSize(TypedValue.COMPLEX_UNIT_PX, (songNameTextSize * 1.0f))
            componentLayout.findViewById<TextView>(R.id.ktv_song_name).setTextSize(TypedValue.COMPLEX_UNIT_PX, (songNameTextSize * 1.0f))
            GlideUtils.loadImage(componentLayout.findViewById(R.id.ktv_singer_avatar), singer.cdn)
            componentLayout.findViewById<TextView>(R.id.ktv_singer_name).text = singer.name
            componentLayout.findViewById<TextView>(R.id.ktv_song_name).text = songName
            // The operation area is shown only when the singer's uid matches the current uid (0
            // when no provider is available).
            setOperationAreaVisibility(if (singer.uid == (KtvModule.getUidProvider()?.getMyUid()?.invoke() ?: 0L)) View.VISIBLE else View.GONE)
        }

        // The state is already STATE_SING here, so loadLrc applies a reader that was stored while
        // another state was shown.
        lrcReader?.run {
            loadLrc(this)
        }

        componentLayout.findViewById<TextView>(R.id.ktv_area_song_total_duration).setOnClickListener {
            onDurationTipClicked(it)
        }

        componentLayout.findViewById<AsyncLrcView>(R.id.ktv_lyrics_view).post {
            updateLyricsTextSize()
        }
    }

    /**
     * The popup opens below the sound-console view only when the room proxy offers a context and
     * isShowSoundConsole is exactly true; in any other case the click does nothing.
     */
    private fun showSoundConsolePopup(view: View) {
        val roomProxyContext = KtvModule.getKtvRoom()?.getRoomProxy()?.getRoomProxyContext()
        if (roomProxyContext != null && true == KtvModule.getKtvRoom()?.getRoomProxy()?.isShowSoundConsole) {
            val soundConsole = SoundConsolePopupWindow(roomProxyContext)
            soundConsole.showAsDropDown(componentLayout.findViewById<TextView>(R.id.ktv_sound_console))
        }
    }

    private fun performViewStateNoOrder() {
        showStateView(noOrderView)
        componentLayout.findViewById<LinearLayout>(R.id.ktv_order_song_btn).setOnClickListener {
            onOrderSongButtonClick(it)
        }
        // Applies the flag stored earlier, since updateUsedDailyFreeUI only touches the view while
        // this state is current.
        updateUsedDailyFreeUI(usedDailyFree)
    }

    /**
     * The flag is always stored but only shown in STATE_NO_ORDER. The free-order button is visible
     * only when the daily free order is still unused.
     */
    fun updateUsedDailyFreeUI(usedDailyFree: Boolean) {
        this.usedDailyFree = usedDailyFree
        log.Logger.info(TAG, "updateUsedDailyFreeUI usedDailyFree $usedDailyFree")
        if (isViewState(PlayerViewState.STATE_NO_ORDER)) {
            componentLayout.findViewById<TextView>(R.id.daily_free_order_btn)?.run {
                visibility = if (usedDailyFree) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Shared by three states, so setViewState must assign viewState before calling it. The lyrics
     * states show the styled singer and song text and a downloading or downloaded tip.
     * STATE_SING_PREPARE clears the tip, which showPreparingCountdown fills afterwards.
     */
    private fun performViewStatePreparing() {
        showStateView(prepareView)
        if (isViewState(PlayerViewState.STATE_LRC_DOWNLOADING) || isViewState(PlayerViewState.STATE_LRC_DOWNLOADED)) {
            currentSongInfo?.run {
                GlideUtils.loadImage(componentLayout.findViewById(R.id.ktv_prepare_singer_avatar), singer.cdn)
                componentLayout.findViewById<TextView>(R.id.ktv_prepare_song_name).text =
                    buildPrepareSongText(singer.name, songName)
            }

            if (isViewState(PlayerViewState.STATE_LRC_DOWNLOADED)) {
                componentLayout.findViewById<TextView>(R.id.ktv_prepare_tip).text =
                    ResourceUtils.getString(R.string.ktv_lrc_downloaded)
            } else {
                componentLayout.findViewById<TextView>(R.id.ktv_prepare_tip).text =
                    ResourceUtils.getString(R.string.ktv_lrc_downloading)
            }
        } else if (isViewState(PlayerViewState.STATE_SING_PREPARE)) {
            componentLayout.findViewById<TextView>(R.id.ktv_prepare_tip).text = ""
            currentSongInfo?.run {
                GlideUtils.loadImage(componentLayout.findViewById(R.id.ktv_prepare_singer_avatar), singer.cdn)
                componentLayout.findViewById<TextView>(R.id.ktv_prepare_song_name).text = String.format(
                    ResourceUtils.getString(R.string.ktv_prepare_song_name_brackets),
                    songName
                )
            }
        }
    }

    /**
     * 同步界面UI
     */
    fun syncPlayerAreaUI(songInfo: SongInfo?) {
        // A null song is ignored and the stored song is kept. In states other than STATE_SING, the
        // song is only stored for a later state entry.
        if (songInfo == null) {
            return
        }
        log.Logger.info(
            TAG,
            "syncPlayerAreaUI curViewState $viewState id ${songInfo.id} name ${songInfo.songName}"
        )

        currentSongInfo = songInfo

        if (viewState == PlayerViewState.STATE_SING) {
            performViewStateSing()
            return
        }
    }

    /**
     * Changing isChecked fires the switch's checked-change listener, so a tap on the container
     * reaches onOriginSwitch through onOriginSwitchChanged.
     */
    private fun toggleOriginalSong(view: View) {
        val toggleView = componentLayout.findViewById<SwitchCompat>(R.id.ktv_original_song_switcher)
        toggleView.isChecked = !toggleView.isChecked
    }

    private fun onOrderSongButtonClick(view: View) {
        listener?.onOrderSongClick()
    }

    fun isViewState(targetState: PlayerViewState): Boolean {
        return targetState == viewState
    }

    /**
     * Re-entering the current state does nothing, so it never refreshes the views;
     * syncPlayerAreaUI calls performViewStateSing directly for that. viewState is set before the
     * perform* call because those methods and the ones they call check it.
     */
    fun setViewState(state: PlayerViewState) {
        if (isViewState(state)) {
            return
        }

        log.Logger.info(TAG, "viewStateChange new $state, old $viewState")
        viewState = state

        when(state) {
            PlayerViewState.STATE_NO_ORDER -> {
                performViewStateNoOrder()
            }
            PlayerViewState.STATE_SING_PREPARE, PlayerViewState.STATE_LRC_DOWNLOADING, PlayerViewState.STATE_LRC_DOWNLOADED -> {
                performViewStatePreparing()
            }
            PlayerViewState.STATE_SING -> {
                performViewStateSing()
            }
            else -> {
                // do nothing
            }
        }
    }

    /**
     * Player states other than the five listed leave the view state unchanged.
     */
    fun onKtvPlayStateChanged(playState: KtvPlayerState) {
        when(playState) {
            KtvPlayerState.IDLE -> {
                setViewState(PlayerViewState.STATE_NO_ORDER)
            }
            // 歌曲间隔期，即倒计时阶段
            KtvPlayerState.SONG_PREPARING -> {
                setViewState(PlayerViewState.STATE_SING_PREPARE)
            }
            KtvPlayerState.PLAYING -> {
                setViewState(PlayerViewState.STATE_SING)
            }
            KtvPlayerState.LRC_DOWNLOADING -> {
                setViewState(PlayerViewState.STATE_LRC_DOWNLOADING)
            }
            KtvPlayerState.LRC_DOWNLOADED -> {
                setViewState(PlayerViewState.STATE_LRC_DOWNLOADED)
            }
            else -> {
                // do nothing
            }
        }
    }

    companion object {
        private const val TAG = "PlayerAreaViewController"

        /**
         * onOrderSongClick is called from this controller with its default isFromRound of false.
         * onNextSongClick receives a callback that resets the original-song switch.
         */
        interface PlayerAreaViewEventListener {
            fun onOriginSwitch(isOrigin: Boolean)

            fun onOrderSongClick(isFromRound: Boolean = false)

            fun onNextSongClick(complete: () -> Unit)

            fun hasFreeOrderSongChance(): Boolean

            fun onDurationTipClick()
        }
    }
}
