// Stand-in for the Hummer IM SDK (not available): a request's completion, called at most once.
package com.syroren.im._internals.utility

import com.syroren.im.Error
import com.syroren.im.HMR
import com.syroren.im.model.RequestId

class CompletionCallback(val requestId: RequestId, private val completion: HMR.Completion?) {
    fun onSuccess() = completion?.onSuccess()

    fun onFailed(error: Error) = completion?.onFailed(error)
}
