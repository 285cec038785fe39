/*
 * Answers permission, seat and media questions for the current user by reading the shared state in
 * ZeusRoom and comparing it with AccountManager.getMyUid(). It also turns media-type changes into
 * start and stop calls on the ThunderEngine taken from ThunderManager. Role checks read
 * ZeusRoom.managerRoleIds or the role lists in channelInfosLive, while mic and media checks read
 * micStreamInfoList and the seat returned by findMicInfo. Network quality reports run in a posted
 * block that updates the LinkNetworkQuality held in ZeusRoom.streamState and writes it back.
 * mediaMode and frontCamera are public mutable fields on this object, and resolveMediaMode
 * overwrites mediaMode only when it is given a positive business type.
 */
package com.duowan.voice.zeus

import android.text.TextUtils

import androidx.fragment.app.FragmentActivity

import account.AccountManager
import com.duowan.voice.room.roomlink.seat.SeatListView
import com.duowan.voice.videochat.api.BusinessType
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.login.IAccountService
import com.thunder.livesdk.ThunderEngine
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLiveroom
import network.LinkNetworkQuality
import thread.HandlerManager

import kotlin.collections.ﰌ

import org.json.JSONObject

import tv.athena.live.api.channel.ChatRoomCallback
import tv.athena.live.api.chatroom.ChatRoomApi

/**
 * Desc   : Zeus业务代码快捷收敛类
 */
@Suppress("unused")
object ZeusHelper {

    /**
     * 媒体模式（音视频）
     */
    var mediaMode = 1

    /**
     * 获取房间内媒体类型
     */
    val roomMediaType: Int
        get() = ZeusRoom.findSelfMicInfo()?.mediaType ?: Lpfm2ClientLiveroom.MT_NONE

    /**
     * 获取麦位列表展示高宽比
     */
    val seatListRatio: Float
        get() = SeatListView.getSeatRatio(ZeusRoom.businessType)

    /**
     * 全员禁麦
     */
    fun isAllMicLocked(): Boolean =
            ZeusRoom.managerRoleIds.contains(255)

    /**
     *主播是否在麦上
     */
    fun isAnchorInRoom(): Boolean {
        // Only checks that seat position 1 has a user; unlike isAnchor, it ignores micStatus and
        // whose uid that is.
        val isAnchorInRoom = ZeusRoom.findMicInfo(1)?.user != null
        log.Logger.info("ZeusHelper", "isAnchorInRoom $isAnchorInRoom")
        return isAnchorInRoom
    }

    /**
     * 是否可以使用麦位功能
     */
    fun canUseMic(): Boolean {
        // True when managerRoleIds holds role id 255, or when the current uid matches the
        // live-mode creator or the room owner; a null liveModeInfo value or roomInfo makes that
        // comparison false.
        return ZeusRoom.managerRoleIds.contains(255) ||
                ZeusRoom.liveModeInfo.value?.creatorUid == AccountManager.getMyUid() ||
                ZeusRoom.roomInfo?.ownerInfo?.uid == AccountManager.getMyUid()
    }

    /**
     * 是否可以锁座
     */
    fun isRoomSeatOpen(): Boolean {
        // An empty role list returns false even though it lacks role 100, so the user needs at
        // least one role and must not hold role 100.
        return !ZeusRoom.managerRoleIds.contains(100) &&
                ZeusRoom.managerRoleIds.size != 0
    }

    /**
     * 用户权限检查
     */
    fun hasUserPermission(uid: Long): Boolean {
        // Null channel info yields null, and null != null is false, so an unknown list means no
        // permission; otherwise this is true only when an entry has this uid and role id 255.
        return ZeusRoom.channelInfosLive.value?.ﰌ()?.find {
            it.loginUserInfo.uid == uid &&
                    it.roleId.contains(255)
        } != null
    }

    /**
     * 用户是否在指定房间内
     */
    fun isUserInChannel(targetUid: Long): Boolean {
        // Matches on loginUserInfo.uid only; a null channelInfosLive value returns false.
        return ZeusRoom.channelInfosLive.value?.find {
            it.loginUserInfo.uid == targetUid
        } != null
    }

