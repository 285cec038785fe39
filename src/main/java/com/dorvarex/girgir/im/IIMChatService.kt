package com.dorvarex.girgir.im

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.commonresource.widget.ConfessionGiftScrollBar
import com.dorvarex.girgir.home.api.ConfessionGiftDataFilter
import com.lorranex.turnover.gift.bean.GiftInfo
import com.girgir.proto.nano.GirgirUser
import family.FamilySessionInfo

/**
 * 私聊服务
 */
interface IIMChatService {

    /** 初始化 */
    fun init()

    /** 初始化群聊 */
    fun initGroupChat()

    /** 打开与 uid 的私聊，返回是否打开 */
    fun toChat(context: Context, uid: Long, from: ChatFrom): Boolean

    /** 给 uid 发一条文字消息，callback 得到是否发出 */
    fun sendMessage(uid: Long, msg: String, callback: IDataCallback<Boolean>)

    /** 记下与 uid 的亲密度 */
    fun updateUserIntimacyCache(uid: Long, value: Long)

    /** 全部会话的未读消息数 */
    val unreadAllCount: LiveData<Int>?
        get() = null

    /** 有未读消息的会话数 */
    val unreadSessionCount: LiveData<Int>?
        get() = null

    /** 正在看与 [uid] 的私聊：它的消息算已读 */
    fun addCurrentChatUid(uid: Long) {}

    /** 告白礼物条 [bar] 显示告白礼物，[filter] 决定哪些不显示 */
    fun setConfessionGiftDataSource(bar: ConfessionGiftScrollBar) {}

    fun setConfessionDataFilter(filter: ConfessionGiftDataFilter) {}

    /** 告白礼物条该不该显示，在 [owner] 活着时交给 [observer] */
    fun addNoticeBarObserver(owner: LifecycleOwner, observer: (Boolean) -> Unit) {}

    /** 私聊里用到的礼物（按礼物 id），取过礼物后才有 */
    val imCacheGiftListMap: MutableMap<Int, GiftInfo>
        get() = HashMap()

    /** 最近访客里还没看过的（取到前是 null） */
    val visitorLiveData: LiveData<GirgirUser.GetRecentVisitorsTipsResp?>
        get() = androidx.lifecycle.MutableLiveData()

    /** 用户的家族群聊 */
    val familySessionLiveData: LiveData<FamilySessionInfo>
        get() = androidx.lifecycle.MutableLiveData()

    /** 看过了最近访客 */
    fun clearRecentVisitors() {}

    /** 守护榜：守护我的（GUARDME）、我守护的（MEGUARD） */
    enum class GuardRank(val value: Int) { GUARDME(1), MEGUARD(2) }
}
