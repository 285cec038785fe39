/*
 * Fetches the logged-in user's full profile by suspending over UserRepository's callback.
 */
package com.dorvarex.girgir.im.impl

import account.AccountManager
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.repository.UserRepository
import com.girgir.proto.nano.GirgirUser
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** 当前用户的会员信息（资料里的 vipLevelInfo），每次从服务端取 */
object VipInfoRepository {
    /**
     * Only the current uid is requested, so the first entry is that user's. A null or empty list
     * and any failure both resume with null.
     */
    suspend fun fetchUserVipInfo(): GirgirUser.UserInfo? = suspendCoroutine { continuation ->
        UserRepository.getUserInfos(longArrayOf(AccountManager.getUid()), object : IDataCallback<List<GirgirUser.UserInfo>?> {
            override fun onDataLoaded(data: List<GirgirUser.UserInfo>?) = continuation.resume(data?.firstOrNull())

            override fun onDataNotAvailable(error: Int, msg: String?) = continuation.resume(null)
        }, IUserService.DataType.ALL_INFO)
    }
}
