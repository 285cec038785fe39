package com.duowan.voice.room

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.dorvarex.girgir.framework.kt.mapData
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.profile.api.IUserService
import com.duowan.voice.zeus.ZeusRoom
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientChannel
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLiveroom
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientUser
import service.ServiceLocator

/** The room page's shared view of the room for its parts. */
class ZeusViewModel : ViewModel() {
    private val channelClose = SafeLiveData<Boolean>()

    fun channelInfoLD(): LiveData<Lpfm2ClientLiveroom.ChannelInfo?> = ZeusRoom.roomInfo.mapData { it?.channelInfo }

    /** True once the channel is closed. */
    fun channelCloseLD(): LiveData<Boolean> = channelClose

    /** 1 while the room's live is on, 0 otherwise. */
    fun anchorLiveStatusLD(): LiveData<Int> = ZeusRoom.roomInfo.mapData { if (it?.baseInfo != null) 1 else 0 }

    /** The room owner's role entry (role 255). */
    fun getOwUserInfo(): LiveData<Lpfm2ClientChannel.ChannelRoleInfo?> = ZeusRoom.channelInfos.mapData { list -> list?.firstOrNull { 255 in it.roleId } }

    /** The room's owner. */
    val ownerInfoLive: LiveData<Lpfm2ClientUser.OwnerInfo?>
        get() = ZeusRoom.roomInfo.mapData { it?.ownerInfo }

    /** The room's header: its id, its live's title (the channel's name while nobody is live) and cover. */
    val channelChangedLive: LiveData<Lpfm2ClientLiveroom.ChannelChangedInfo?>
        get() = ZeusRoom.roomInfo.mapData { info ->
            info?.channelInfo?.takeIf { it.sid != 0L }?.let { channel ->
                Lpfm2ClientLiveroom.ChannelChangedInfo().apply {
                    sid = channel.sid
                    title = info.baseInfo?.title?.takeIf { it.isNotEmpty() } ?: channel.name
                    cover = info.baseInfo?.cover.orEmpty()
                }
            }
        }

    fun showRoomOwnerInfo(uid: Long) = showUserCard(uid, 0)

    /** Opens [uid]'s card (their profile). */
    fun showUserCard(uid: Long, from: Int) {
        ServiceLocator.getService(IUserService::class.java)?.openProfileActivity(uid, "room_$from", null, ZeusRoom.getActivity())
    }
}
