/*
 * Forwards a digit-group unsubscribe failure to the caller's listener, split into the Code's value
 * and description; a null listener ignores it.
 */
package com.lorranex.turnover.service

import com.irpcservice.Code
import com.irpcservice.IRPCService
import com.lorranex.turnover.protocol.service.ISubFailed

internal class UnsubscribeDigitFailedWrapper(val failed: ISubFailed?): IRPCService.ISubFailed{
    override fun onCallback(seqId: Long, code: Code?, info: String?) {
        failed?.onCallback(seqId,code!!.value,code.desc,info)
    }
}
