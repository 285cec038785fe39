/*
 * Forwards a string-group unsubscribe success, with its sequence id and info, to the caller's
 * listener if one was given.
 */
package com.lorranex.turnover.service

import com.irpcservice.IRPCService
import com.lorranex.turnover.protocol.service.ISubSuccess

internal class UnsubscribeStrSuccessWrapper(val success: ISubSuccess?): IRPCService.ISubSuccess{
    override fun onCallback(seqId: Long, info: String?) {
        success?.onCallback(seqId,info)
    }
}
