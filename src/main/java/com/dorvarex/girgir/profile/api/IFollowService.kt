package com.dorvarex.girgir.profile.api

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.girgir.proto.nano.GirgirRcs

/** 关注服务 */
interface IFollowService {
    /** 清除本地关注缓存 */
    fun clearCache()

    /** Whether the current user follows [uid]; asks the server the first time, or again when [query]. */
    fun getFollowStatusData(uid: Long, query: Boolean = false): SafeLiveData<Boolean>

    /** Whether the current user has blocked [uid]; asks the server the first time. */
    fun getBlockStatusData(uid: Long): SafeLiveData<Boolean>

    /** Follows ([follow] true) or unfollows [uid]; the status data shows the server's answer. */
    fun follow(follow: Boolean, uid: Long, callback: IDataCallback<Boolean>? = null)

    /** Follows [uid] and toasts the outcome while [owner] is still started. */
    fun followUser(owner: LifecycleOwner, uid: Long)

    /** Blocks ([block] true) or unblocks [uid]; [sid] and [context] are the caller's room and page. */
    fun block(block: Boolean, uid: Long, sid: Long, context: Context?, callback: IDataCallback<Boolean>?)

    fun setBlockStatus(block: Boolean, uid: Long)

    /** Whether an action towards the user of [status] must stop (the user is banned). */
    fun verificationCounterpart(status: GirgirRcs.QueryUserRelationAndBannedStatusResp?): Boolean

    /** Whether [uid]'s gifts to [targetUid] are locked; null on a failed query. */
    fun getGiftLockStatusData(uid: Long, targetUid: Long, callback: IDataCallback<Boolean>)

    /** The relation with [uid] and whether it is banned, from the server; null on a failure. */
    suspend fun queryUserRelationAndBannedStatus(uid: Long): GirgirRcs.QueryUserRelationAndBannedStatusResp?
}