    /**
     * 用户麦位是否被封
     */
    fun isMicBanned(): Boolean {
        // Banned when any seat entry belongs to the current uid and has hadSilencedMic equal to 1;
        // a null micStreamInfoList passes null into BooleanUtil.isTrue.
        val result = ZeusRoom.micStreamInfoList?.let { list ->
            list.filter {
                it.user?.uid == AccountManager.getMyUid() && it.hadSilencedMic == 1
            }.isNotEmpty()
        }.let { BooleanUtil.isTrue(it) }

        log.Logger.info("ZeusHelper", "handleMicClick isBanned $result")
        return result
    }

    /**
     * 用户角色分类 路人，在麦
     */
    fun getUserRoleTypeInRoom(): String {
        log.Logger.info("ZeusHelper", "getUserRoleTypeInRoom")
        // The owner is taken from roomInfo.user and converted to Long before it is compared with
        // getMyUid.
        val isOwner = ZeusRoom.roomInfo?.user?.uid?.toLong() == AccountManager.getMyUid()
        // The checks run in order, so an owner who is also on a mic still gets "1"; a non-owner on
        // a mic gets "2", and anyone else gets "3".
        return when {
            isOwner -> "1"
            ZeusRoom.isUidOnMic(AccountManager.getMyUid()) -> "2"
            else -> "3"
        }
    }

    /**
     * 用户视频麦是否存在
     */
    fun isUserVideoOn(uid: Long): Boolean {
        // Only the first entry for uid counts; MT_AV or MT_VIDEO gives true, and a null list or no
        // matching entry gives false.
        return ZeusRoom.micStreamInfoList?.let { list ->
            list.filter { uid == it.user?.uid }.let {
                when (it.firstOrNull()?.mediaType) {
                    Lpfm2ClientLiveroom.MT_AV -> true
                    Lpfm2ClientLiveroom.MT_VIDEO -> true
                    else -> false
                }
            }
        } ?: false
    }

    /**
     * 用户音频麦是否存在
     */
    fun isUserMicOn(uid: Long): Boolean {
        // Same lookup as isUserVideoOn, but audio counts here: MT_AV or MT_AUD gives true.
        return ZeusRoom.micStreamInfoList?.let { list ->
            list.filter { uid == it.user?.uid }.let {
                when (it.firstOrNull()?.mediaType) {
                    Lpfm2ClientLiveroom.MT_AV -> true
                    Lpfm2ClientLiveroom.MT_AUD -> true
                    else -> false
                }
            }
        } ?: false
    }

    /**
     * 是否开启快速进入房间
     *
     * isAutoAcceptLinkMic为true则代表开启快速进入
     */
    fun isQuickJoinOpen(): Boolean {
        // The extend is JSON whose bzClientExtend field is itself a JSON string, so it is parsed
        // twice; a missing owner or extend falls through to false.
        val configString = ZeusRoom.roomInfo?.ownerInfo?.mobileClientExtend ?: ""
        log.Logger.info("ZeusHelper", "isQuickJoinOpen extend $configString.")
        if (!TextUtils.isEmpty(configString)) {
            // JSONObject throws JSONException on text that is not a JSON object, and this method
            // does not catch it.
            val bzClientExtend = JSONObject(configString).optString("bzClientExtend")
            if (!TextUtils.isEmpty(bzClientExtend)) {
                // A missing isAutoAcceptLinkMic key reads as false.
                return JSONObject(bzClientExtend).optBoolean("isAutoAcceptLinkMic", false)
            } else {
                log.Logger.info("ZeusHelper", "isQuickJoinOpen bzClientExtend is null, ignored.")
            }
        }
        return false
    }

    /**
     * 跳转至登录界面
     */
    fun tryShowAccountLogin(): Boolean {
        (ActivityTracker.getCurrentActivity()).takeIf { it != null && it is FragmentActivity }?.also { context ->

            (service.ServiceLocator.getService(IAccountService::class.java))
                    ?.showLoginDialog(context as FragmentActivity, 3)
            // Returns true once the current activity is a FragmentActivity, whether or not the
            // account service was found.
            return true
        }
        return false
    }

