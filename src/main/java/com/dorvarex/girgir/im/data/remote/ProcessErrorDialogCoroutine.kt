/*
 * Shows the dialog that follows a process error on the top live activity and wires in the cancel
 * and confirm listeners. The shared strike-up flag and the refresh-after-home config together
 * choose the texts and whether the cancel button appears. The same flag and config value are
 * passed to the confirm listener, so the route it takes matches the text shown.
 */
package com.dorvarex.girgir.im.data.remote

import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.commonresource.util.ResourceStrings
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.R
import kotlin.jvm.internal.Ref
import log.Logger
import service.ServiceLocator

internal class ProcessErrorDialogCoroutine(
    private val source: IMRemoteDataSource,
    private val hasStrikeUpV3Num: Ref.BooleanRef
) {
    suspend operator fun invoke() {
        // With no live activity there is nothing to show on, so the method returns before logging,
        // sending the event or building the dialog.
        val ctx = ActivityTracker.notDestroyedTopActivity() ?: return
        Logger.d(source.TAG, "30009 getNotDestroyedTopActivity:${ctx}")
        ServiceLocator.get(IHiido::class.java)?.sendEvent("57012", "0001")
        // Read once and reused for cancel visibility, the confirm text and the confirm listener.
        // When it is false, the cancel button is hidden.
        val refreshAfterSelect = AppConfigV2.get(AppConfigKey.REFRESH_AFTER_TO_HOME)
        CommonDialog.Builder()
            .content(
                ResourceStrings.getString(
                    when {
                        hasStrikeUpV3Num.element -> R.string.msg_fail_back_to_strike_up_title
                        else -> R.string.msg_fail_recommend_user_content
                    }
                )
            )
            .hideCancel(!refreshAfterSelect)
            .cancelText(ResourceStrings.getString(R.string.msg_fail_back_to_home))
            .cancelListener(ProcessErrorCancelListener(ctx))
            .confirmText(
                ResourceStrings.getString(
                    when {
                        hasStrikeUpV3Num.element -> R.string.msg_fail_back_to_strike_up
                        // The strike-up flag wins over the config. Flag false and config true
                        // gives the refresh home text, and both false gives the plain home text.
                        refreshAfterSelect -> R.string.msg_fail_back_to_home_refresh
                        else -> R.string.msg_fail_back_to_home
                    }
                )
            )
            .confirmListener(
                ProcessErrorConfirmListener(
                    source,
                    refreshAfterSelect,
                    hasStrikeUpV3Num,
                    ctx
                )
            )
            .build()
            .show(ctx)
    }
}
