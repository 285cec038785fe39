/*
 * Implements an audio-only seat. It shows the avatar, the nickname or a numbered default label,
 * and switches between a speaking animation and a KTV singing animation. updateSeatStatus records
 * the mic-open and anchor-ban flags, and updateSingingStatus later reads them to decide whether
 * speaking resumes when singing stops. The status update therefore needs to arrive first for that
 * decision to use current values. updateData swaps the user state and calls updateSingingStatus,
 * and updateDefaultUI sets the fallback label and icon. The video, frame, blur, size, network and
 * gift hooks do nothing here, and detaching stops both animations.
 */
package com.duowan.voice.room.roomlink.seat

import account.AccountManager
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.zeus.ZeusHelper
import com.girgir.proto.nano.FindYouMission.UserReceiveScoreInfo
import com.girgir.proto.nano.GirgirUser.UserInfo
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.SvgaUtil
import com.dorvarex.girgir.framework.util.hide
import com.dorvarex.girgir.framework.widget.AvatarView
import com.opensource.svgaplayer.SVGAImageView
import log.Logger
import tv.athena.util.AppContextUtil

open class VoiceSeatView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SeatView(context, attrs, defStyleAttr) {
    var defaultText: String? = ""
    private val TAG = "VoiceSeatView"
    /**
     * Set through updateFirstFrameRenderCallbacked and reset to false whenever updateData empties
     * the seat.
     */
    var isFirstFrameRenderCallbacked = false
    /**
     * Both flags start false and keep the last values from updateSeatStatus; updateSingingStatus
     * combines them instead of taking mic state as a parameter.
     */
    private var seatMicOpen = false
    private var seatBanMicByAnchor = false

    /**
     * Hides the emotion SVGA view when run; stopAnimations removes it from that view's callbacks.
     */
    private val svgaViewVisibilityChangeRunnable = Runnable {
        findViewById<SVGAImageView>(R.id.emotion_svga_view)?.visibility = View.GONE
    }