    /**
     * 网络状态
     */
    fun onNetworkQuality(uid: String?, txQuality: Int, rxQuality: Int) {
        // The work runs as a posted block, so streamState is read and written inside that block
        // rather than by the caller.
        HandlerManager.post({
            // 本地网络状态
            val localUID = AccountManager.getMyUid()
            val streamUID = when {
                // A uid string starting with "0" is treated as the local user; any other string
                // goes through toLong, which throws NumberFormatException if it is not numeric,
                // and a null uid gives null.
                uid?.startsWith("0") ?: false -> {
                    AccountManager.getMyUid()
                }
                else -> {
                    uid?.toLong()
                }
            }
            // Reports for other users are ignored; a null streamUID never equals the local uid.
            if (localUID == streamUID) {
                val zeusRoomViewModel = ZeusRoom

                // The existing LinkNetworkQuality is reused so update() accumulates on it; a new
                // one is created only when streamState has no value yet.
                var linkNetworkQuality = zeusRoomViewModel.streamState.value

                if (linkNetworkQuality == null) {
                    log.Logger.info("ZeusHelper", "new LinkNetworkQuality")
                    linkNetworkQuality = LinkNetworkQuality()
                }
                linkNetworkQuality.update(txQuality, rxQuality)
                log.Logger.debug("ZeusHelper", "onNetworkQuality isWeak " +
                        "${linkNetworkQuality.isWeak()} ${linkNetworkQuality.getLevel()} ")
                // Writes the updated object back, so streamState holds the latest reading even
                // when it was already the same object.
                zeusRoomViewModel.streamState.value = linkNetworkQuality
            }
        }) {
            log.Logger.info("ZeusHelper", "onNetworkQuality [uid: $uid]$it")
        }
    }

    /**
     * 发送消息给自己
     */
    fun sendRoomMessage(
        msgType: Int,
        message: String,
        extend: HashMap<String, String>? = null,
        data: Any? = null,
        callback: ChatRoomCallback? = null,
    ) {
        // Nothing is sent when ServiceLocator has no ChatRoomApi; otherwise the message goes to
        // the current uid through sendMessageToSelf.
        service.ServiceLocator.getService(ChatRoomApi::class.java)?.sendMessageToSelf(msgType, AccountManager.getMyUid(), message, extend, data, callback)
    }

    /**
     * 媒体类型修改
     */
    fun dispatchMediaType(newMediaType: Int) {
        // The log line runs before the null check, so the requested change is recorded even when
        // no engine exists.
        val thunderEngine = ThunderManager.engine
        log.Logger.info(
            "ZeusHelper",
            "dispatchMediaTypeChanged" +
                "  old=${getMediaTypeName(ZeusHelper.roomMediaType)}" +
                "  new=${getMediaTypeName(newMediaType)}"
        )

        thunderEngine ?: return
        // KTV rooms follow their own rules; every other business type uses the four-way mapping in
        // handleNormalRoomMediaTypeChange.
        when (ZeusRoom.businessType.isKtvRoom()) {
            true -> handleKtvMediaTypeChange(thunderEngine, newMediaType)
            else -> handleNormalRoomMediaTypeChange(thunderEngine, newMediaType)
        }
    }

    fun handleNormalRoomMediaTypeChange(thunderEngine: ThunderEngine, newMediaType: Int) {
        // Each call passes false to keep a stream publishing and true to stop it, so MT_AUD, for
        // example, keeps audio and stops video.
        when (newMediaType) {
            Lpfm2ClientLiveroom.MT_AV -> {
                thunderEngine.stopLocalAudioStream(false)
                thunderEngine.stopLocalVideoStream(false)
            }
            Lpfm2ClientLiveroom.MT_AUD -> {
                thunderEngine.stopLocalAudioStream(false)
                thunderEngine.stopLocalVideoStream(true)
            }
            Lpfm2ClientLiveroom.MT_VIDEO -> {
                thunderEngine.stopLocalAudioStream(true)
                thunderEngine.stopLocalVideoStream(false)
            }
            Lpfm2ClientLiveroom.MT_NONE -> {
                thunderEngine.stopLocalAudioStream(true)
                thunderEngine.stopLocalVideoStream(true)
            }
            else -> {
                // Unknown values leave both streams as they were.
                log.Logger.info("ZeusHelper", "handleNormalRoomMediaTypeChange" +
                    " with invalid newMediaType $newMediaType.")
            }
        }
    }

    fun handleKtvMediaTypeChange(thunderEngine: ThunderEngine, newMediaType: Int) {
        // Only MT_AUD and MT_NONE act here, and any other value changes nothing. Both keep local
        // audio publishing but set a different audio source type, 2 versus 1, and MT_AUD also
        // stops video.
        when (newMediaType) {
            Lpfm2ClientLiveroom.MT_AUD -> {
                thunderEngine.setAudioSourceType(2)
                thunderEngine.stopLocalAudioStream(false)
                thunderEngine.stopLocalVideoStream(true)
            }
            Lpfm2ClientLiveroom.MT_NONE -> {
                thunderEngine.setAudioSourceType(1)
                thunderEngine.stopLocalAudioStream(false)
            }
        }
    }

