/*
 * Requests runtime permissions for an activity and reports the result to every registered listener
 * along with its request code. requestPermissions answers at once when all permissions are already
 * granted. Otherwise it sends the request through a RequestFragment attached under TAG, and that
 * fragment's result callback hands the arrays back to the shared instance. Listeners hear every
 * request, so each must filter on requestCode.
 */
package com.dorvarex.girgir.commonresource.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Asks the system for permissions through a headless fragment and tells every listener the
 * answer. Permissions already granted are answered at once.
 */
class PermissionUtil private constructor() {

    interface OnPermissionResult {
        fun hasPermission(requestCode: Int)

        fun noPermission(requestCode: Int, neverAskAgain: Boolean)
    }

    /**
     * A copy-on-write set ignores duplicate listeners and iterates over a snapshot, so a listener
     * that removes itself from inside its callback does not disturb the loop.
     */
    private val listeners = CopyOnWriteArraySet<OnPermissionResult>()

    fun addListener(listener: OnPermissionResult) {
        listeners.add(listener)
    }

    fun removeListener(listener: OnPermissionResult) {
        listeners.remove(listener)
    }

    fun requestPermissions(activity: FragmentActivity, requestCode: Int, vararg permissions: String) {
        // With no permissions given, all() is true and listeners hear hasPermission.
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            listeners.forEach { it.hasPermission(requestCode) }
            return
        }
        val fm = activity.supportFragmentManager
        // Reuses the fragment left from an earlier request. commitNow attaches a new one before
        // the request is made, since a fragment not attached to its activity cannot request
        // permissions.
        val fragment = fm.findFragmentByTag(TAG) as? RequestFragment
            ?: RequestFragment().also { fm.beginTransaction().add(it, TAG).commitNow() }
        @Suppress("DEPRECATION")
        fragment.requestPermissions(arrayOf(*permissions), requestCode)
    }

    /**
     * A refusal counts as never-ask-again when the system would no longer show its dialog.
     */
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A permission with no matching grant result counts as denied.
        val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        // An empty result (the system cancelled the request) goes to the else branch; with nothing
        // denied, neverAskAgain is false.
        if (permissions.isNotEmpty() && denied.isEmpty()) {
            listeners.forEach { it.hasPermission(requestCode) }
        } else {
            // Example: CAMERA denied after the user chose not to be asked again makes
            // shouldShowRequestPermissionRationale false, so neverAskAgain is true.
            val neverAskAgain = denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
            listeners.forEach { it.noPermission(requestCode, neverAskAgain) }
        }
    }

    class RequestFragment : Fragment() {
        @Deprecated("Deprecated in Java")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            // Forwards to the singleton with the fragment's host activity, which the rationale
            // check needs.
            getInstance().onRequestPermissionsResult(requireActivity(), requestCode, permissions, grantResults)
        }
    }

    companion object {
        private const val TAG = "PermissionUtil"
        private val instance = PermissionUtil()

        @JvmStatic
        fun getInstance(): PermissionUtil = instance

        /** Opens the app's page in the system settings. */
        @JvmStatic
        fun gotoPermissionSetting(activity: Activity, context: Context) {
            // The activity starts the settings page; the package name comes from context.
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            )
        }
    }
}
