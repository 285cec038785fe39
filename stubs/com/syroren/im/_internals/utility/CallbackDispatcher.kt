// Stand-in for the Hummer IM SDK (not available): hands an error to a completion on the main thread.
package com.syroren.im._internals.utility

import com.syroren.im.Error
import com.syroren.im._internals.bridge.helper.HummerDispatch

object CallbackDispatcher {
    @JvmStatic
    fun dispatchError(callback: CompletionCallback?, error: Error) {
        HummerDispatch.runOnMainThread { callback?.onFailed(error) }
    }
}
