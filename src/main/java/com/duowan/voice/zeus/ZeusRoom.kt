/*
 * Holds the state of the current room in one process-wide object: session parameters, LiveData
 * holders for room info, modes, seats, roles, mic flags and notices, and shared flows for events.
 * Room info enters through updateRoomInfo, which passes it to ZeusStreamManager on the main thread
 * and derives liveBzType and liveMode from it; updateLiveModeInfo feeds the same two updaters.
 * updateChatParams starts a new bizSession tag and copies the parameters into the plain fields and
 * ZeusSession.sid. resetRoom swaps several holders for new instances, so observers attached before
 * a reset must read the getters again to see later values.
 */
package com.duowan.voice.zeus

import account.AccountManager
import android.os.Looper

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

import com.duowan.voice.commoncomponent.music.MusicComponent
import com.duowan.voice.room.bottom.BottomBtnComponent
import com.duowan.voice.room.exitminimize.ExitMinimizeDataSource
import com.duowan.voice.room.exitminimize.GlobalRoomManager
import com.duowan.voice.room.exitminimize.view.MiniRoomFloatView
import com.duowan.voice.room.roomlink.RoomVolumeManager
import com.duowan.voice.room.roomlink.UserInfoWithLinkStatus
import com.duowan.voice.room.roomuserinfo.RoomUserInfoComponent
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.ChatParams
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.videochat.api.RoomFrom
import com.duowan.voice.zeus.manager.SeatCountProvider
import com.duowan.voice.zeus.manager.ZeusStreamManager
import com.girgir.proto.nano.GirgirLiveplay
import com.dorvarex.girgir.commonresource.widget.FloatWindowManager
import com.dorvarex.girgir.framework.kt.mapData
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientChannel
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientInterconnect
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLivepublish
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLiveroom

import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

import logging.Logger
import service.ServiceLocator
import stream.StreamState

import tv.athena.live.api.chatroom.ChatRoomApi
import tv.athena.livesdk.repo.HeartBeatRepo

object ZeusRoom {
    /**
     * Holds a random UUID that each updateChatParams call replaces, including calls with null; it
     * is read only in log lines, to tell room sessions apart.
     */
    private val bizSession = AtomicReference<String>()

    /**
     * Null until setActivityListener runs; until then the find methods and getActivity return
     * null.
     */
    private var activityProvider: (() -> FragmentActivity?)? = null
    var chatParams: ChatParams? = null
        private set
    /**
     * The JVM getter is renamed because the explicit getBusinessType() below would otherwise have
     * the same JVM signature as this property's getter.
     */
    @get:JvmName("businessTypeValue")
    var businessType: BusinessType = BusinessType.AUDIO_1V1
        private set
    var targetUid: Long = 0L
        private set
    var roomFrom: RoomFrom = RoomFrom.ROOM_LIST
        private set
    var shareFromUid: Long = 0L
        private set
    var miniMode: Boolean = false
    var miniRoomFloatView: MiniRoomFloatView? = null

    //房间号
    val sidLiveData = SafeLiveData<Long>()
    //客户端房间模式
    var liveBzType = SafeLiveData<Int>()
        /**
         * The setter is private because only resetRoom swaps in a fresh holder; observers of the
         * previous holder get no further values.
         */
        private set
    //服务器房间模式
    val liveMode = SafeLiveData<Int>()
    //连麦模式
    var linkStatus = SafeLiveData(LinkStatus.PRE)
        private set
    //服务器直播模式信息
    var liveModeInfo = SafeLiveData<Lpfm2ClientLivepublish.LiveModeInfo>()
        private set
    //房间详情
    var roomInfo = SafeLiveData<Lpfm2ClientLiveroom.LiveRoomInfo>()
        private set
    //上麦用户数据
    var micStreamInfos: MutableList<Lpfm2ClientLiveroom.MicStreamInfo> = ArrayList()
    //频道管理员
    private val mutableRoleIds = SafeLiveData<IntArray>()
    val roleIds: LiveData<IntArray>
        get() = mutableRoleIds
    //频道信息
    private val mutableChannelInfos = SafeLiveData<List<Lpfm2ClientChannel.ChannelRoleInfo>>()
    val channelInfos: LiveData<List<Lpfm2ClientChannel.ChannelRoleInfo>>
        get() = mutableChannelInfos
    //麦克风是否开启
    var micMuted = SafeLiveData(false)
        private set
    //是否允许开麦
    var micEnabled = SafeLiveData(false)
        private set
    //连麦PK信息
    val interconnectInfo = SafeLiveData<Lpfm2ClientInterconnect.InterconnectInfo>()

