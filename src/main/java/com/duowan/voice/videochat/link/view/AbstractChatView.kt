/*
 * Inflates the call layout into itself and routes each button's tap to one OnChatClickListener
 * method. Some buttons show or hide by caller role and business type. updateLinkStatus and
 * showChatEndView switch between the ringing, controls and end panels. The other update methods
 * write text, visibility or selection into single views. Several of them write into tv_chat_tips,
 * so the last call decides what it shows.
 */
package com.duowan.voice.videochat.link.view

import android.content.Context
import android.view.View
import android.widget.TextView
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.videochat.facemask.FaceMaskDataSource
import com.girgir.proto.nano.GirgirUser

/**
 * The 1v1 call's view: the videos (fl_big, fl_small), the peer, the ringing buttons before the call,
 * the controls in it and the end view after it.
 */
abstract class AbstractChatView(context: Context, private val businessType: BusinessType, private val isCaller: Boolean) :
    AbstractMediaView(context) {

    /**
     * Starts at PRE, which matches the ringing panel the layout begins with, and then keeps the
     * last status given to updateLinkStatus.
     */
    private var linkStatus = LinkStatus.PRE

    /**
     * Inflation has to come first, because click and show look views up by id and call them
     * without a null check.
     */
    init {
        inflate(context, R.layout.video_chat_view, this)
        click(R.id.btn_chat_accept) { onAcceptClick() }
        click(R.id.btn_chat_cancel) { onCancelClick() }
        click(R.id.btn_chat_preview) { onClosePreviewClick() }
        click(R.id.btn_chat_mute) { onMuteClick() }
        click(R.id.btn_chat_speaker) { onSpeakerClick() }
        click(R.id.btn_chat_camera) { onCameraClick() }
        click(R.id.btn_chat_switch_camera) { onSwitchCameraClick() }
        click(R.id.btn_chat_beauty) { onStickersClick() }
        click(R.id.btn_chat_minimize) { onMinimizeClick() }
        click(R.id.btn_chat_hangup) { onCloseLinkClick() }
        click(R.id.fl_small) { onSwitchPreviewClick() }
        click(R.id.tv_chat_money) { onMoneyAddClick() }
        click(R.id.btn_chat_end_report) { onReportClick() }
        click(R.id.btn_chat_call_back) { onCallBackClick() }
        click(R.id.btn_chat_finish) { onFinishClick() }
        // Only the callee gets the accept button. The preview, camera, switch-camera and beauty
        // buttons show only when the business type is video.
        show(R.id.btn_chat_accept, !isCaller)
        show(R.id.btn_chat_preview, businessType.isVideo())
        show(R.id.btn_chat_camera, businessType.isVideo())
        show(R.id.btn_chat_switch_camera, businessType.isVideo())
        show(R.id.btn_chat_beauty, businessType.isVideo())
    }

    /**
     * The action runs on the listener that is set at tap time, not the one set when the view was
     * built. With no listener set, the tap is dropped.
     */
    private fun click(id: Int, action: OnChatClickListener.() -> Unit) =
        findViewById<View>(id).setOnClickListener { chatClickListener?.action() }

    private fun show(id: Int, visible: Boolean) {
        findViewById<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun text(id: Int, text: CharSequence) {
        findViewById<TextView>(id).text = text
    }

    /**
     * The first matching branch wins, so LIVING and END come before role. A caller in PRE sees the
     * calling text, and a callee in PRE sees the video or audio invite text for the business type.
     * The ringing and controls panels never show together. END hides both of them.
     */
    fun updateLinkStatus(status: LinkStatus) {
        linkStatus = status
        show(R.id.ll_chat_ringing, status == LinkStatus.PRE)
        show(R.id.ll_chat_controls, status == LinkStatus.LIVING)
        text(R.id.tv_chat_status, context.getString(when {
            status == LinkStatus.LIVING -> R.string.video_chat_living
            status == LinkStatus.END -> R.string.video_chat_end
            isCaller -> R.string.video_chat_calling
            businessType.isVideo() -> R.string.video_chat_invite_video
            else -> R.string.video_chat_invite_audio
        }))
    }

    /** [config] -1: the callee's camera button is still to be decided; the button shows for video calls. */
    fun updateCameraConfig(status: LinkStatus, config: Long) {
        // The preview button depends only on the status being PRE and the business type being
        // video.
        show(R.id.btn_chat_preview, status == LinkStatus.PRE && businessType.isVideo())
    }

    fun updateCameraStatus(cameraOpen: Boolean, targetCameraOpen: Boolean, isSmallPreview: Boolean, status: LinkStatus) {
        // Selected marks the user's own camera as off, on both the camera and the preview buttons.
        findViewById<View>(R.id.btn_chat_camera).isSelected = !cameraOpen
        findViewById<View>(R.id.btn_chat_preview).isSelected = !cameraOpen
        // The peer's camera-off notice needs a video call, a LIVING status and the peer's camera
        // closed, all three.
        show(R.id.tv_peer_camera_off, businessType.isVideo() && status == LinkStatus.LIVING && !targetCameraOpen)
    }

    fun updateMicStatus(open: Boolean) {
        // Here selected means muted. On the speaker button, selected means on.
        findViewById<View>(R.id.btn_chat_mute).isSelected = !open
    }

    fun updateSpeakerStatus(on: Boolean) {
        findViewById<View>(R.id.btn_chat_speaker).isSelected = on
    }

    fun updateMinimizeIcon(show: Boolean) = show(R.id.btn_chat_minimize, show)

    fun updateTargetUserInfo(info: GirgirUser.UserInfo) = text(R.id.tv_chat_name, info.nickName)

    /** The call's time so far, mm:ss. */
    fun updateStartLiveTime(millis: Long) {
        // Integer division drops the milliseconds, so 125400 ms gives 125 s, shown as 02:05.
        // Minutes do not roll into hours, so 3700 s shows as 61:40.
        val seconds = millis / 1000
        text(R.id.tv_chat_time, String.format("%02d:%02d", seconds / 60, seconds % 60))
    }

    fun updateFreeRemainTime(millis: Long, costType: Int) {
        // A positive value shows whole seconds, so 4500 ms shows "4s". Zero or a negative value
        // clears the tip.
        text(R.id.tv_chat_tips, if (millis > 0) "${millis / 1000}s" else "")
    }

    fun updateIntimacy(intimacy: Int) = text(R.id.tv_chat_tips, "$intimacy")

    fun showCostOrIncome(isPayer: Boolean) = show(R.id.tv_chat_money, isPayer)

    fun showLeftTopMoneyView(money: String) = text(R.id.tv_chat_money, money)

    fun showMakeMoneyText(tips: String) = text(R.id.tv_chat_tips, tips)

    fun showPayUserTips(step: Int) = show(R.id.tv_chat_money, true)

    fun showMatchSucTips() = text(R.id.tv_chat_tips, context.getString(R.string.video_chat_match_success))

    /**
     * An empty list writes an empty string into the tips view.
     */
    fun showRecommendUser(users: List<GirgirUser.UserInfo>) =
        text(R.id.tv_chat_tips, users.joinToString(" ") { it.nickName })

    fun updateFaceMaskProgressViewVisibility(visible: Boolean) = show(R.id.tv_chat_tips, visible)

    fun updateFaceMaskProgressViewStatus(status: FaceMaskDataSource.FaceMaskProgressViewStatus) =
        text(R.id.tv_chat_tips, "${status.seconds}/${status.totalSeconds}")

    fun updateFaceMaskCoverVisibility(visible: Boolean) {
        // Alpha is used rather than visibility, so the big video stays laid out while it is
        // covered.
        findViewById<View>(R.id.fl_big).alpha = if (visible) 0f else 1f
    }

    /**
     * The end view: who ended it ([endLinkType] 2 the peer), the report choice when [triggerReport],
     * and the call back for the paying side.
     */
    fun showChatEndView(isPayer: Boolean, isIncome: Boolean, endLinkType: Int, triggerReport: Boolean, connectId: Long, sourceUid: Int) {
        // The end panel replaces the controls. The ringing panel is left as updateLinkStatus last
        // set it.
        show(R.id.ll_chat_controls, false)
        show(R.id.ll_chat_end, true)
        // Any endLinkType other than 2 gets the plain end title.
        text(R.id.tv_chat_end_title, context.getString(if (endLinkType == 2) R.string.video_chat_end_by_peer else R.string.video_chat_end))
        show(R.id.btn_chat_end_report, triggerReport)
        // Only the paying side gets the call-back button.
        show(R.id.btn_chat_call_back, isPayer)
    }

    /**
     * Removes itself only when its parent is a ViewGroup. A view that is not attached is left as
     * it is.
     */
    fun destroy() {
        (parent as? android.view.ViewGroup)?.removeView(this)
    }
}