    /**
     * isHost and index come from the RoomSeatView attributes, defaulting to false and 0, and index
     * later forms the default label. Each listener reads userInfo when clicked, not when
     * registered, so it always passes the current occupant.
     */
    init {
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.RoomSeatView, defStyleAttr, 0)
        isHost = typedArray.getBoolean(R.styleable.RoomSeatView_isHost, false)
        index = typedArray.getInteger(R.styleable.RoomSeatView_index, 0)
        LayoutInflater.from(context).inflate(R.layout.layout_room_seat_voice, this)
        typedArray.recycle()
        findViewById<RelativeLayout>(R.id.rl_root).setOnClickListener {
            onSeatClickListener?.onSeatClick(userInfo)
        }
        findViewById<View>(R.id.iv_seat_gift).setOnClickListener { onSeatClickListener?.onGiftClick(userInfo) }
        findViewById<View>(R.id.iv_seat_accost).setOnClickListener { onSeatClickListener?.onAccostClick(userInfo) }
    }


    fun attemptToggleSpeakingAnimation(
        banMicByAnchor: Boolean, isMicOpen: Boolean,
        singViewVisibility: Int
    ) {
        Logger.info(
            TAG,
            "attemptToggleSpeakingAnimation banMicByAnchor $banMicByAnchor singViewVisibility $singViewVisibility, isMicOpen $isMicOpen."
        )
        // Speaking plays only when the singing view is not visible, there is no anchor ban and the
        // mic is open. For example, an open mic with the singing view GONE plays, while the same
        // mic with singing VISIBLE stops.
        if (singViewVisibility != View.VISIBLE && !banMicByAnchor && isMicOpen) {
            playSpeakingAnimation()
        } else {
            stopSpeakingAnimation()
        }
    }


    @SuppressLint("MissingSuperCall")
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops singing and speaking playback and drops the emotion-hide runnable once the view
        // leaves the window.
        stopAnimations()
    }

    override fun updateData(userInfo: UserInfo?, singerUid: Long?, isGamePlaying: Boolean?) {
        Logger.info(TAG, "updateData, userInfo = ${userInfo?.nickName}.")

        // During a game, a seat that already has a user ignores a new non-null user. A null user
        // still clears the seat, and an empty seat still accepts a user.
        if (this.userInfo != null && userInfo != null && isGamePlaying == true) {
            Logger.info(TAG, "Game is play. ignore normal mic seat data set.")
            return
        }
        this.userInfo = userInfo
        findViewById<View>(R.id.iv_seat_gift).visibility = if (userInfo != null) View.VISIBLE else View.GONE
        // The gift icon shows for any occupant, but the accost icon is hidden when the occupant's
        // uid equals the logged-in uid.
        findViewById<View>(R.id.iv_seat_accost).visibility = if (userInfo != null && userInfo.uid != AccountManager.myUid()) View.VISIBLE else View.GONE

        if (userInfo != null) {
            // tag carries the occupant's uid and is reset to 0 when the seat empties.
            tag = userInfo.uid
            // The default singerUid of 0 never counts as a singer; only a positive value equal to
            // this uid does.
            val isSingerUid: Boolean =
                userInfo.uid == singerUid && singerUid != null && singerUid > 0
            findViewById<AvatarView>(R.id.av_avatar).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_nickname)?.let {
                // This runs after this.userInfo is assigned, so updateSingingStatus sees the new
                // occupant, but it reads mic state from the last updateSeatStatus.
                updateSingingStatus(isSingerUid, userInfo.uid)
                // Only a host seat in a KTV room gets the host icon left of the name, with 2dp
                // padding. Every other case clears the drawables so a reused view loses the icon.
                if (isHost && seatType.isKtvRoom()) {
                    it.compoundDrawablePadding = DimensionUtil.dp2px(2)
                    it.setCompoundDrawablesWithIntrinsicBounds(
                        DrawableUtil.getDrawable(R.drawable.icon_ktv_host),
                        null,
                        null,
                        null
                    )
                } else {
                    it.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                }
                it.invalidate()
            }
            findViewById<AvatarView>(R.id.av_avatar).updateAvatarUrl(userInfo.avatarUrl)
            findViewById<ImageView>(R.id.iv_default).visibility = View.GONE
            findViewById<AvatarView>(R.id.av_avatar)?.updateMedalSize(DimensionUtil.dp2px(18), DimensionUtil.dp2px(18))
        } else {
            // An empty seat resets the label to defaultText, removes any gradient, stops and hides
            // singing, hides the avatar and its medal, and shows the default image.
            tag = 0
            isFirstFrameRenderCallbacked = false
            findViewById<TextView>(R.id.tv_nickname)?.let {
                it.text = defaultText
                it.paint.shader = null
                it.invalidate()
                cancelSingingText(it)
                it.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }
            findViewById<SVGAImageView>(R.id.iv_singing)?.stopAnimation(true)
            findViewById<SVGAImageView>(R.id.iv_singing)?.hide()
            findViewById<AvatarView>(R.id.av_avatar).visibility = View.INVISIBLE
            findViewById<AvatarView>(R.id.av_avatar).medalView.visibility = View.GONE

            findViewById<ImageView>(R.id.iv_default).visibility = View.VISIBLE
        }
    }

    override fun updateDefaultUI(isLinkingEmpty: Boolean?, default: String, defaultSubText: String, defaultIconRes: Int) {
        // The label is built from index rather than from the text parameters; for example, index 3
        // gives "3号麦".
        this.defaultText = "${index}号麦"
        // While the singing view is visible, the gradient singing text stays; otherwise the
        // nickname or the default label is restored.
        if (findViewById<SVGAImageView>(R.id.iv_singing)?.visibility == View.VISIBLE) {
            findViewById<TextView>(R.id.tv_nickname)?.let {
                showSingingGradientText(it)
            }
        } else {
            findViewById<TextView>(R.id.tv_nickname)?.let {
                cancelSingingText(it)
            }
            findViewById<TextView>(R.id.tv_nickname).text = userInfo?.nickName ?: defaultText
        }

        findViewById<ImageView>(R.id.iv_default).setImageResource(defaultIconRes)
    }

    override fun updateFirstFrameRenderCallbacked(isFirstFrameRenderCallbacked: Boolean) {
        Logger.info(TAG, "updateFirstFrameRenderCallbacked $isFirstFrameRenderCallbacked")
        this.isFirstFrameRenderCallbacked = isFirstFrameRenderCallbacked
    }

    override fun updateVideoFrame(url: String?) {}
    override fun updateAvatarFrame(avatarFrame: String?, loops: Int?) {}
    override fun visibleBlurBg(type: Int, url: String?) {}

    override fun updateVolumeStatus(isVolumeOn: Boolean) {
        Logger.info(TAG, "updateVolumeStatus $isVolumeOn")

    }

    /**
     * The score is forwarded to setGiftValue, which is empty in this class, so only the log shows
     * it.
     */
    override fun updateRankData(rankData: UserReceiveScoreInfo) {
        Logger.info(TAG, "updateRankData:$rankData")
        setGiftValue(rankData.receiveScore)

    }

    override fun updateSize(width: Int, height: Int) {}
    override fun updateWeakNetWorkStatus(isWeakNetwork: Boolean) {}
    override fun setGiftValue(value: Long?) {}

    override fun updateSeatStatus(
        seatIndex: Int, isVideoOpen: Boolean, isMicOpen: Boolean, audioControlStatus: Int?
    ) {

        // Only the value 1 means banned by the anchor; null or any other value means not banned.
        val banMicByAnchor = audioControlStatus != null && audioControlStatus == 1
        seatBanMicByAnchor = banMicByAnchor
        seatMicOpen = isMicOpen

        // The medal shows a mic-state icon when the seat is banned or the mic is closed. The ban
        // icon wins when both hold; for example, banned with the mic closed shows the anchor-ban
        // icon.
        val iconShow =
            if (banMicByAnchor || !isMicOpen) {
                View.VISIBLE
            } else {
                View.GONE
            }
        findViewById<AvatarView>(R.id.av_avatar).medalView.visibility =
            iconShow
        Logger.info(TAG,
            "updateSeatStatus  banMicByAnchor = $banMicByAnchor, seatIndex $seatIndex iconShow = $iconShow, isMicOpen = $isMicOpen")
        if (banMicByAnchor) {
            findViewById<AvatarView>(R.id.av_avatar).updateMedalResId(R.drawable.icon_room_anchor_ban_mic)
        } else if (!isMicOpen) {
            findViewById<AvatarView>(R.id.av_avatar).updateMedalResId(R.drawable.ic_mic_close_b)
        }
        // Speaking is toggled only for an occupied seat, using the singing view's visibility, or
        // GONE if that view is missing.
        if (userInfo != null) {
            attemptToggleSpeakingAnimation(
                banMicByAnchor, isMicOpen,
                findViewById<SVGAImageView>(R.id.iv_singing)?.visibility ?: View.GONE
            )
        } else {
            stopSpeakingAnimation()
        }
    }

    override fun updateSeatType(seatType: BusinessType) {
        Logger.info(TAG, "updateSeatType $seatType")
        this.seatType = seatType
    }

    override fun updateSingingStatus(isSinging: Boolean, uid: Long) {
        val isMicOpen = seatMicOpen && !seatBanMicByAnchor
        Logger.info(
            TAG,
            "updateSingingStatus $isSinging isMicOpen $isMicOpen uid $uid position $index"
        )
        // The singing view and text appear only when a user is present. Speaking is stopped before
        // singing starts, so the two animations never play together from this path.
        findViewById<SVGAImageView>(R.id.iv_singing).visibility =
            if (isSinging && userInfo != null) View.VISIBLE else View.GONE
        if (isSinging && userInfo != null) {
            findViewById<TextView>(R.id.tv_nickname)?.let {
                showSingingGradientText(it)
            }
            stopSpeakingAnimation()
            playSingingAnimation()
        } else {
            findViewById<TextView>(R.id.tv_nickname)?.let {
                cancelSingingText(it)
            }
            findViewById<SVGAImageView>(R.id.iv_singing)?.stopAnimation(true)
            findViewById<SVGAImageView>(R.id.iv_singing)?.hide()
            // Speaking resumes here only when the last seat status has the mic open and no anchor ban.
            if (isMicOpen) {
                playSpeakingAnimation()
            }
        }

    }

    fun showSingingGradientText(textView: TextView) {
        Logger.info(TAG, "showSingingText position $index.")
        // The text is replaced by a fixed string resource, and the gradient is laid over it.
        textView.text =
            AppContextUtil.getAppContext().getString(R.string.ktv_music_play_song_conduct)
        // 创建线性渐变
        val gradient = LinearGradient(
            0f, 0f, textView.paint.textSize * textView.text.length, 0f, Color.parseColor("#FFEF3F"),
            Color.parseColor("#FF5BF5"), Shader.TileMode.CLAMP
        )
        // 设置 Shader
        textView.paint.shader = gradient
        // 重绘 TextView
        textView.invalidate()
    }

    fun stopSpeakingAnimation() {
        Logger.info(TAG, "stopSpeakingAnimation")
        findViewById<SVGAImageView>(R.id.iv_speaking)?.apply {
            visibility = View.GONE
            stopAnimation(true)
        }
    }

    /**
     * Any running playback is stopped, the callback cleared and the view shown before the asset
     * plays from the start.
     */
    fun playSingingAnimation() {
        Logger.info(TAG, "playSingingAnimation ")
        findViewById<SVGAImageView>(R.id.iv_singing)?.apply {
            if (isAnimating) {
                stopAnimation(true)
            }
            callback = null
            visibility = View.VISIBLE
            loops = 0
            SvgaUtil.playSVGA(this, "mic_ktv_singing.svga")
        }
    }

    /**
     * For a null textView the text step is skipped, but the shader step uses !! and throws, so
     * callers pass a non-null view.
     */
    fun cancelSingingText(textView: TextView?) {
        Logger.info(TAG, "cancelSingingText position $index.")
        textView?.text = userInfo?.nickName ?: defaultText
        textView!!.paint.shader = null
    }

    /**
     * Only the emotion runnable is removed and playback stopped; visibility of the singing and
     * speaking views is left as is.
     */
    fun stopAnimations() {
        if (findViewById<SVGAImageView>(R.id.emotion_svga_view) != null) {
            findViewById<SVGAImageView>(R.id.emotion_svga_view).removeCallbacks(
                svgaViewVisibilityChangeRunnable
            )
        }
        findViewById<SVGAImageView>(R.id.iv_singing)?.stopAnimation(true)
        findViewById<SVGAImageView>(R.id.iv_speaking)?.stopAnimation(true)
    }

    /**
     * Mirrors playSingingAnimation for the speaking view, restarting its asset from the start even
     * if it was already playing.
     */
    fun playSpeakingAnimation() {
        Logger.info(TAG, "playSpeakingAnimation")
        findViewById<SVGAImageView>(R.id.iv_speaking)?.apply {
            visibility = View.VISIBLE
            if (isAnimating) {
                stopAnimation(true)
            }
            callback = null
            visibility = View.VISIBLE
            loops = 0
            SvgaUtil.playSVGA(this, "mic_ktv_speaking.svga")
        }
    }
}
