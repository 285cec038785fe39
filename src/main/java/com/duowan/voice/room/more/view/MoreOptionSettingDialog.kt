/*
 * Builds the room's more-options sheet. setData turns the role and state flags into an ordered
 * list of label and action pairs, show renders the labels, and a tap runs the matching action on
 * the listener. setData must be called before show, or the sheet is empty. updateSoundState and
 * updateCameraState just close the sheet, so the next setData shows fresh labels.
 */
package com.duowan.voice.room.more.view

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.BusinessType

/** The room's "more" sheet: the options the user's role allows, each told to the listener. */
class MoreOptionSettingDialog {
    interface MoreOptionClickListener {
        fun onBeautyClick()
        fun onCameraClick()
        fun onSoundClick()
        fun onBannedListClick()
        fun showManagersDialog()
        fun onRoomSettingClick()
        fun onModeChangeClick()
        fun onRoomLockToggleClick()
        fun oprUserMic(targetLinkStatus: Boolean)
    }

    private var listener: MoreOptionClickListener? = null
    /**
     * Each pair holds a string resource and the listener call it triggers; the list order is the
     * item order.
     */
    private var options: List<Pair<Int, (MoreOptionClickListener) -> Unit>> = emptyList()
    private var dialog: AlertDialog? = null

    fun setData(isLocked: Boolean, isOnMic: Boolean, isManager: Boolean, isRoomOwner: Boolean, businessType: BusinessType,
                isVideoOpen: Boolean, isMicOpen: Boolean, isSoundOn: Boolean, isLinking: Boolean, joinMicMode: Int) {
        // Owners also get every manager option.
        val manage = isManager || isRoomOwner
        // takeIf drops an option whose condition fails, while the sound and mic items are always
        // present. Example: a plain user on the mic who is not linking gets only the sound item
        // and the leave-mic item.
        options = listOfNotNull(
            (R.string.more_beauty to { l: MoreOptionClickListener -> l.onBeautyClick() }).takeIf { isLinking && businessType.isVideo() },
            (R.string.more_camera to { l: MoreOptionClickListener -> l.onCameraClick() }).takeIf { isLinking && businessType.isVideo() },
            (if (isSoundOn) R.string.more_sound_off else R.string.more_sound_on) to { l: MoreOptionClickListener -> l.onSoundClick() },
            (R.string.more_room_setting to { l: MoreOptionClickListener -> l.onRoomSettingClick() }).takeIf { manage },
            (R.string.more_room_mode to { l: MoreOptionClickListener -> l.onModeChangeClick() }).takeIf { manage },
            ((if (isLocked) R.string.more_unlock_room else R.string.more_lock_room) to { l: MoreOptionClickListener -> l.onRoomLockToggleClick() }).takeIf { manage },
            (R.string.more_banned_list to { l: MoreOptionClickListener -> l.onBannedListClick() }).takeIf { manage },
            (R.string.more_managers to { l: MoreOptionClickListener -> l.showManagersDialog() }).takeIf { isRoomOwner },
            (if (isOnMic) R.string.more_down_mic else R.string.more_up_mic) to { l: MoreOptionClickListener -> l.oprUserMic(!isOnMic) }
        )
    }

    /**
     * Returns this dialog for chaining.
     */
    fun setListener(listener: MoreOptionClickListener?) = apply { this.listener = listener }

    fun show(activity: Activity) {
        // which indexes options, so it matches the labels built from the same list.
        dialog = AlertDialog.Builder(activity)
            .setItems(options.map { activity.getString(it.first) }.toTypedArray()) { _, which -> listener?.let { options[which].second(it) } }
            .show()
    }

    /** The sheet closes on a tap and shows the new state when it opens again. */
    fun updateSoundState(isSoundOn: Boolean) = dismiss()

    fun updateCameraState(isVideoOpen: Boolean) = dismiss()

    fun dismiss() {
        // Does nothing before show.
        dialog?.dismiss()
    }
}
