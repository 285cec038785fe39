/*
 * Keeps one SafeLiveData per target uid for follow and one for block, so screens asking about the
 * same uid share an instance. Reads create entries and, when needed, send queryRelation, whose
 * single answer fills both maps. follow and block write the new state only after the server
 * accepts it. All girgirRelation calls go through request, which logs failures and reports them to
 * the callback. A separate suspend call asks girgirRcs for relation and ban state.
 */
package com.dorvarex.girgir.profile

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.profile.api.IFollowService
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.girgir.proto.nano.GirgirRcs
import com.girgir.proto.nano.GirgirRelation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import com.google.protobuf.nano.MessageNano
import log.Logger

/** The follow and block relations of the current user, cached per target as LiveData (girgirRelation on the server). */
class FollowService : IFollowService {
    private val followData = HashMap<Long, SafeLiveData<Boolean>>()
    private val blockData = HashMap<Long, SafeLiveData<Boolean>>()

    /**
     * Data already handed out leave the maps, so later answers go to fresh entries and the old
     * ones stop changing.
     */
    override fun clearCache() {
        followData.clear()
        blockData.clear()
    }

    /**
     * Example: the first call for uid 7 finds nothing, queries, and returns a new entry; a later
     * call with query false returns it without a request.
     */
    override fun getFollowStatusData(uid: Long, query: Boolean): SafeLiveData<Boolean> {
        val cached = followData[uid]
        if (cached == null || query) queryRelation(uid)
        return cached ?: followData.getOrPut(uid) { SafeLiveData() }
    }

    /**
     * Only a missing entry triggers a query, but getFollowStatusData with query true refreshes
     * block state too, since one answer sets both.
     */
    override fun getBlockStatusData(uid: Long): SafeLiveData<Boolean> =
        blockData[uid] ?: SafeLiveData<Boolean>().also { blockData[uid] = it; queryRelation(uid) }

    private fun queryRelation(uid: Long) {
        val req = GirgirRelation.QueryRelationReq().apply { targetUid = uid }
        // No callback is passed, so a failed query is only logged and the data keep their last
        // value.
        request("queryRelation", req, GirgirRelation.QueryRelationResp::class.java, { resp ->
            followData.getOrPut(uid) { SafeLiveData() }.safeSetValue(resp.followed)
            blockData.getOrPut(uid) { SafeLiveData() }.safeSetValue(resp.blocked)
        }, null)
    }

    /**
     * The stored state comes from the argument, not the response, and is written only on success;
     * on failure the callback gets the error.
     */
    override fun follow(follow: Boolean, uid: Long, callback: IDataCallback<Boolean>?) {
        val req = GirgirRelation.FollowReq().apply { targetUid = uid; this.follow = follow }
        request("follow", req, GirgirRelation.FollowResp::class.java, {
            followData.getOrPut(uid) { SafeLiveData() }.safeSetValue(follow)
            callback?.onDataLoaded(follow)
        }, callback)
    }

    /**
     * Success is silent; a failure is toasted only while owner is at least started, and a null
     * message toasts an empty string.
     */
    override fun followUser(owner: LifecycleOwner, uid: Long) = follow(true, uid, object : IDataCallback<Boolean> {
        override fun onDataLoaded(data: Boolean) {}

        override fun onDataNotAvailable(error: Int, msg: String?) {
            if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) ToastUtil.showToast(msg ?: "")
        }
    })

    // The server needs neither the caller's room (sid) nor its page (context).
    override fun block(block: Boolean, uid: Long, sid: Long, context: Context?, callback: IDataCallback<Boolean>?) {
        val req = GirgirRelation.BlockReq().apply { targetUid = uid; this.block = block }
        request("block", req, GirgirRelation.BlockResp::class.java, {
            blockData.getOrPut(uid) { SafeLiveData() }.safeSetValue(block)
            callback?.onDataLoaded(block)
        }, callback)
    }

    /**
     * No callback, so the outcome shows only through getBlockStatusData.
     */
    override fun setBlockStatus(block: Boolean, uid: Long) = block(block, uid, 0L, null, null)

    override fun verificationCounterpart(status: GirgirRcs.QueryUserRelationAndBannedStatusResp?) = status?.banned == true

    // The gift lock is the block: a user who blocked the other locks its gifts.
    override fun getGiftLockStatusData(uid: Long, targetUid: Long, callback: IDataCallback<Boolean>) =
        callback.onDataLoaded(getBlockStatusData(targetUid).value == true)

    /**
     * The response resumes the coroutine; both failure paths resume it with null.
     */
    override suspend fun queryUserRelationAndBannedStatus(uid: Long) = suspendCoroutine { continuation ->
        val pack = RpcRequest()
        pack.functionName = "queryUserRelationAndBannedStatus"
        pack.serverName = "girgirRcs"
        pack.reqParam = GirgirRcs.QueryUserRelationAndBannedStatusReq().apply { this.uid = uid }
        GirGirRpcService.request<GirgirRcs.QueryUserRelationAndBannedStatusResp?>(pack, GirgirRcs.QueryUserRelationAndBannedStatusResp::class.java,
            { continuation.resume(it) }, { _, _ -> continuation.resume(null) }, { continuation.resume(null) })
    }

    /**
     * Server failures keep their code; exceptions arrive as -1 with their message, and a null
     * message becomes an empty string.
     */
    private fun <T : MessageNano> request(function: String, req: MessageNano, type: Class<T>, onSuccess: (T) -> Unit, callback: IDataCallback<Boolean>?) {
        val pack = RpcRequest()
        pack.functionName = function
        pack.serverName = "girgirRelation"
        pack.reqParam = req
        GirGirRpcService.request<T>(pack, type, onSuccess, { code, msg ->
            Logger.w(TAG, "$function failed: $code $msg")
            callback?.onDataNotAvailable(code, msg ?: "")
        }, { error ->
            Logger.w(TAG, "$function error: ${error.message}")
            callback?.onDataNotAvailable(-1, error.message ?: "")
        })
    }

    companion object {
        private const val TAG = "FollowService"
    }
}
