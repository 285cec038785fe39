/*
 * Builds the detail dialog of one activity. newInstance stores the id in the arguments, and
 * onCreateDialog looks that id up in the activity-scoped BannerDataSource the banner already
 * filled. The dialog shows the activity's name and loads its detailUrl in a WebView.
 */
package com.duowan.voice.room.banner.view

import android.app.Dialog
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.duowan.voice.room.banner.BannerDataSource
import com.duowan.voice.videochat.R

/** An activity's detail page, opened from the room's activity banner. */
class ActivityBannerDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // An unknown id, or infos that are not loaded yet, give null: the dialog then has no title
        // and a blank page.
        val activity = ViewModelProvider(requireActivity())[BannerDataSource::class.java].findActivity(requireArguments().getInt(KEY_ID))
        val page = WebView(requireContext()).apply { activity?.optString("detailUrl")?.takeIf { it.isNotEmpty() }?.let(::loadUrl) }
        return AlertDialog.Builder(requireContext())
            .setTitle(activity?.optString("name"))
            .setView(page)
            .setPositiveButton(R.string.room_password_confirm, null)
            .create()
    }

    /** Shows over [activity] (on its main thread). */
    fun show(activity: FragmentActivity) = activity.runOnUiThread { show(activity.supportFragmentManager, TAG) }

    companion object {
        private const val TAG = "ActivityBannerDialog"
        private const val KEY_ID = "activityId"

        /**
         * Keeping the id in the arguments lets it survive the dialog's recreation;
         * requireArguments throws for a dialog built any other way.
         */
        fun newInstance(activityId: Int) = ActivityBannerDialog().apply { arguments = Bundle().apply { putInt(KEY_ID, activityId) } }
    }
}
