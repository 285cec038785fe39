package com.dorvarex.girgir.dynamic.api

import android.app.Activity
import com.dorvarex.girgir.dynamic.bean.DynamicTransInfo
import com.dorvarex.girgir.dynamic.const_.GuideType
import com.girgir.proto.nano.GirgirUser

/**
 * 动态（moments）服务
 */
interface IDynamicService {

    /** 初始化 */
    fun init()

    /** Keeps the post a chat is opened from, for the chat to quote. */
    fun setCachedDynamicInfo(info: DynamicTransInfo)

    /** The photos of uid's posts (post id to photo URL), newest first, at most [count]; an empty list when there are none or the query failed. */
    fun requestDynamicImageList(uid: Long, count: Int, callback: (List<Pair<Long, String>>) -> Unit)

    /** Offers the user, after a profile edit, to post a moment ([type] says which guide). */
    fun showDynamicGuideDialog(activity: Activity, type: GuideType, targetUserInfo: GirgirUser.UserInfo, currentUserInfo: GirgirUser.UserInfo?)
}
