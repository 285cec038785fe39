package com.duowan.voice.room.roominfo

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.duowan.voice.room.entity.ChannelInfoWithLiveBzType
import com.duowan.voice.room.operate.OpJoinRoom
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.ChatParams
import com.duowan.voice.zeus.ZeusHelper
import com.duowan.voice.zeus.ZeusRoom
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLivepublish
import kotlinx.coroutines.launch
import log.Logger
import tv.athena.live.ILiveCallback
import tv.athena.livesdk.Ko
import tv.athena.livesdk.repo.LiveSdkRepo

/**
 * The room's own info: its title, cover and the modes it may take; and the anchor's prepare page:
 * the channel with its last live, the picked mode, cover and title, the live permission check, and
 * the start of the live, after which the page enters the channel.
 */
class RoomInfoDataSource : ViewModel() {
    private val supportBzTypes = SafeLiveData(BusinessType.values().filter { it.value >= BusinessType.LIVE_ROOM_5.value }.map { it.value })

    val roomTypesLive: LiveData<List<Int>> get() = supportBzTypes
    val channelInfoLive = SafeLiveData<ChannelInfoWithLiveBzType>()
    val selectTabLive = SafeLiveData<Boolean>()
    /** True once the server allows the live: the page then asks for the device permissions. */
    val permissionLive = SafeLiveData<Boolean>()
    /** Why the server refused the live. */
    val livePermissionLive = SafeLiveData<Lpfm2ClientLivepublish.PermissionResult?>()
    val coverLive = SafeLiveData<String>()
    val titleLive = SafeLiveData<String>()
    val titleBannedLive = SafeLiveData<Boolean>()
    val photoDialogLive = SafeLiveData<Boolean>()
    val loadingLive = SafeLiveData<Boolean>()

    private var bzType = supportBzTypes.value!!.first()
    private var title = ""
    private var cover = ""

    fun getRoomTitle(): String = ZeusRoom.roomInfo.value?.channelInfo?.name.orEmpty()

    fun getRoomCover(): String = ZeusRoom.roomInfo.value?.baseInfo?.cover.orEmpty()

    fun getSupportBzTypes(): LiveData<List<Int>> = supportBzTypes

    /** A new prepare page: the user's channel and its last live's mode, title and cover. */
    fun resetPrepare() {
        title = ""
        cover = ""
        LiveSdkRepo.getLastLiveInfo(intArrayOf(), object : ILiveCallback<Lpfm2ClientLivepublish.GetLastLiveInfoResp> {
            override fun onDataLoaded(result: Lpfm2ClientLivepublish.GetLastLiveInfoResp) {
                val live = result.liveInfo ?: return
                title = live.title
                cover = live.cover
                channelInfoLive.safeSetValue(ChannelInfoWithLiveBzType(live))
                titleLive.safeSetValue(live.title)
                if (live.cover.isNotEmpty()) coverLive.safeSetValue(live.cover)
                selectTabLive.safeSetValue(true)
            }

            override fun onDataNotAvailable(errno: Int, desc: String) = Logger.i(TAG, "getLastLiveInfo $errno $desc")
        })
    }

    fun selectTabIndex(index: Int) {
        supportBzTypes.value?.getOrNull(index)?.let { bzType = it }
    }

    fun selectCover() = photoDialogLive.safeSetValue(true)

    /** The title is typed in the page's field: nothing to fetch for it. */
    fun editTitle() = Logger.i(TAG, "editTitle")

    fun startLiveWithCover(path: String) {
        cover = path
    }

    /** Start with [title] (a blank one is refused): the server checks that the user may go live. */
    fun startLiveWithTitle(title: String) {
        if (title.isBlank()) {
            titleBannedLive.safeSetValue(true)
            return
        }
        this.title = title
        loadingLive.safeSetValue(true)
        LiveSdkRepo.checkLivePermission(bzType, object : ILiveCallback<Lpfm2ClientLivepublish.CheckLivePermissionResp> {
            override fun onDataLoaded(result: Lpfm2ClientLivepublish.CheckLivePermissionResp) {
                loadingLive.safeSetValue(false)
                if (result.hasPermission) permissionLive.safeSetValue(true) else livePermissionLive.safeSetValue(result.result)
            }

            override fun onDataNotAvailable(errno: Int, desc: String) {
                loadingLive.safeSetValue(false)
                ToastUtil.showToast(R.string.network_error)
            }
        })
    }

    /** Starts the live in the user's channel with the picked mode, title and cover, then enters it. */
    fun prepareLive() {
        val sid = channelInfoLive.value?.info?.sid?.takeIf { it != 0L } ?: return
        loadingLive.safeSetValue(true)
        viewModelScope.launch {
            val result = LiveSdkRepo.startLive(sid, title, cover, bzType, ZeusHelper.getMediaMode(), null, 0, 0, "")
            loadingLive.safeSetValue(false)
            Logger.i(TAG, "startLive $sid $bzType $result")
            if (result is Ko.Success) {
                ZeusRoom.updateChatParams(ChatParams(sid, BusinessType.fromValue(bzType) ?: BusinessType.LIVE_ROOM_5))
                OpJoinRoom.joinRoom(null)
            } else {
                ToastUtil.showToast((result as Ko.Failure).errorMessage)
            }
        }
    }

    companion object {
        private const val TAG = "RoomInfoDataSource"
    }
}
