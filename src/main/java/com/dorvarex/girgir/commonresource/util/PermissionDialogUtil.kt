/*
 * Runs runtime-permission requests, optionally preceded by an explanatory dialog, and reports the
 * outcome to one registered Callback. A caller first registers a Callback tied to a
 * FragmentActivity's lifecycle, then calls requestPermissionWithDialog or
 * requestPermissionWithTips. checkPermissions can short-circuit to onSuccess; otherwise the legal
 * dialog or a direct PermissionUtil request runs, and results return through hasPermission and
 * noPermission. callback, lifecycleOwner and pendingTip are shared by all callers, and a
 * preference flag keyed by the first permission gates both checkPermissions and
 * showPermissionLegalDialog.
 */
package com.dorvarex.girgir.commonresource.util

import android.app.Activity
import android.content.pm.PackageManager
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dorvarex.girgir.commonresource.R
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.util.DrawableUtil.Companion.res2String
import com.dorvarex.girgir.framework.util.ToastUtil
import log.Logger
import prefs.PrefStore
import tv.athena.util.ufc9a_2

/**
 * Receives PermissionUtil results only between registerPermissionCallback and
 * unRegisterPermissionCallback, which add and remove it as a listener.
 */
object PermissionDialogUtil : PermissionUtil.OnPermissionResult {

    private const val TAG = "PermissionDialogUtil"

    /**
     * The single receiver of outcomes; while it is null, early successes and PermissionUtil
     * results are dropped without notice.
     */
    private var callback: Callback? = null
    /**
     * Kept so unRegisterPermissionCallback can remove lifecycleObserver from the same lifecycle it
     * was added to.
     */
    private var lifecycleOwner: LifecycleOwner? = null
    /**
     * Toast text shown when permission is refused without never-ask-again, or when the legal
     * dialog is cancelled; blank means no toast.
     */
    private var pendingTip = ""
    /**
     * The first permission name is appended to this prefix to form the preference key.
     */
    private const val KEY_HAS_ACCEPT_DIALOG_PREFIX = "hasAcceptDialog"

    override fun hasPermission(requestCode: Int) {
        Logger.i(TAG, "hasPermission() requestCode: $requestCode")
        callback?.onSuccess()
    }

    /**
     * With neverAskAgain the user only gets onNeverAskAgain and no toast; otherwise onCancel is
     * followed by the pending tip, if any.
     */
    override fun noPermission(requestCode: Int, neverAskAgain: Boolean) {
        Logger.i(TAG, "noPermission() requestCode: $requestCode, neverAskAgain: $neverAskAgain")

        if (neverAskAgain) {
            callback?.onNeverAskAgain()
        } else {
            callback?.onCancel()
            if (pendingTip.isNotBlank()) {
                ToastUtil.showTips(pendingTip)
            }
        }
    }

    /**
     * @param checkAll 是否需要全部权限
     */
    fun requestPermissionWithDialog(
        activity: FragmentActivity,
        permission: Array<String>,
        title: String,
        content: String,
        @StringRes
        cancel: Int = R.string.permission_tips_cancel,
        @StringRes
        confirm: Int = R.string.permission_tips_confirm,
        @StringRes
        noPermissionTip: Int = R.string.permission_tips_toast,
        checkAll: Boolean = false
    ) {
        // True needs both a grant and the stored flag, so a granted permission that was never
        // flagged still goes through the dialog or request.
        if (checkPermissions(permission, checkAll)) {
            callback?.onSuccess()
        } else {
            // With the switch on, the dialog explains first and its confirm starts the request;
            // with it off, the system request starts at once.
            if (isLegalSwitchOn()) {
                showLegalDialog(
                    activity, permission, title, content,
                    if (cancel == 0) "" else cancel.res2String(),
                    if (confirm == 0) "" else confirm.res2String()
                )
            } else {
                requestPermissions(activity, *permission)
            }
        }
        // A resource id of 0 stores an empty string, which suppresses the later toast.
        pendingTip = if (noPermissionTip == 0) "" else noPermissionTip.res2String()
    }

