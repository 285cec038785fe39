/*
 * Holds the voice-group module's process-wide settings and builds the base request headers that
 * carry them together with the current group id. init must run first: it stores the settings,
 * hands the RPC service to VoiceGroupService and, when asked, sets up the Hummer session layer.
 * The Hummer state listener creates the group chat channel on Opened and tears it down on Closed.
 * onAppLogin records and persists the uid, then opens a session, closing an already opened one
 * first and retrying failures through the shared retryCount. logout closes the session and resets
 * the square and apply repositories.
 */
package com.norvino.voicegroup

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import cache.CacheManager
import com.duowan.voice.family.protocol.service.FamilySvcCommon
import com.syroren.im.HMR
import com.syroren.im.model.option.HummerOptions
import com.syroren.im.model.option.TokenType
import com.syroren.im.service.ChatService
import com.irpcservice.IRPCService
import com.norvino.voicegroup.api.IFamilyCall
import com.norvino.voicegroup.api.IGroupChatConfigureService
import com.norvino.voicegroup.apply.ApplyRepository
import com.norvino.voicegroup.chat.ChannelConnectManager
import com.norvino.voicegroup.chat.CurGroupChatDataCachePool
import com.norvino.voicegroup.service.VoiceGroupService
import com.norvino.voicegroup.squaregroup.SquareRepository
import com.yy.spf.ClientSpfCommon
import log.Logger
import service.ServiceLocator
import tv.athena.util.ufc9a_2

/**
 * The object keeps a Context in a static field for the life of the process, which is what the
 * suppressed lint check reports.
 */
@SuppressLint("StaticFieldLeak")
object VoiceGroupManager {

    @JvmStatic
    var appName: String? = null

    @JvmStatic
    var bizType: Int = 1

    @JvmStatic
    var rpcService: IRPCService? = null

    @JvmStatic
    var appId: Long = 0L

    @JvmStatic
    var token: String? = null

    /**
     * Shared by close failures in onAppLogin and open failures in openSession; each failure
     * retries only while the count is below 3, and it is reset in logout and in a non-retry
     * onAppLogin that opens directly.
     */
    var retryCount = 0

    /**
     * Set to true only inside initHummer; onAppLogin and logout skip all Hummer work while it is
     * false.
     */
    var hummerEnabled = false

    private var context: Context? = null

    /**
     * Stays 0 until onAppLogin runs, so getLoginUid then falls back to the persisted uid.
     */
    private var loginUid = 0L

    /**
     * The fields are assigned before VoiceGroupService.init and initHummer, because initHummer
     * reads appId and getContext(); the !! cannot fail since the rpcService parameter is non-null.
     */
    fun init(context: Context, appId: Long, bizType: Int, rpcService: IRPCService, token: String?, hummerEnabled: Boolean, appName: String) {
        VoiceGroupManager.context = context
        VoiceGroupManager.rpcService = rpcService
        VoiceGroupManager.appId = appId
        VoiceGroupManager.bizType = bizType
        VoiceGroupManager.token = token
        VoiceGroupManager.appName = appName
        Logger.d("AthVGroup", "init appId : $appId")
        VoiceGroupService.init(VoiceGroupManager.rpcService!!)
        if (hummerEnabled) {
            initHummer(rpcService)
        }
    }

    fun logout() {
        if (hummerEnabled) {
            // Closed or Closing means no close call is needed; the repositories below are still
            // reset on this path.
            if (HMR.ﻪ() == HMR.State.Closed || HMR.ﻪ() == HMR.State.Closing) {
                Logger.d("AthVGroup", "HMR already logout")
            } else {
                retryCount = 0
                HMR.虜(object : HMR.Completion {
                    override fun onFailed(p0: com.syroren.im.Error?) {
                        Logger.d("AthVGroup", "HMR.close onFailed: $p0")
                    }

                    override fun onSuccess() {
                        Logger.d("AthVGroup", "HMR.close onSuccess")
                    }
                })
            }
        }
        // Reached on every logout path.
        SquareRepository.onLogout()
        ApplyRepository.onLogout()
    }

    /**
     * Example: after onAppLogin(42, …) in this process it returns 42; otherwise it returns the
     * stored uid, or 0 if nothing was saved or no store exists.
     */
    fun getLoginUid(): Long {
        if (loginUid > 0) {
            return loginUid
        }
        return readLastLoginUid()
    }

