/*
 * Caches the user's server-side switches in memory and exposes them as booleans. loadSwitches
 * fills the cache from the getUserSwitches call. setSwitch writes one switch and caches whatever
 * the server echoes back. Reads never go to the server, so any type not yet in the cache reads as
 * open.
 */
package com.dorvarex.girgir.repository

import com.dorvarex.girgir.personal.bean.SwitchBizType
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.dorvarex.girgir.service.request.ServiceRequest
import com.girgir.proto.nano.GirgirUser
import log.Logger

/** The user's common settings switches as the server last gave them (on until loaded). */
object SettingRepository {
    private const val TAG = "SettingRepository"

    /**
     * Keyed by the integer bizType as sent by the server, so types that SwitchBizType has no entry
     * for are still stored.
     */
    private val switches = mutableMapOf<Int, Boolean>()

    /**
     * For example, before any load, isOpen(MATCHMAKER_SEND) is true; after a load that returned it
     * with open false, it is false.
     */
    fun isOpen(bizType: SwitchBizType): Boolean = switches[bizType.value] ?: true

    fun isPersonalityRecommendOpen() = isOpen(SwitchBizType.PERSONALITY_RECOMMEND)

    fun isMatchmakerSendOpen() = isOpen(SwitchBizType.MATCHMAKER_SEND)

    fun isMatchmakerReceiveOpen() = isOpen(SwitchBizType.MATCHMAKER_RECEIVE)

    fun isFaceMaskDatingOpen() = isOpen(SwitchBizType.FACE_MASK_DATING)

    /** Loads every switch; [done] gets whether the server answered. */
    fun loadSwitches(done: (Boolean) -> Unit) {
        val pack = RpcRequest().apply {
            serverName = "girgirUser"
            functionName = "getUserSwitches"
            reqParam = GirgirUser.GetUserSwitchesReq()
        }
        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.GetUserSwitchesResp>() {
            override fun onSuccess(result: GirgirUser.GetUserSwitchesResp) {
                // Entries are merged over the cache, so a type missing from the response keeps its
                // previous value instead of resetting to open.
                result.switches.forEach { switches[it.bizType] = it.open }
                done(true)
            }

            override fun onFail(code: Int, error: String?) {
                Logger.w(TAG, "getUserSwitches failed: $code $error")
                done(false)
            }

            // An exception is reported as code -1 through the same failure path, so done gets
            // false either way.
            override fun onError(error: Exception) = onFail(-1, error.message)
        })
    }

    /** Stores [open] for [bizType]; [done] gets the server's code (0 on success). */
    fun setSwitch(bizType: SwitchBizType, open: Boolean, done: (Int) -> Unit) {
        val pack = RpcRequest().apply {
            serverName = "girgirUser"
            functionName = "setUserSwitch"
            reqParam = GirgirUser.SetUserSwitchReq().apply {
                // The enum's value is sent as the wire bizType, the same key the cache uses.
                userSwitch = GirgirUser.UserSwitch().also { it.bizType = bizType.value; it.open = open }
            }
        }
        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.SetUserSwitchResp>() {
            override fun onSuccess(result: GirgirUser.SetUserSwitchResp) {
                // Only the switch the server echoes is cached. If the response carries none, the
                // cache keeps its old value although done still gets 0.
                result.userSwitch?.let { switches[it.bizType] = it.open }
                done(0)
            }

            override fun onFail(code: Int, error: String?) {
                Logger.w(TAG, "setUserSwitch $bizType failed: $code $error")
                done(code)
            }

            // An exception reaches done as code -1, so callers see a nonzero code both for server
            // refusals and for transport errors.
            override fun onError(error: Exception) = onFail(-1, error.message)
        })
    }
}
