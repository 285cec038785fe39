package com.norvino.voicegroup.service

import com.irpcservice.IRPCService

/** The voice groups' calls to the server go over this transport. */
object VoiceGroupService {
    var rpcService: IRPCService? = null
        private set

    fun init(rpcService: IRPCService) {
        this.rpcService = rpcService
    }
}