    val userInfoList = SafeLiveData<List<UserInfoWithLinkStatus>>()

    val roomData = SafeLiveData<GirgirLiveplay.RoomData?>()

    private val mutableMicroInfoResp = SafeLiveData<GirgirLiveplay.QueryMicroInfoResp?>()
    val microInfoResp: LiveData<GirgirLiveplay.QueryMicroInfoResp?>
        get() = mutableMicroInfoResp

    var liveStreamInfo = SafeLiveData<Lpfm2ClientLivepublish.LiveStreamInfo>()
        private set

    var roomTag: String = ""

    val streamState = SafeLiveData<StreamState>()
    val notifyText = SafeLiveData<String>()
    val roomNotifyText get() = notifyText

    //被拉黑进房的用户
    val blockUid = SafeLiveData<Long>()
    //加锁房间要求输入密码
    val needPasswordFlow = MutableSharedFlow<Boolean>()
    //进房上报的附加信息
    var reportExtra: String = ""

    val uidLiveData =  SafeLiveData<Long>()

    /**
     * With no replay and no extra buffer, values emitted while nobody collects are dropped.
     */
    val mutableEventFlow = MutableSharedFlow<Boolean>()
    val eventFlow: SharedFlow<Boolean> = mutableEventFlow

    private val mutableExitFlow = MutableSharedFlow<Boolean>()
    val exitFlow: SharedFlow<Boolean> = mutableExitFlow

    /**
     * Searches only the top-level fragments of the provider's activity, not nested child
     * fragments. Because forEach is inline, the return inside it leaves this method with the first
     * match; it returns null when there is no provider, no activity or no fragments.
     */
    fun findRoomUserInfoComponent(): RoomUserInfoComponent? {
        activityProvider?.invoke()?.supportFragmentManager?.takeIf { it.fragments.any() }?.fragments?.also { it ->
            it.forEach {
                if (it is RoomUserInfoComponent) {
                    return it
                }
            }
        }
        return null
    }

    fun findMusicComponent(): MusicComponent? {
        activityProvider?.invoke()?.supportFragmentManager?.takeIf { it.fragments.any() }?.fragments?.also { it ->
            it.forEach {
                if (it is MusicComponent) {
                    return it
                }
            }
        }
        return null
    }

    fun findBottomBtnComponent(): BottomBtnComponent? {
        activityProvider?.invoke()?.supportFragmentManager?.takeIf { it.fragments.any() }?.fragments?.also { it ->
            it.forEach {
                if (it is BottomBtnComponent) {
                    return it
                }
            }
        }
        return null
    }

    /**
     * 清除房间相关数据
     */
    fun resetRoom() {
        // Holders are replaced before updateRoomInfo(null) runs, so the new roomInfo holder ends
        // up with an empty LiveRoomInfo rather than null. updateChatParams(null) also starts a new
        // bizSession and restores the default business type, route and uids.
        Logger.i("ZeusRoom", "clear:${bizSession.get()}")
        liveModeInfo = SafeLiveData()
        roomInfo = SafeLiveData()
        updateRoomInfo(null)
        micStreamInfos = ArrayList()
        mutableChannelInfos.value = null
        mutableRoleIds.value = null
        linkStatus = SafeLiveData(LinkStatus.PRE)
        ZeusSession.sid = 0L
        liveBzType = SafeLiveData()
        micMuted = SafeLiveData(false)
        micEnabled = SafeLiveData(false)
        updateChatParams(null)
        postMicroInfo(null)
        ServiceLocator.get(ChatRoomApi::class.java)?.onClear()
        closeFloatWindow()
        GlobalRoomManager.clearFastServerExitRoom()
        roomData.value = null
        miniMode = false
        liveStreamInfo = SafeLiveData()
        roomTag = ""
        RoomVolumeManager.clear()
    }

    /**
     * Only entries with micStatus 1 count as taken. Example: 3 such entries with a seat count of 4
     * gives true; 4 of 4 gives false.
     */
    fun hasEmptySeat(): Boolean {
        val validMicInfos = micStreamInfos.filter {
            it.micStatus == 1
        }
        val maxSize = SeatCountProvider.getSeatCount(businessType)
        Logger.i("ZeusRoom", "hasEmptySeat onMicStreamInfos count $validMicInfos max count $maxSize.")
        return validMicInfos.size < maxSize
    }

