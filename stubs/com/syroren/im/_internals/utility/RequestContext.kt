// Stand-in for the Hummer IM SDK (not available): the login request in force; a logout ends it.
package com.syroren.im._internals.utility

import com.syroren.im.model.RequestId

object RequestContext {
    @JvmField
    var current: RequestId? = null

    @JvmStatic
    fun isValid(requestId: RequestId) = current == requestId
}
