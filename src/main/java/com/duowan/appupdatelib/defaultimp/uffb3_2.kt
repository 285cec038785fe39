/*
 * Every dialog comes from a fresh AlertDialog.Builder on ActivityTracker's current activity, and
 * nothing is shown when there is none. The three offer dialogs share offerUpdate and differ only
 * in the force flag. Their "update now" hands the entity back to the helper's startDownload with
 * isWifiOnly false. The downloaded-file prompt installs through InstallApk instead. A forced
 * dialog gets no "later" button and cannot be closed with back or an outside tap.
 */
package com.duowan.appupdatelib.defaultimp

import android.app.AlertDialog
import com.dorvarex.girgir.R
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.duowan.appupdatelib.bean.UpdateEntity
import com.duowan.appupdatelib.listener.IUpdateDialog
import com.duowan.appupdatelib.listener.IUpdateHelper
import com.duowan.appupdatelib.utils.InstallApk
import java.io.File

/**
 * The default update dialogs, over the app's top activity (none when no activity is open). A
 * forced update's dialog cannot be put off.
 */
class uffb3_2 : IUpdateDialog {

    /**
     * This is the only entry point that passes force as true.
     */
    override fun showForceDialog(updateEntity: UpdateEntity, updateHelper: IUpdateHelper) =
        offerUpdate(updateEntity, updateHelper, true)

    override fun showAutoUpdateDialog(updateEntity: UpdateEntity, updateHelper: IUpdateHelper) =
        offerUpdate(updateEntity, updateHelper, false)

    override fun showManualUpdateDialog(updateEntity: UpdateEntity, updateHelper: IUpdateHelper) =
        offerUpdate(updateEntity, updateHelper, false)

    /**
     * The OK button only closes the dialog, and the helper is not used.
     */
    override fun showNoUpdateDialog(updateHelper: IUpdateHelper) {
        builder()?.setMessage(R.string.update_no_new_version)?.setPositiveButton(android.R.string.ok, null)?.show()
    }

    override fun showIsDownloading(updateHelper: IUpdateHelper) {
        builder()?.setMessage(R.string.update_downloading)?.setPositiveButton(android.R.string.ok, null)?.show()
    }

    /**
     * The force flag here comes from the caller, not from updateEntity.isForce.
     */
    override fun fileExsitsPrompt(updateEntity: UpdateEntity, file: File, isForce: Boolean) {
        val builder = builder() ?: return
        builder.setTitle(builder.context.getString(R.string.update_found_new_version, updateEntity.ver))
            .setMessage(R.string.update_downloaded)
            .setPositiveButton(R.string.update_install_now) { _, _ -> InstallApk.installApp(file, null) }
        // With no negative button and setCancelable false, the install button is the only way to
        // close a forced prompt.
        if (!isForce) builder.setNegativeButton(R.string.update_later, null)
        builder.setCancelable(!isForce).show()
    }

    /** The new version and its notes; "update now" downloads it whatever the network. */
    private fun offerUpdate(updateEntity: UpdateEntity, updateHelper: IUpdateHelper, force: Boolean) {
        // With no activity open, the offer is dropped without a download and without any call back
        // to the helper.
        val builder = builder() ?: return
        builder.setTitle(builder.context.getString(R.string.update_found_new_version, updateEntity.ver))
            .setMessage(updateEntity.content)
            .setPositiveButton(R.string.update_now) { _, _ -> updateHelper.startDownload(updateEntity, false) }
        if (!force) builder.setNegativeButton(R.string.update_later, null)
        builder.setCancelable(!force).show()
    }

    /**
     * A new builder is made on each call and no dialog is kept, so repeated calls can stack
     * dialogs over one another.
     */
    private fun builder(): AlertDialog.Builder? = ActivityTracker.getCurrentActivity()?.let { AlertDialog.Builder(it) }
}
