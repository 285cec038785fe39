/*
 * Builds and shows the hang-up confirmation dialog with its texts and wires its two buttons to the
 * supplied stop action and to the link's close flag.
 */
package com.duowan.voice.videochat.link.back

import androidx.fragment.app.FragmentActivity
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.link.LinkViewModel

/** Asks before hanging up: confirming runs [stop], cancelling keeps the call. */
class ShowBackPressTipsDialog(
    private val activity: FragmentActivity,
    private val viewModel: LinkViewModel,
    private val stop: () -> Unit
) {
    /**
     * The argument is not read, and each call builds and shows a new dialog.
     */
    fun action(any: Any?) {
        CommonDialog.Builder()
            .content(activity.getString(R.string.video_chat_hangup_confirm))
            .confirmText(activity.getString(R.string.video_chat_hangup))
            .cancelText(activity.getString(R.string.video_chat_hangup_cancel))
            .confirmListener(object : CommonDialog.Builder.OnConfirmListener {
                override fun onConfirm() = stop()
            })
            .cancelListener(object : CommonDialog.Builder.OnCancelListener {
                override fun onCancel() {
                    // Putting closeLinkData back to false withdraws the close request, so the call
                    // goes on; with no link data source nothing is changed.
                    viewModel.linkDataSource?.closeLinkData?.value = false
                }
            })
            .build().show(activity)
    }
}
