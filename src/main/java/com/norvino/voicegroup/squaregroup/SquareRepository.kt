package com.norvino.voicegroup.squaregroup

import com.duowan.voice.family.protocol.service.FamilySvcSquare
import com.irpcservice.RPCParam
import com.norvino.voicegroup.VoiceGroupManager
import com.norvino.voicegroup.service.VoiceGroupService
import log.Logger

/** The group square's data of the logged-in user. */
object SquareRepository {
    /** The group ids the user joined, as the square last showed them. */
    val joinedGroupIds = HashSet<String>()

    fun onLogout() = joinedGroupIds.clear()

    /** The square's banners and notices from the server; null when the call fails. */
    fun getSquareInfo(callback: (FamilySvcSquare.GetSquareInfoResp?) -> Unit) {
        val req = FamilySvcSquare.GetSquareInfoReq.newBuilder().setBaseReq(VoiceGroupManager.buildBaseReq()).build()
        val param = RPCParam.Builder("familySvcSquare").setFuncName("getSquareInfo").setProtoData(req.toByteArray()).build()
        VoiceGroupService.rpcService?.rpc(param, { _, _, msg -> callback(FamilySvcSquare.GetSquareInfoResp.parseFrom(msg.body.data)) },
            { _, _, code, _ -> Logger.info("SquareRepository", "getSquareInfo failed $code").also { callback(null) } })
            ?: callback(null)
    }
}