    /**
     * The group id comes from getGroupId and is set only when non-null and non-empty, so requests
     * sent with no known group leave the field unset; a null appName becomes an empty package
     * name.
     */
    fun buildBaseReq(): FamilySvcCommon.BaseReq {
        return FamilySvcCommon.BaseReq.newBuilder().also { builder ->
            builder.bizType = bizType
            builder.packageName = appName?: ""
            getGroupId()?.also {
                if (it.isNotEmpty()) {
                    builder.groupId = it
                }
            }
        }.build()
    }

    /**
     * Passes bizType, appName (empty when null) and, when present, the current group id to the
     * ClientSpfCommon builder, in the same way buildBaseReq fills its builder.
     */
    fun buildSpfRequest(): ClientSpfCommon.ufdc5_2 {
        return ClientSpfCommon.ufdc5_2.ﺻ().滑(bizType).卵(appName?: "").also { builder ->
            getGroupId()?.also {
                if (it.isNotEmpty()) {
                    builder.ﶻ(it)
                }
            }
        }.build()
    }

    /**
     * Uses only the given group id and never falls back to getGroupId; null or "" leaves the group
     * field unset.
     */
    fun buildBaseReqForGroup(groupId: String?): FamilySvcCommon.BaseReq {
        return FamilySvcCommon.BaseReq.newBuilder().also { builder ->
            builder.bizType = bizType
            builder.packageName = appName ?: ""
            if (!groupId.isNullOrEmpty()) {
                builder.groupId = groupId
            }
        }.build()
    }

    fun buildSpfRequestForGroup(groupId: String?): ClientSpfCommon.ufdc5_2 {
        return ClientSpfCommon.ufdc5_2.ﺻ().滑(bizType).卵(appName ?: "").also { builder ->
            if (!groupId.isNullOrEmpty()) {
                builder.ﶻ(groupId)
            }
        }.build()
    }
    /**
     * Sets the new-UDB token type on the options before the later HMR calls, then routes SDK log
     * output through logHummerMessage and registers the state listener.
     */
    fun initHummer(rpcService: IRPCService) {
        Logger.d("AthVGroup", "init hummer")
        this.hummerEnabled = true
        val options = HummerOptions().setTokenType(TokenType.NEW_UDB_TOKEN)
        HMR.荒(options)
        HMR.憎(getContext(), appId, rpcService)
        HMR.Ｗ { level: HMR.HMRLogLevel?, message: String ->
            logHummerMessage(level, message)
        }
        HMR.ﷶ(object : HMR.StateListener {
            override fun onUpdateHummerState(fromState: HMR.State?, toState: HMR.State?) {
                Logger.d(
                    "AthVGroup",
                    "onUpdateHummerState = fromState$fromState toState:$toState"
                )
                // Only the Opened and Closed states act; Opening and Closing do nothing, and if no
                // IGroupChatConfigureService is registered the event is only logged.
                if (toState === HMR.State.Opened) {
                    ServiceLocator.getService(IGroupChatConfigureService::class.java)?.also {
                        it.initGroupChatChannel()
                    }
                } else if (toState === HMR.State.Closed) {
                    ServiceLocator.getService(IGroupChatConfigureService::class.java)?.also {
                        it.destroyGroupChatChannel()
                    }
                }
            }
        })
    }

    /**
     * The level is ignored, so every SDK message is logged at debug level under the AthVGroup tag.
     */
    fun logHummerMessage(level: HMR.HMRLogLevel?, msg: String) {
        Logger.d("AthVGroup", msg)
    }


    // Prefers the connected channel's group, then the cached one, then the recovered one.
    fun getGroupId(): String? {
        val groupId = ChannelConnectManager.getCurrentGroupId()
        if (!TextUtils.isEmpty(groupId)) {
            return groupId
        }
        CurGroupChatDataCachePool.getCachedGroupId().also {
            if (!TextUtils.isEmpty(it)) {
                Logger.d("AthVGroup", "getGroupId from cache $it")
                return it
            }
        }
        CurGroupChatDataCachePool.getRecoverGroupId().also {
            if (!TextUtils.isEmpty(it)) {
                Logger.d("AthVGroup", "getGroupId from recoverGroupId $it")
                return it
            }
        }
        // All three sources were empty here, so the channel's null or empty value is returned
        // unchanged.
        return groupId

    }

