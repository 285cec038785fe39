/*
 * Each test runs PermissionDialogUtil's camera request from the login screen. A coroutine
 * registers a PermissionContinuationCallback holding its continuation, then asks for the
 * permission, which shows a CommonDialog tagged "CommonDialog". Tapping confirm makes the activity
 * request the permission. The test then answers through onRequestPermissionsResult, and the
 * callback resumes the coroutine with a Permission value. Dispatchers.Unconfined runs the
 * coroutine at once on the test thread, so the dialog exists as soon as request returns.
 */
package com.dorvarex.girgir.commonresource

import android.Manifest
import android.content.pm.PackageManager
import androidx.fragment.app.FragmentActivity
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.commonresource.util.Permission
import com.dorvarex.girgir.commonresource.util.PermissionContinuationCallback
import com.dorvarex.girgir.commonresource.util.PermissionDialogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * getCompleted, used to read each answer without waiting, is an experimental coroutines call. It
 * throws if the caller has not been resumed yet.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class PermissionDialogTest {

    private val camera = Manifest.permission.CAMERA

    @After
    fun end() = StartTest.endConnection()

    /** A caller waiting for the camera permission, asked with its explanation dialog. */
    private fun request(activity: FragmentActivity): Deferred<Permission> = CoroutineScope(Dispatchers.Unconfined).async {
        // The coroutine stays suspended until the registered callback resumes it. The callback is
        // registered before the request, so the answer has somewhere to go.
        suspendCancellableCoroutine { waiting ->
            PermissionDialogUtil.registerPermissionCallback(activity, PermissionContinuationCallback().apply { continuation = waiting })
            PermissionDialogUtil.requestPermissionWithDialog(activity, arrayOf(camera), "是否允许有爱使用相机", "用于拍摄照片")
        }
    }

    /**
     * The idle commits the pending fragment transaction. The cast throws if no dialog was shown.
     */
    private fun dialog(activity: FragmentActivity): CommonDialog {
        ShadowLooper.idleMainLooper()
        return activity.supportFragmentManager.findFragmentByTag("CommonDialog") as CommonDialog
    }

    /** Confirms the dialog, and the system answers the request it makes: [granted] or not. */
    private fun confirm(activity: FragmentActivity, granted: Boolean) {
        dialog(activity).confirmView!!.performClick()
        // Robolectric records the request made by the confirm tap, including its request code and
        // permissions, but does not answer it.
        val request = shadowOf(activity).lastRequestedPermission
        // On a grant, the permission is granted in the shadow application before the result is
        // delivered. That way any later check of the permission sees it granted.
        if (granted) shadowOf(activity.application).grantPermissions(camera)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // There is one result, matching the single requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun theExplanationDialogShowsItsTextsAndAGrantResumesTheCaller() {
        val activity = StartTest.launch() as FragmentActivity
        val waiting = request(activity)
        val dialog = dialog(activity)
        assertEquals(listOf("是否允许有爱使用相机", "用于拍摄照片", "取消", "去开启"),
            listOf(dialog.titleView, dialog.contentView, dialog.cancelView, dialog.confirmView).map { it!!.text.toString() })

        confirm(activity, granted = true)
        // Confirming removes the dialog from its fragment manager.
        assertFalse(dialog.isAdded)
        assertEquals(Permission.GRANT, waiting.getCompleted())
    }

    @Test
    fun cancelAndBothRefusalsResumeTheCallerWithTheirAnswer() {
        val activity = StartTest.launch() as FragmentActivity
        val cancelled = request(activity)
        // Cancel answers without any system request being made.
        dialog(activity).cancelView!!.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(Permission.CANCEL, cancelled.getCompleted())
        assertEquals("未获得权限，该功能无法使用", ShadowToast.getTextOfLatestToast())

        // A refusal the system will not ask again (no rationale to show) is never-ask-again.
        val never = request(activity)
        confirm(activity, granted = false)
        assertEquals(Permission.NEVER_ASK, never.getCompleted())

        // With a rationale to show, a denial counts as an ordinary refusal and gives CANCEL.
        // Without one, the earlier denial gave NEVER_ASK.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(camera, true)
        val refused = request(activity)
        confirm(activity, granted = false)
        assertEquals(Permission.CANCEL, refused.getCompleted())
    }
}