    /**
     * A non-null info is stored synchronously. Off the main thread, setupRoomInfo is launched on
     * the main dispatcher and may run after the mode updates below. A missing baseInfo makes both
     * modes 0. With null, the holder gets an empty LiveRoomInfo and the seat list is cleared.
     */
    fun updateRoomInfo(info: Lpfm2ClientLiveroom.LiveRoomInfo?, uid: Long = 0L) {
        Logger.d("ZeusRoom", "updateRoomInfo:${bizSession.get()} $info")
        if (info != null) {
            roomInfo.value = info
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ZeusStreamManager.setupRoomInfo(info, uid)
            } else {
                MainScope().launch(Dispatchers.Main) {
                    ZeusStreamManager.setupRoomInfo(info, uid)
                }
            }
            val parentInfo = info.baseInfo
            updateLiveBzType(parentInfo?.liveBzType ?: 0)
            updateLiveMode(parentInfo?.liveMode ?: 0)
        } else {
            roomInfo.value = Lpfm2ClientLiveroom.LiveRoomInfo()
            micStreamInfos = ArrayList()
        }
    }

    fun getRoomInfoValue() = roomInfo.value

    fun getBusinessType() = businessType

    /**
     * The first entry with a matching uid decides: true only if its micStatus is 1. Later entries
     * with the same uid are not checked, and a uid with no entry gives false.
     */
    fun isUidOnMic(uid: Long): Boolean {
        for (info in micStreamInfos) {
            if (uid == info.user?.uid) {
                return info.micStatus == 1
            }
        }
        return false
    }

    /**
     * A null current value counts as a change, so the first value is always posted. Because
     * postValue is applied later on the main thread, the check compares against the last applied
     * value. The heartbeat repository gets the new value only when it is posted.
     */
    fun updateLiveBzType(value: Int) {
        Logger.i("ZeusRoom", "updateLiveBzType $value ${bizSession.get()}")
        if (liveBzType.value == null || liveBzType.value != value) {
            liveBzType.postValue(value)
            HeartBeatRepo.default.setLiveBzType(value)
        }
    }

    /**
     * Writes both copies so that chatParams and businessType agree; with no chatParams only the
     * field changes.
     */
    fun updateBusinessType(type: BusinessType) {
        Logger.i("ZeusRoom", "updateBusinessType $type ${bizSession.get()}")
        chatParams?.businessType = type
        businessType = type
    }

    fun updateLiveMode(value: Int) {
        Logger.i("ZeusRoom", "updateLiveMode $value ${bizSession.get()}")
        if (liveMode.value == null || liveMode.value != value) {
            liveMode.postValue(value)
        }
    }

    /**
     * A null info is ignored. Otherwise the info is posted, and both modes go through the
     * change-checked updaters.
     */
    fun updateLiveModeInfo(info: Lpfm2ClientLivepublish.LiveModeInfo?) {
        info ?: return
        Logger.i("ZeusRoom", "updateLiveMode: ${bizSession.get()}, $info")
        liveModeInfo.postValue(info)
        updateLiveBzType(info.liveBzType)
        updateLiveMode(info.liveMode)
    }

    /**
     * Keeps the roleId of the entry matching both the current sid (compared as text) and the own
     * uid; if several match, the last one wins; if none match, an empty array is posted. The toast
     * check reads the last applied roles, so roles posted a moment ago may not be visible yet.
     * Example: earlier roles [] and new [150] show the toast; earlier [200] and new [150] do not.
     */
    fun updateManagers(infos: List<Lpfm2ClientChannel.ChannelRoleInfo>) {
        Logger.i("ZeusRoom", "${bizSession.get()} updateManagers:${infos.size}")
        var roles = intArrayOf()
        for (info in infos) {
            if (info.sid == ZeusSession.sid.toString() &&
                info.user.uid == AccountManager.getMyUid()
            ) {
                // Only prompt when the current user held none of these roles before
                if (!getManagerRoleIds().contains(150) &&
                    !getManagerRoleIds().contains(200) &&
                    !getManagerRoleIds().contains(255)
                ) {
                    if (info.roleId.contains(150)) {
                        ToastUtil.showToast(R.string.room_manager_as_manager)
                    }
                }
                roles = info.roleId
            }
        }
        mutableRoleIds.postValue(roles)
        mutableChannelInfos.postValue(infos)
    }

    /**
     * Returns an empty array while no roles were applied or after a reset.
     */
    fun getManagerRoleIds(): IntArray {
        return mutableRoleIds.value ?: intArrayOf()
    }

    fun isLinkLiving() = linkStatus.value == LinkStatus.LIVING

    fun getLinkStatusLiveData() = linkStatus

    fun getMicMutedLiveData() = micMuted

    fun getMicEnabledLiveData() = micEnabled

    /**
     * The return type is nullable, yet this returns the non-null holder.
     */
    fun getUserInfoListLiveData(): SafeLiveData<List<UserInfoWithLinkStatus>>? = userInfoList

    /**
     * A new UUID is made on every call, so log lines before and after can be told apart. A null
     * argument resets every copied field to its default, and sid to 0.
     */
    fun updateChatParams(chatParams: ChatParams?) {
        val bizSession = UUID.randomUUID().toString()
        this.bizSession.getAndSet(bizSession)
        this.chatParams = chatParams
        Logger.i("ZeusRoom", "updateChatParams bizSession:${this.bizSession.get()} sid:${this.chatParams?.sid}")
        businessType = chatParams?.businessType ?: BusinessType.AUDIO_1V1
        targetUid = chatParams?.targetUid ?: 0L
        roomFrom = chatParams?.roomFrom ?: RoomFrom.ROOM_LIST
        shareFromUid = chatParams?.shareFromUid ?: 0L
        ZeusSession.sid = chatParams?.sid ?: 0L
    }

    fun resetVolume() {
        RoomVolumeManager.resumeVolume()
    }

    /**
     * Dismisses the shared float window, empties and drops the mini view, then marks the room as
     * not minimized. resetRoom calls this too.
     */
    fun closeFloatWindow() {
        FloatWindowManager.instance.dismissFloatWindow()
        miniRoomFloatView?.removeAllViews()
        miniRoomFloatView = null
        ExitMinimizeDataSource.setMinimized(false)
    }

    /**
     * The lambda is run on every lookup, so each lookup sees whatever activity it returns at that
     * moment, or null.
     */
    fun setActivityListener(activityListener: () -> FragmentActivity?) {
        activityProvider = activityListener
    }

    fun getActivity(): FragmentActivity? {
        return activityProvider?.invoke()
    }

    /**
     * Returns the first entry whose seat position equals setPlace; entries without a seat never
     * match.
     */
    fun findMicInfo(setPlace: Int): Lpfm2ClientLiveroom.MicStreamInfo? {
        for (info in micStreamInfos) {
            if (info.seat?.position == setPlace) {
                return info
            }
        }
        return null
    }

    /**
     * Matches the first entry whose user uid equals the own uid; entries without a user never
     * match.
     */
    fun findSelfMicInfo(): Lpfm2ClientLiveroom.MicStreamInfo? {
        for (info in micStreamInfos) {
            if (info.user?.uid == AccountManager.getMyUid()) {
                return info
            }
        }
        return null
    }

    /**
     * 获取上麦流信息
     */
    fun getMicStreamInfoList(): MutableList<Lpfm2ClientLiveroom.MicStreamInfo>? = micStreamInfos

    /**
     * Posted asynchronously; resetRoom posts null through here.
     */
    fun postMicroInfo(resp: GirgirLiveplay.QueryMicroInfoResp?) {
        mutableMicroInfoResp.postValue(resp)
    }

    // The seat grid's view of the room (RoomLinkComponent).
    val isApplying = SafeLiveData(false)
    val linkInvite = SafeLiveData<Lpfm2ClientInterconnect.LinkInvite?>()
    val timeStamp = SafeLiveData<Long>()
    val seatsChange = SafeLiveData<IntArray>()
    /**
     * One extra buffer slot lets a single tryEmit succeed while collectors are still busy with the
     * previous signal.
     */
    val seatUpdate = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * Changed only through setHasPassword; resetRoom leaves it as it is.
     */
    private var hasPassword = false
    //房间公告
    val liveStreamInfoLive = SafeLiveData<Lpfm2ClientLivepublish.GetNoticeRsp>()
    /**
     * Turns each notice response into a new GetRoomNoticeResp whose content is that notice; a null
     * response maps to null.
     */
    private val roomNoticeData = liveStreamInfoLive.mapData { rsp -> rsp?.let { Lpfm2ClientLivepublish.GetRoomNoticeResp().apply { content = it.notice } } }
    /** The seats, again on each seat or role change (who may use the more sheet follows both). */
    private val micListData = MediatorLiveData<List<Lpfm2ClientLiveroom.MicStreamInfo>>().apply {
        // Both sources only trigger an update: the emitted seat array and role list are ignored,
        // and a snapshot copy of micStreamInfos is published. Nothing is emitted until the
        // mediator has an active observer.
        addSource(seatsChange) { value = micStreamInfos.toList() }
        addSource(mutableChannelInfos) { value = micStreamInfos.toList() }
    }
    /**
     * Changed only through setLastNotice; resetRoom leaves it as it is.
     */
    private var lastNotice = ""

    // The more sheet's view of the room (MoreOptionComponent).
    fun getRoomNoticeData() = roomNoticeData
    fun getRoomInfo(): Lpfm2ClientLiveroom.LiveRoomInfo? = roomInfo.value
    /**
     * Gives an empty string when the room info, owner info or extend field is missing.
     */
    fun getRoomExtInfo() = roomInfo.value?.ownerInfo?.mobileClientExtend.orEmpty()
    /**
     * Returns the current list object itself; updateRoomInfo(null) and resetRoom later replace the
     * field with a new list.
     */
    fun getMicList(): List<Lpfm2ClientLiveroom.MicStreamInfo>? = micStreamInfos
    fun getMicListData(): LiveData<List<Lpfm2ClientLiveroom.MicStreamInfo>> = micListData
    fun getBottomBtnComponent() = findBottomBtnComponent()
    /**
     * Backed by the mic-enabled holder, not by linkStatus.
     */
    fun isLinking(): LiveData<Boolean> = micEnabled
    fun getLinkStatusData() = linkStatus
    fun getLastNotice() = lastNotice
    fun setLastNotice(notice: String) { lastNotice = notice }

    fun liveBzTypeLD(): LiveData<Int> = liveBzType
    fun liveModeLD(): LiveData<Int> = liveMode
    fun linkStatusLD() = linkStatus
    fun getLinkStatusLive() = linkStatus
    fun linkInviteLD() = linkInvite
    fun isApplyingLD() = isApplying
    /** Whether the user sits on a seat. */
    fun isLinkingLD() = micEnabled
    fun linkRoomLD() = roomData
    fun timeStampLD(): LiveData<Long> = timeStamp
    fun roomTipLD(): LiveData<String> = notifyText
    fun microInfoLD() = microInfoResp
    fun seatsChangeLD(): LiveData<IntArray> = seatsChange
    fun seatUpdateFlow(): SharedFlow<Unit> = seatUpdate
    fun linkEventFlow() = eventFlow
    fun currentBzType() = businessType
    fun hasPassword() = hasPassword
    fun setHasPassword(value: Boolean) { hasPassword = value }
    /**
     * Returns the room info, not the channel role list.
     */
    fun channelInfo() = roomInfo.value
    fun roomUserInfoComponent() = findRoomUserInfoComponent()
    fun bottomBtnComponent() = findBottomBtnComponent()

    /** The seats as the seat grid reads them (its media type: 0 both, 1 audio, 2 video, 3 nothing). */
    fun micInfos(): List<Lpfm2ClientLiveroom.MicInfo> = micStreamInfos.map { toMicInfo(it) }

    /**
     * Rebuilds MicInfo objects for every seat on each call, then returns the first whose index
     * matches, or null.
     */
    fun getMicInfo(position: Int) = micInfos().firstOrNull { it.position.index == position }

    /**
     * An entry without a seat gets index 0, and seatId repeats the index. Example: MT_AUD with
     * audioStatus 1 maps to 3, MT_AUD with any other status maps to 1, and an unknown media type
     * maps to 3. The silenced flag is copied into audioControlStatus.
     */
    fun toMicInfo(info: Lpfm2ClientLiveroom.MicStreamInfo) = Lpfm2ClientLiveroom.MicInfo().apply {
        position = Lpfm2ClientLiveroom.MicPosition().apply { index = info.seat?.position ?: 0 }
        seatId = position.index.toLong()
        user = info.user
        micStatus = info.micStatus
        mediaType = when (info.mediaType) {
            Lpfm2ClientLiveroom.MT_AV -> 0
            Lpfm2ClientLiveroom.MT_AUD -> if (info.audioStatus == 1) 3 else 1
            Lpfm2ClientLiveroom.MT_VIDEO -> 2
            else -> 3
        }
        audioControlStatus = info.hadSilencedMic
    }
}
