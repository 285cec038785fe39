/*
 * Suspend lambda that, when run in a coroutine, closes the loading dialog through the chat
 * fragment's hosting activity.
 */
package com.dorvarex.girgir.im.ui.chat

import com.dorvarex.girgir.framework.widget.dialog.dismissLoadingDialog2

import kotlinx.coroutines.CoroutineScope

internal class BuyCardAndResendDismissLoadingAction(private val fragment: ChatFragment) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        dismissLoadingDialog2(fragment.activity)
    }
}