    /**
     * Maps showExplain to showTipDialog and leaves cancel, confirm, tip and checkAll at their
     * defaults.
     */
    fun requestPermissionWithTips(activity: FragmentActivity, vararg permissions: String, @StringRes titleRes: Int, @StringRes explainRes: Int, showExplain: Boolean) =
        requestPermissionWithTips(activity, arrayOf(*permissions), title = titleRes, content = explainRes, showTipDialog = showExplain)

    fun requestPermissionWithTips(
        activity: FragmentActivity,
        permission: Array<String>,
        @StringRes
        title: Int = R.string.camera_permission_titles,
        @StringRes
        content: Int = R.string.storage_permission_explain,
        @StringRes
        cancel: Int = R.string.permission_tips_cancel,
        @StringRes
        confirm: Int = R.string.permission_tips_confirm,
        @StringRes
        noPermissionTip: Int = R.string.permission_tips_toast,
        checkAll: Boolean = false,
        showTipDialog: Boolean = true
    ) {
        if (checkPermissions(permission, checkAll)) {
            callback?.onSuccess()
        } else {
            // showTipDialog false forces the direct system request even when the switch is on.
            if (isLegalSwitchOn() && showTipDialog) {
                showLegalDialog(
                    activity, permission,
                    if (title == 0) "" else title.res2String(),
                    if (content == 0) "" else content.res2String(),
                    if (cancel == 0) "" else cancel.res2String(),
                    if (confirm == 0) "" else confirm.res2String()
                )
                Logger.i(TAG, "permission show legal style")
            } else {
                requestPermissions(activity, *permission)
                Logger.i(TAG, "permission show illegal style")
            }
        }
        pendingTip = if (noPermissionTip == 0) "" else noPermissionTip.res2String()
    }

    /** Dismisses the permission dialogs shown over the top page. */
    fun dismissDialog() {
        (com.dorvarex.girgir.framework.util.ActivityTracker.getTopActivity() as? FragmentActivity)?.supportFragmentManager?.fragments
            ?.filterIsInstance<CommonDialog>()?.forEach { it.dismissAllowingStateLoss() }
    }

    /**
     * Confirm-only dialog, as are the audio, camera and music variants below; the string argument
     * fills the placeholder in the content resource.
     */
    fun showCalendarPermissionDialog(activity: Activity) {
        CommonDialog.Builder()
            .title(R.string.calendar_permission_title.res2String())
            .content(activity.getString(R.string.calendar_permission_content, "有爱"))
            .confirmText(R.string.dynamic_entrance_permission_setting.res2String())
            .confirmListener(object : CommonDialog.Builder.OnConfirmListener {
                override fun onConfirm() {
                    // Opens the permission settings screen; nothing reports back to the registered
                    // Callback.
                    PermissionUtil.gotoPermissionSetting(activity, ufc9a_2.ﶻ)
                }
            })
            .hideCancel(true)
            .build()
            .show(activity)
    }

    fun showAudioPermissionDialog(activity: Activity) {
        CommonDialog.Builder()
            .title(R.string.audio_permission_title.res2String())
            .content(activity.getString(R.string.audio_permission_content, "有爱"))
            .confirmText(R.string.dynamic_entrance_permission_setting.res2String())
            .confirmListener(object : CommonDialog.Builder.OnConfirmListener {
                override fun onConfirm() {
                    PermissionUtil.gotoPermissionSetting(activity, ufc9a_2.ﶻ)
                }
            })
            .hideCancel(true)
            .build()
            .show(activity)
    }

    fun showCameraPermissionDialog(activity: Activity) {
        CommonDialog.Builder()
            .title(R.string.camera_permission_title.res2String())
            .content(activity.getString(R.string.camera_permission_content, "有爱"))
            .confirmText(R.string.dynamic_entrance_permission_setting.res2String())
            .confirmListener(object : CommonDialog.Builder.OnConfirmListener {
                override fun onConfirm() {
                    PermissionUtil.gotoPermissionSetting(activity, ufc9a_2.ﶻ)
                }
            })
            .hideCancel(true)
            .build()
            .show(activity)
    }

