/*
 * Adds the session list's server requests to ChatRepository as extension functions. Every request
 * goes through call, which builds an RpcRequest and gives its callback the parsed response, or
 * null after logging a failure code or an error. await suspends on call, and result wraps await's
 * answer in RequestResult for the empty-request calls to IMPLAY. Most callback-style members drop
 * a null response; getRecentVisitors with a callback and queryGuardRankList pass failure on.
 * Recent visitors fetched without a callback land in one file-level live data that every reader
 * shares.
 */
package com.dorvarex.girgir.im.ui.session

import com.dorvarex.girgir.im.data.ChatRepository

import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RequestResult
import com.dorvarex.girgir.service.request.RpcRequest
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.GirgirUser
import com.girgir.proto.svc.implay.nano.Implay
import com.google.protobuf.nano.MessageNano
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import log.Logger

// The session list's requests to the server (ChatRepository's members that the list calls):
// its entry rows (ad, banners, customer service, group square, recent visitors) and checks.

private const val IMPLAY = "findYouImPlay"

/**
 * Both the failure and the error handler end in callback(null), so a caller cannot tell a server
 * error code from a thrown error except through the log.
 */
private fun <T : MessageNano> call(service: String, function: String, req: MessageNano, type: Class<T>, callback: (T?) -> Unit) =
    GirGirRpcService.request<T>(RpcRequest().apply {
        serverName = service
        functionName = function
        reqParam = req
    }, type, callback, { code, msg ->
        Logger.w("ChatRepository", "$service.$function failed: $code $msg")
        callback(null)
    }, {
        Logger.w("ChatRepository", "$service.$function error: ${it.message}")
        callback(null)
    })

/**
 * Suspends until one of call's three handlers runs, then resumes with the response, or with null
 * on failure or error.
 */
private suspend fun <T : MessageNano> await(service: String, function: String, req: MessageNano, type: Class<T>): T? =
    suspendCoroutine { continuation -> call(service, function, req, type) { continuation.resume(it) } }

/**
 * A null from await becomes RequestResult.Failure(null); each such call sends Implay.EmptyReq to
 * IMPLAY, so only the function name and response type vary.
 */
private suspend fun <T : MessageNano> result(function: String, type: Class<T>): RequestResult<T> =
    await(IMPLAY, function, Implay.EmptyReq(), type)?.let { RequestResult.Success(it) } ?: RequestResult.Failure(null)

/** The caller's recent visitors that it has not seen (null until fetched). */
val ChatRepository.recentVisitors: SafeLiveData<GirgirUser.GetRecentVisitorsTipsResp?> get() = visitors

/**
 * One instance for the whole process, shared by all ChatRepository receivers; it stays null until
 * the first successful fetch without a callback.
 */
private val visitors = SafeLiveData<GirgirUser.GetRecentVisitorsTipsResp?>()

/** Fetches the unseen recent visitors ([all]: seen ones too) into [recentVisitors], or gives them to [callback]. */
fun ChatRepository.getRecentVisitors(page: Int, callback: ((GirgirUser.GetRecentVisitorsTipsResp?) -> Unit)?, all: Boolean = false) =
    call("girgirUser", "getRecentVisitorsTips", GirgirUser.GetRecentVisitorsTipsReq().apply { this.all = all },
        GirgirUser.GetRecentVisitorsTipsResp::class.java) {
        // With a callback, the response goes only to the callback, even when it is null, and
        // visitors is untouched. Without one, a null response leaves the last value in place.
        if (callback != null) callback(it) else if (it != null) visitors.value = it
    }

suspend fun ChatRepository.fetchSessionItemAd() =
    await(IMPLAY, "querySessionItemAd", Implay.EmptyReq(), Implay.FetchSessionItemAdResp::class.java)

/**
 * A failed request never calls callback; on success the proto array is copied into a List.
 */
fun ChatRepository.getBannerList(count: Int, callback: (List<Implay.ImBanner>) -> Unit) =
    call(IMPLAY, "getImBannerList", Implay.GetBannerListReq().apply { this.count = count }, Implay.GetBannerListResp::class.java) {
        it?.let { resp -> callback(resp.banners.toList()) }
    }

suspend fun ChatRepository.getCustomerServiceData() =
    await(IMPLAY, "getCustomerServiceData", Implay.EmptyReq(), Implay.GetCustomerServiceResp::class.java)

/**
 * Callback gets resp.show only on success; on failure it is not called, so the caller sees no
 * difference between a failed request and no answer.
 */
fun ChatRepository.getGroupChatEnter(callback: (Boolean) -> Unit) =
    call(IMPLAY, "getGroupChatEnter", Implay.EmptyReq(), Implay.GetGroupChatEnterResp::class.java) { it?.let { resp -> callback(resp.show) } }

/** One page ([size] users) of who guards the caller ([IIMChatService.GuardRank.GUARDME]) or whom it guards. */
fun ChatRepository.queryGuardRankList(rank: IIMChatService.GuardRank, page: Int, size: Int,
                                      callback: (Boolean, List<GirgirUser.UserInfo>, Int, Boolean) -> Unit) =
    call(IMPLAY, "queryGuardRankList", Implay.QueryGuardRankListReq().apply { type = rank.value; this.page = page; this.size = size },
        Implay.QueryGuardRankListResp::class.java) {
        // Answered later, as over the network: the list advances its page once the request is out.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            // A failure reports (false, empty list, 0, false); a success passes the users, total
            // and hasMore, with null fields read as an empty list, 0 and false.
            callback(it != null, it?.users?.toList() ?: emptyList(), it?.total ?: 0, it?.hasMore ?: false)
        }
    }

fun ChatRepository.getUserIntimacyHotList(callback: (List<Implay.UserIntimate>) -> Unit) =
    call(IMPLAY, "getUserIntimacyHotList", Implay.EmptyReq(), Implay.GetUserIntimacyHotListResp::class.java) {
        it?.let { resp -> callback(resp.intimates.toList()) }
    }

/**
 * Only a successful response reaches callback; the uids array is sent as given.
 */
fun ChatRepository.queryUserLoginStatus(uids: LongArray, callback: (Implay.QueryUserLoginStatusResp) -> Unit) =
    call(IMPLAY, "queryUserLoginStatus", Implay.QueryUserLoginStatusReq().apply { this.uids = uids },
        Implay.QueryUserLoginStatusResp::class.java) { it?.let(callback) }

fun ChatRepository.queryHighPotentialEntrance(callback: (Boolean) -> Unit) =
    call(IMPLAY, "queryHighPotentialEntrance", Implay.EmptyReq(), Implay.HighPotentialEntranceResp::class.java) {
        it?.let { resp -> callback(resp.show) }
    }

/**
 * The only request here that goes to the girgirLiveplay service; it suspends and gives null on
 * failure.
 */
suspend fun ChatRepository.checkMaskedUserInfo() =
    await("girgirLiveplay", "checkMaskedUserInfo", GirgirLiveplay.CheckMaskedUserInfoReq(), GirgirLiveplay.CheckMaskedUserInfoResp::class.java)

/**
 * Gives Success(resp) or Failure(null), as built by result.
 */
suspend fun ChatRepository.getImTabTip() = result("getImTabTip", Implay.GetImTabTipResp::class.java)

suspend fun ChatRepository.queryTotalRecharge() = result("queryTotalRecharge", Implay.QueryTotalRechargeResp::class.java)