    fun getMediaTypeName(mediaType: Int): String {
        // Values outside the four constants come back as their number in text, so 7 gives "7".
        return when (mediaType) {
            Lpfm2ClientLiveroom.MT_AV -> "MT_AV"
            Lpfm2ClientLiveroom.MT_AUD -> "MT_AUD"
            Lpfm2ClientLiveroom.MT_VIDEO -> "MT_VIDEO"
            Lpfm2ClientLiveroom.MT_NONE -> "MT_NONE"
            else -> mediaType.toString()
        }
    }

    /**
     * isVideoMode is true for the two KTV business types listed, and those force mode 1.
     */
    fun resolveMediaMode(liveBzType: Int? = null): Int {
        val isVideoMode = liveBzType == BusinessType.LIVE_ROOM_KTV_1_3.value ||
            liveBzType == BusinessType.LIVE_ROOM_KTV_1_7.value
        // A null or non-positive type leaves mediaMode as it is and returns it. A positive non-KTV
        // type sets 2 when LIVE_MODE_VIDEO_OPEN is true and 1 when it is false.
        if ((liveBzType ?: 0) > 0) {
            if (AppConfigV2.getBoolean(AppConfigKey.LIVE_MODE_VIDEO_OPEN) &&
                !isVideoMode) {
                mediaMode = 2
            } else {
                mediaMode = 1
            }
        }
        return mediaMode
    }


    /** The room's owner (role 255). */
    fun isRoomOwner(): Boolean = ZeusRoom.managerRoleIds.contains(255)

    /** A manager of the room (roles 200 and 150). */
    fun isAdministrator(): Boolean = ZeusRoom.managerRoleIds.let { it.contains(200) || it.contains(150) }

    /** The user holds the host seat (position 1). */
    fun isAnchor(): Boolean = ZeusRoom.findMicInfo(1)?.let { it.micStatus == 1 && it.user?.uid == AccountManager.getMyUid() } == true

    /**
     * Falls back to 0 while ZeusRoom.liveMode has no value.
     */
    fun liveMode(): Int = ZeusRoom.liveMode.value ?: 0

    /** Shows [message] in the room's public chat. */
    fun sendPublicScreenMsg(msgType: Int, message: String, extend: HashMap<String, String>? = null) =
        sendRoomMessage(msgType, message, extend)

    /**
     * Public and mutable; isFrontCamera just returns its current value.
     */
    var frontCamera = true

    /**
     * Re-reads and parses the owner's extend on every call, as isQuickJoinOpen does.
     */
    fun isQuickJoin() = isQuickJoinOpen()

    /** 2 when members join the mic at once (quick join), 1 when they apply. */
    fun getJoinMicMode() = if (isQuickJoinOpen()) 2 else 1

    /**
     * Only the first channel entry whose user uid matches is checked; a role id of 150, 200 or 255
     * makes it true, and no entry or a null roleId gives false.
     */
    fun isAdminOrOwner(uid: Long): Boolean = ZeusRoom.channelInfosLive.value?.firstOrNull { it.user?.uid == uid }
        ?.roleId?.any { it == 150 || it == 200 || it == 255 } == true

    /**
     * Same as the "2" branch of getUserRoleTypeInRoom for the current uid.
     */
    fun isOnMic() = ZeusRoom.isUidOnMic(AccountManager.getMyUid())

    /**
     * Same role check as isAdministrator, on the current user's managerRoleIds.
     */
    fun isManager() = isAdministrator()

    fun isVideoOpen(uid: Long) = isUserVideoOn(uid)

    fun isMicOpen(uid: Long) = isUserMicOn(uid)

    fun isFrontCamera() = frontCamera

    /**
     * The JvmName keeps this function's JVM name from clashing with the getMediaMode accessor that
     * Kotlin already generates for the mediaMode property.
     */
    @JvmName("currentMediaMode")
    fun getMediaMode() = mediaMode

    /** Shows [message] in the room's public chat to the user alone. */
    fun insertLocalMessage(msgType: Int, message: String, extend: HashMap<String, String>? = null) = sendRoomMessage(msgType, message, extend)
}