    /**
     * 显示音乐权限引导对话框
     * @param activity 当前Activity
     */
    fun showMusicPermissionDialog(activity: Activity) {
        CommonDialog.Builder()
            .title(R.string.music_permission_title.res2String())
            .content(R.string.music_permission_content.res2String())
            .confirmText(R.string.dynamic_entrance_permission_setting.res2String())
            .confirmListener(object : CommonDialog.Builder.OnConfirmListener {
                override fun onConfirm() {
                    PermissionUtil.gotoPermissionSetting(activity, ufc9a_2.ﶻ)
                }
            })
            .hideCancel(true)
            .build()
            .show(activity)
    }

    /**
     * Outcomes of showPermissionLegalDialog, given per call rather than through the shared
     * callback field.
     */
    interface LegalCallback {
        fun onGranted()
        fun onOk()
        fun onCancel()
        fun onFrequency()
    }

    /**
     * @param title 窗口标题
     * @param content 窗口Content内容
     * @param cancel 取消文本
     * @param confirm 确定文本
     */
    fun showPermissionLegalDialog(
        activity: FragmentActivity,
        permission: Array<String>,
        callback: LegalCallback,
        @StringRes
        title: Int,
        @StringRes
        content: Int,
        @StringRes
        cancel: Int = R.string.permission_tips_cancel,
        @StringRes
        confirm: Int = R.string.permission_tips_confirm,
    ) {
        // Unlike checkPermissions, one granted permission is enough and the stored flag is not
        // consulted.
        if (hasAnyPermission(*permission)) {
            Logger.i(TAG, "showPermissionLegalDialog $permission Granted")
            callback.onGranted()
            return
        }

        // onFrequency means the dialog was already shown for this first permission; the caller
        // decides what follows.
        if (hasAcceptedDialog(*permission)) {
            callback.onFrequency()
        } else {
            // The flag is set before the dialog appears, so a cancelled or dismissed dialog is
            // still never shown again for this key.
            markDialogAccepted(*permission)
            CommonDialog.Builder()
                .title(title.res2String())
                .content(content.res2String())
                .cancelText(cancel.res2String())
                .confirmText(confirm.res2String())
                .cancelListener(object : CommonDialog.Builder.OnCancelListener {
                    override fun onCancel() {
                        callback.onCancel()
                    }
                })
                .cancelOnTouchOutside(false)
                .confirmListener(object : CommonDialog.Builder.OnConfirmListener {
                    override fun onConfirm() {
                        // Only reports the confirm; this method never requests the permission, so
                        // the caller must, e.g. through requestPermissions.
                        callback.onOk()
                    }
                })
                .build()
                .show(activity)
        }
    }

    fun hasAnyPermission(vararg permission: String): Boolean {
        for (item in permission) {
            if (ContextCompat.checkSelfPermission(ufc9a_2.ﶻ(), item) == PackageManager.PERMISSION_GRANTED) {
                return true
            }
        }
        return false
    }

