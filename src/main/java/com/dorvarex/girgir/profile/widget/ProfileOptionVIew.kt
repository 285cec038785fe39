/*
 * Opens a bottom sheet of actions for another user when the image is tapped: editing the remark
 * name and toggling block. It takes the target uid and user info from the hosting activity's
 * ProfileViewModel, and the block state from the follow service. Nothing opens on one's own
 * profile or when that service is missing. The block outcome is reported by a toast. A saved
 * remark refreshes the view model's user info.
 */
package com.dorvarex.girgir.profile.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import account.AccountManager
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.widget.dialog.CommonBottomDialog
import com.dorvarex.girgir.framework.widget.onClick
import com.dorvarex.girgir.personal.R
import com.dorvarex.girgir.profile.ProfileViewModel
import com.dorvarex.girgir.profile.api.IFollowService
import com.dorvarex.girgir.repository.UserRepository
import service.ServiceLocator

/** The profile's "more" button: for another user, the remark name, and block or unblock. */
class ProfileOptionVIew @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    init {
        onClick { showOptions() }
    }

    private fun showOptions() {
        // A plain cast: the view must sit in a FragmentActivity, or the tap throws. The activity
        // is also the scope the page's ProfileViewModel lives in.
        val activity = context as FragmentActivity
        // ViewModelProvider with the activity returns that activity's existing instance, so the
        // uid and user info are the ones the page already loaded.
        val viewModel = ViewModelProvider(activity).get(ProfileViewModel::class.java)
        val uid = viewModel.getTargetUid()
        val follows = ServiceLocator.getService(IFollowService::class.java) ?: return
        if (uid == AccountManager.getMyUid()) return
        // Only a value of exactly true counts as blocked. A null (not yet loaded) or false value
        // offers Block.
        val blocked = follows.getBlockStatusData(uid).value == true
        CommonBottomDialog.Builder(activity)
            .addItem(context.getString(R.string.profile_option_remark)) { editRemark(activity, viewModel) }
            .addItem(context.getString(if (blocked) R.string.profile_option_unblock else R.string.profile_option_block)) {
                // Asks for the opposite of the state read when the sheet opened. The returned flag
                // picks the toast: true shows blocked, false shows unblocked.
                follows.block(!blocked, uid, 0L, activity, object : IDataCallback<Boolean> {
                    override fun onDataLoaded(data: Boolean) = ToastUtil.showToast(if (data) R.string.profile_blocked else R.string.profile_unblocked)

                    override fun onDataNotAvailable(error: Int, msg: String?) = ToastUtil.showToast(msg ?: "")
                })
            }
            .build().show()
    }

    /** A remark the server refuses shows its reason; a stored one shows on the page. */
    private fun editRemark(activity: FragmentActivity, viewModel: ProfileViewModel) {
        // Prefills the current remark; if user info has not loaded yet, the field starts empty.
        val input = EditText(activity).apply { setText(viewModel.getUserInfoData().value?.remarkName) }
        // The entry is trimmed before sending, so an all-space entry is sent as an empty remark.
        // The uid is read again from the view model when confirm is pressed, not when the dialog
        // opened.
        AlertDialog.Builder(activity)
            .setTitle(R.string.profile_option_remark)
            .setView(input)
            .setPositiveButton(R.string.confirm) { _, _ ->
                UserRepository.modifyUserRemarkName(viewModel.getTargetUid(), input.text.toString().trim()) { code, text ->
                    if (code == 0) viewModel.refreshUserInfo() else ToastUtil.showToast(text)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