    /**
     * The uid is stored and family props are initialised before any Hummer check, so these steps
     * also run when Hummer is disabled or the uid is 0.
     */
    fun onAppLogin(uid: Long, region: String, authOtp: String, isRetry: Boolean = false) {
        Logger.d("AthVGroup", "onAppLogin uid：$uid")
        loginUid = uid
        saveLastLoginUid(uid)
        val familyCallService = ServiceLocator.getService(IFamilyCall::class.java)
        familyCallService?.initFamilyPropsList()
        if (hummerEnabled) {
            // A 0 uid stops the session work; saveLastLoginUid has already skipped it, so
            // getLoginUid keeps returning the previously stored uid.
            if (uid == 0L) {
                Logger.d("AthVGroup", "login uid invalid 0")
                return
            }
            val curState = HMR.ﻪ()
            // When the state is Opened, the session is closed and reopened in onSuccess; when it
            // is Opening, nothing is done and the pending open is left to finish.
            if (curState === HMR.State.Opened || HMR.ﻪ() === HMR.State.Opening) {
                if (HMR.ﻪ() === HMR.State.Opened) {
                    HMR.虜(object : HMR.Completion {
                        override fun onSuccess() {
                            Logger.d("AthVGroup", "HMR.close onSuccess")
                            openSession(uid, region, authOtp)
                        }

                        override fun onFailed(p0: com.syroren.im.Error?) {
                            Logger.d("AthVGroup", "HMR.close onFailed: $p0")
                            // The retry passes isRetry = true so the counter is not reset; after
                            // three close failures the login stops with only a log line.
                            if (retryCount < 3) {
                                retryCount++
                                onAppLogin(uid, region, authOtp, true)
                            }
                        }
                    })
                }
            } else {
                // A fresh login resets the counter while retries keep it; example: four open
                // failures in a row count 1, 2, 3 and then reach the toast.
                if (!isRetry) retryCount = 0
                openSession(uid, region, authOtp)
            }
        }
    }

    /**
     * Only positive uids are written, under KEY_LAST_LOGIN_UID; with no store nothing is saved,
     * but the log line still appears.
     */
    fun saveLastLoginUid(uid: Long) {
        if (uid > 0) {
            CacheManager.getStore()?.also {
                it.putLong("KEY_LAST_LOGIN_UID", uid)
            }
            Logger.d("AthVGroup", "safeLastLoginUser:$uid")
        }
    }

    /**
     * Returns 0 when the store is unavailable or the key has never been written.
     */
    fun readLastLoginUid():Long {
        return  CacheManager.getStore()?.getLong("KEY_LAST_LOGIN_UID", 0L) ?: 0L
    }

    /**
     * On success this starts IM message receiving on ChatService; a failure there is only logged
     * and does not use retryCount.
     */
    fun openSession(uid: Long, region: String, authOtp: String) {
        Logger.d("AthVGroup", "realOpen uid：$uid")
        HMR.ￗ(uid, region, object : HMR.Completion {
            override fun onFailed(err: com.syroren.im.Error?) {
                Logger.e("AthVGroup", "startSDK onFailed: $err")
                if (retryCount < 3) {
                    retryCount++
                    onAppLogin(uid, region, authOtp, true)
                } else {
                    // Reached once retryCount is 3; passes the text "login error" to the toast
                    // helper.
                    tv.athena.util.toast.ufdc5_2.ﴦ("login error")
                }
            }

            override fun onSuccess() {
                Logger.d("AthVGroup", "startSDK onSuccess")
                HMR.ﾴ(ChatService::class.java)
                    .startReceiveIMMessage(object : HMR.Completion {
                        override fun onFailed(err: com.syroren.im.Error?) {
                            Logger.e("AthVGroup", "startReceiveIMMessage onFailed $err")
                        }

                        override fun onSuccess() {
                            Logger.d("AthVGroup", "startReceiveIMMessage onSuccess")
                        }
                    })
            }
        })
    }

    /**
     * Before init runs, context is null, so the result comes from ufc9a_2.ﶻ() instead.
     */
    fun getContext(): Context {
        return context?: ufc9a_2.ﶻ()
    }
}