    /**
     * 权限已授予且引导弹窗曾经展示过时才返回 true
     */
    fun checkPermissions(permissions: Array<String>, checkAll: Boolean): Boolean {
        // Example: checkAll false and [A, B] with only A granted gives index 1 after the break;
        // checkAll true gives 1, not 2.
        var index = 0
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(ufc9a_2.ﶻ(), permission) == PackageManager.PERMISSION_GRANTED) {
                index++
                if (!checkAll) {
                    break
                }
            }
        }

        // For an empty array, checkAll true yields 0 == 0 and thus true, while checkAll false
        // yields false.
        val hasPermission = if (checkAll) index == permissions.size else index > 0
        val hasAccepted = hasAcceptedDialog(*permissions)
        // Only the granted-and-flagged case returns true; both other branches return false.
        return if (hasPermission && hasAccepted) {
            true
        } else if (!hasPermission) {
            false
        } else {
            false
        }
    }

    /**
     * Results reach the shared callback field, not a parameter, so a Callback must be registered
     * beforehand.
     */
    fun showLegalDialog(
        activity: FragmentActivity,
        permissions: Array<String>,
        title: String,
        content: String,
        cancel: String,
        confirm: String
    ) {

        CommonDialog.Builder()
            .title(title)
            .content(content)
            .cancelText(cancel)
            .confirmText(confirm)
            .cancelListener(object : CommonDialog.Builder.OnCancelListener {
                override fun onCancel() {
                    // Cancelling here makes no system request, so the toast is shown from this
                    // point instead of from noPermission.
                    callback?.onCancel()
                    if (pendingTip.isNotBlank()) {
                        ToastUtil.showTips(pendingTip)
                    }
                }
            })
            .cancelOnTouchOutside(false)
            .confirmListener(object : CommonDialog.Builder.OnConfirmListener {
                override fun onConfirm() {
                    // Starts the system request; its result comes back later through hasPermission
                    // or noPermission.
                    requestPermissions(activity, *permissions)
                }
            })
            .build()
            .show(activity)
    }

    fun checkPermission(activity: FragmentActivity?, permission: String): Boolean {

        return ContextCompat.checkSelfPermission(ufc9a_2.ﶻ(), permission) == PackageManager.PERMISSION_GRANTED
    }


    fun registerPermissionCallback(owner: FragmentActivity, callback: Callback) {
        //确保只有在Activity未销毁的情况下才注册回调
        if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) {
            return
        }
        Logger.i(TAG, "registerPermissionCallback()")

        // Clears any previous registration so the old observer and PermissionUtil listener are not
        // left attached.
        unRegisterPermissionCallback()

        this.callback = callback
        this.lifecycleOwner = owner
        val lifecycleRef = owner.lifecycle
        lifecycleRef?.addObserver(lifecycleObserver)
        PermissionUtil.getInstance().addListener(this)
    }

    fun registerPermissionCallback2(owner: FragmentActivity, callback: Callback) = registerPermissionCallback(owner, callback)

    /**
     * Clears the registration when the owning activity is destroyed, releasing the callback and
     * the owner reference.
     */
    private var lifecycleObserver = LifecycleEventObserver { source, event ->
        if (event == Lifecycle.Event.ON_DESTROY) {
            Logger.i(TAG, "lifecycle -> unRegisterPermissionCallback()")
            unRegisterPermissionCallback()
        }
    }

    fun unRegisterPermissionCallback() {
        Logger.i(TAG, "unRegisterPermissionCallback()")

        callback = null
        val lifecycleRef = lifecycleOwner?.lifecycle
        lifecycleRef?.removeObserver(lifecycleObserver)
        lifecycleOwner = null

        // After this, PermissionUtil results no longer reach hasPermission or noPermission.
        PermissionUtil.getInstance().removeListener(this)
    }

    fun requestPermissions(activity: FragmentActivity, vararg permissions: String) {
        // The flag is set before the request, so later checkPermissions calls can return true once
        // the permission is granted.
        markDialogAccepted(*permissions)
        // A fixed request code 100222 is used for every request; hasPermission and noPermission
        // only log it.
        PermissionUtil.getInstance().requestPermissions(activity, 100222, *permissions)
    }

    /**
     * Outcomes of the request flows; exactly one method is called per completed flow, if a
     * Callback is registered.
     */
    interface Callback {
        fun onSuccess()
        fun onCancel()
        fun onNeverAskAgain()
    }

    fun hasAcceptedDialog(vararg permission: String): Boolean {

        // Only permission[0] forms the key, so an empty array throws; a missing key or a null
        // default store gives false.
        return PrefStore.getDefault()?.getBoolean(KEY_HAS_ACCEPT_DIALOG_PREFIX + permission[0], false) ?: false
    }

    /**
     * Chooses between showing the explanatory dialog first and going straight to the system
     * request.
     */
    fun isLegalSwitchOn() = AppConfigV2.getBoolean(AppConfigKey.PERMISSION_LEGAL_SWITCH)

    fun markDialogAccepted(vararg permission: String) {

        // Writes only the key for permission[0]; the other permissions in the array are not
        // flagged.
        PrefStore.getDefault()?.putBoolean(KEY_HAS_ACCEPT_DIALOG_PREFIX + permission[0], true)
    }
}
