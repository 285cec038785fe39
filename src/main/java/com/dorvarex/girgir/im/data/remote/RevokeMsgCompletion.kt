/*
 * Adapts the IM library's completion for a message revoke to two optional callbacks. It logs each
 * outcome and passes back the msg it was built with, and a null callback means only the log runs.
 */
package com.dorvarex.girgir.im.data.remote

import com.dorvarex.girgir.im.data.entity.Msg
import com.syroren.im.Error
import com.syroren.im.HMR
import log.Logger

class RevokeMsgCompletion(
    private val source: IMRemoteDataSource,
    private val sucessCallback: ((msg: Msg) -> Unit)?,
    private val msg: Msg,
    private val failCallback: ((error: Error, msg: Msg) -> Unit)?
) : HMR.Completion {
    override fun onFailed(err: Error) {
        Logger.d(source.TAG, "onRevokeErr $err")
        failCallback?.invoke(err, msg)
    }

    override fun onSuccess() {
        Logger.d(source.TAG, "onRevokeSuc")
        sucessCallback?.invoke(msg)
    }
}
