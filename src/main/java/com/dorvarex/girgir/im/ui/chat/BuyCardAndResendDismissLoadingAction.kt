package com.dorvarex.girgir.im.ui.chat

import com.dorvarex.girgir.framework.widget.dialog.LoadingDialogV2Utils

import kotlinx.coroutines.CoroutineScope

/**
 * Runs as a coroutine step and ignores its scope. It only closes the loading dialog on the
 * fragment's host activity.
 */
internal class BuyCardAndResendDismissLoadingAction(private val fragment: ChatFragment) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        LoadingDialogV2Utils.dismissLoadingDialog2(fragment.activity)
    }
}
