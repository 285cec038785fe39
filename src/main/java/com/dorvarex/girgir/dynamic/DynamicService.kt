/*
 * Implements the moments service. It keeps the post a chat was opened from, fetches a user's post
 * photos over RPC, and offers a guide dialog that leads to the publish page. The cached post lives
 * in this instance until init clears it or a new one is set.
 */
package com.dorvarex.girgir.dynamic

import android.app.Activity
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.dynamic.api.IDynamicService
import com.dorvarex.girgir.dynamic.bean.DynamicTransInfo
import com.dorvarex.girgir.dynamic.const_.GuideType
import com.dorvarex.girgir.dynamic.publish.DynamicPublishActivity
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.girgir.proto.nano.FindYouDynamic
import com.girgir.proto.nano.GirgirUser
import log.Logger

class DynamicService : IDynamicService {
    /** The post the last chat was opened from. */
    var cachedDynamicInfo: DynamicTransInfo? = null
        private set

    override fun init() {
        // Starting the service afresh drops any post kept from before.
        cachedDynamicInfo = null
    }

    override fun setCachedDynamicInfo(info: DynamicTransInfo) {
        cachedDynamicInfo = info
    }

    override fun requestDynamicImageList(uid: Long, count: Int, callback: (List<Pair<Long, String>>) -> Unit) {
        val request = RpcRequest().apply {
            serverName = "findYouDynamic"
            functionName = "getUserDynamicImages"
            reqParam = FindYouDynamic.GetUserDynamicImagesReq().apply { this.uid = uid; this.count = count }
        }
        // ids and urls are paired by index, and zip stops at the shorter array, so 3 ids with 2
        // urls give 2 pairs. A refusal is logged and an error is not; both give the callback an
        // empty list.
        GirGirRpcService.request<FindYouDynamic.GetUserDynamicImagesResp>(request, FindYouDynamic.GetUserDynamicImagesResp::class.java,
            { callback(it.ids.zip(it.urls)) }, { code, msg -> Logger.warn(TAG, "images of $uid: $code $msg"); callback(emptyList()) },
            { callback(emptyList()) })
    }

    override fun showDynamicGuideDialog(activity: Activity, type: GuideType, targetUserInfo: GirgirUser.UserInfo,
                                        currentUserInfo: GirgirUser.UserInfo?) {
        val text = when (type) {
            // NONE shows no dialog.
            GuideType.NONE -> return
            GuideType.PHOTO -> R.string.dynamic_guide_photo
            GuideType.EMOTION -> R.string.dynamic_guide_emotion
            GuideType.PROFILE -> R.string.dynamic_guide_profile
        }
        CommonDialog.Builder().content(activity.getString(text)).confirmText(activity.getString(R.string.dynamic_guide_post))
            .confirmListener(object : CommonDialog.Builder.OnConfirmListener {
                // Confirm opens the publish page over the same activity.
                override fun onConfirm() = DynamicPublishActivity.launch(activity)
            }).build().show(activity)
    }

    companion object {
        private const val TAG = "DynamicService"
    }
}
