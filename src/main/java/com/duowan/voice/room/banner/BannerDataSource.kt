package com.duowan.voice.room.banner

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.duowan.voice.zeus.ZeusSession
import com.girgir.proto.nano.GirgirLiveplay
import log.Logger
import org.json.JSONArray
import org.json.JSONObject

/** The room's activities: the banner page to show, the infos the page reads, and its window notices. */
class BannerDataSource : ViewModel() {
    private val banner = SafeLiveData<String>()
    private val activityInfos = SafeLiveData<String>()
    private val windowNotice = SafeLiveData<String>()

    /** The banner page's URL (empty for none). */
    fun getActivityBanner(): LiveData<String> = banner

    /** The activities as a JSON array. */
    fun getActivityInfos(): LiveData<String> = activityInfos

    fun getActivityWindowNotice(): LiveData<String> = windowNotice

    /** Activity [activityId] of the room. */
    fun findActivity(activityId: Int): JSONObject? = JSONArray(activityInfos.value ?: "[]").let { list ->
        (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.optInt("activityId") == activityId }
    }

    /** Loads the room's activities again. */
    fun refresh() {
        val request = RpcRequest().apply {
            setServerName("girgirLiveplay")
            setFunctionName("getRoomActivities")
            setReqParam(GirgirLiveplay.GetRoomActivitiesReq().also { it.sid = ZeusSession.sid })
        }
        GirGirRpcService.request<GirgirLiveplay.GetRoomActivitiesResp>(request, GirgirLiveplay.GetRoomActivitiesResp::class.java, {
            activityInfos.safeSetValue(it.activityInfos)
            banner.safeSetValue(it.url)
        }, { code, desc -> Logger.info(TAG, "getRoomActivities $code $desc") }, { Logger.info(TAG, "getRoomActivities ${it.message}") })
    }

    private companion object {
        const val TAG = "BannerDataSource"
    }
}

val com.duowan.voice.room.banner.view.BannerView.ABBannerView get() = getABBannerView()
