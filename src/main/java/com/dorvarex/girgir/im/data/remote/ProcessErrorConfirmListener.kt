/*
 * Handles the confirm button of the process-error dialog. It sends the user either to the
 * exclusive recommend screen or to the home tab, then sends an analytics event whose last argument
 * records which of the two was taken.
 */
package com.dorvarex.girgir.im.data.remote

import android.app.Activity
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.framework.dataconfig.data.FragmentTab
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.home.api.IHomeService
import kotlin.jvm.internal.Ref
import log.Logger
import service.ServiceLocator

internal class ProcessErrorConfirmListener(
    private val source: IMRemoteDataSource,
    private val refreshAfterSelect: Boolean,
    private val hasStrikeUpV3Num: Ref.BooleanRef,
    private val activity: Activity
) : CommonDialog.Builder.OnConfirmListener {
    override fun onConfirm() {
        Logger.d(source.TAG, "30009 onConfirm $refreshAfterSelect")
        when {
            // The flag is read when the button is pressed, not when the listener was built, so a
            // change made to the shared ref in between decides the route.
            hasStrikeUpV3Num.element -> ServiceLocator.get(IHomeService::class.java)
                ?.gotoExclusiveRecommend(1001)
            else -> ServiceLocator.get(IHomeService::class.java)
                ?.navigateToHome(activity, tab = FragmentTab.HOME.value, refresh = refreshAfterSelect)
        }
        ServiceLocator.get(IHiido::class.java)
            ?.sendEvent(
                "57012", "0002",
                when {
                    // This must use the same condition as the navigation above so that the
                    // reported value matches the route: "1" for the recommend screen, "2" for
                    // home.
                    hasStrikeUpV3Num.element -> "1"
                    else -> "2"
                }
            )
    }

}
