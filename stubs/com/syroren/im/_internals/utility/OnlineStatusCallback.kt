// Stand-in for the Hummer IM SDK (not available): the answer to an online-status query.
package com.syroren.im._internals.utility

import com.syroren.im.Error

interface OnlineStatusCallback<T> {
    fun onSuccess(result: T)
    fun onFailed(error: Error)
}
