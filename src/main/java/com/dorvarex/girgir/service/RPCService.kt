package com.dorvarex.girgir.service

import com.dorvarex.girgir.framework.util.VersionInfoHelper
import com.irpcservice.LocalRPCService
import event.ConnectStatusEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import log.Logger
import service.ServiceLocator
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly
import tv.athena.livesdk.repo.LiveSdkRepo
import tv.athena.service.api.ConnectStatus
import tv.athena.service.api.hide.IService

/**
 * The long-connection RPC service: [initService] starts [service] over [transport] with the common
 * headers and opens the connection, over which the live SDK's requests (LiveSdkRepo) go too;
 * [svcStatusFlow] follows the connection's status.
 */
class RPCService(private val service: IService, private val transport: LocalRPCService) : IRPCService {

    private val status = MutableStateFlow(ConnectStatus.UNKNOWN)

    override val svcStatusFlow: StateFlow<ConnectStatus> = status

    override fun initService() {
        Sly.subscribe(this)
        val headers = ServiceLocator.find(ICommonHeader::class.java)?.getCommonHeader() ?: emptyMap()
        service.start(0L, VersionInfoHelper.localVersionName, "", 0, headers, emptyMap(), 0)
        LiveSdkRepo.setHeadersProvider { HashMap(headers) }
        LiveSdkRepo.setRpcService(transport)
        transport.connect()
    }

    /** The transport talks to the server in this process, so it has no host name to look up. */
    override fun initGSLBInstance() {
        Logger.info(TAG, "initGSLBInstance: in-process server, nothing to resolve")
    }

    @MessageBinding(scheduler = 1)
    fun onConnectStatus(event: ConnectStatusEvent) {
        status.value = event.status
    }

    companion object {
        private const val TAG = "RPCService"
    }
}
