/*
 * Handles the cancel button of the process-error dialog. It sends the user to the home tab and
 * then sends an analytics event, and each step is skipped if its service is not registered.
 */
package com.dorvarex.girgir.im.data.remote

import android.app.Activity
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.framework.dataconfig.data.FragmentTab
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.home.api.IHomeService
import service.ServiceLocator

internal class ProcessErrorCancelListener(private val activity: Activity) :
    CommonDialog.Builder.OnCancelListener {
    override fun onCancel() {
        ServiceLocator.get(IHomeService::class.java)
            ?.navigateToHome(activity, tab = FragmentTab.HOME.value)
        ServiceLocator.get(IHiido::class.java)?.sendEvent("57012", "0002")
    }
}
